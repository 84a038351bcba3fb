package com.netease.sloth.flink.connector.filesystem;

import static org.junit.Assert.*;

import com.netease.sloth.flink.sql.FlinkSqlEntryPoint;
import com.netease.sloth.flink.sql.context.SlothContextSerde;
import com.netease.sloth.flink.sql.context.SlothExecutionContext;
import com.netease.sloth.flink.sql.shim.FlinkShim;
import com.netease.sloth.stubs.StandInServer;

import java.io.File;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ParquetTableTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Files whose names start with a dot are skipped, so only visible data files are read back.
     */
    private static List<Path> files(File dir) throws Exception {
        try (Stream<Path> s = Files.walk(dir.toPath())) {
            return s.filter(f -> Files.isRegularFile(f) && !f.getFileName().toString().startsWith("."))
                    .collect(Collectors.toList());
        }
    }

    @Test
    public void writesAndReadsParquetTable() throws Exception {
        StandInServer server = StandInServer.start(0,
                new File(getClass().getResource("/resolution-metahub.json").toURI()).getPath(), Collections.emptyMap());
        File pq = tmp.newFolder("pq");
        File csv = tmp.newFolder("csv");
        // 'parquet-easy.' options pass Flink's check only once the observer has rewritten the format
        String header = "set 'stream_mode'='false';\nset 'table.exec.resource.default-parallelism'='1';\n"
                + "CREATE TABLE pq (id BIGINT, name STRING) WITH ('connector'='filesystem', 'path'='"
                + pq.toURI() + "', 'format'='parquet', 'parquet-easy.block.size'='1048576');\n";
        try {
            run(server, header + "INSERT INTO pq VALUES (1, 'a'), (2, 'b'), (3, 'c');");
            List<Path> written = files(pq);
            assertFalse(written.isEmpty());
            for (Path f : written) {
                // Every Parquet file starts with the four ASCII bytes PAR1, so this checks that
                // the files really are Parquet.
                assertEquals("PAR1", new String(Arrays.copyOf(Files.readAllBytes(f), 4), "US-ASCII"));
            }
            // The second job declares pq again from the same header and reads it back through the
            // parquet format, writing CSV that can be compared as text.
            run(server, header + "CREATE TABLE dst (id BIGINT, name STRING) WITH ('connector'='filesystem', 'path'='"
                    + csv.toURI() + "', 'format'='csv');\nINSERT INTO dst SELECT id, name FROM pq;");
        } finally {
            server.stop();
        }
        // Rows are compared after sorting, since which file holds which row depends on the run.
        assertEquals(Arrays.asList("1,a", "2,b", "3,c"), rows(csv));
    }

    @Test
    public void readsMetahubFilesystemTableInPlainRun() throws Exception {
        File archive = tmp.newFolder("archive");
        File out = tmp.newFolder("out");
        Files.write(archive.toPath().resolve("part-0.csv"), Arrays.asList("1,rome", "2,oslo"));
        File data = tmp.newFile("metahub.json");
        // The server data has one datasource, shop, whose table is reached below as
        // shop.sales.archive and whose default catalog is magina_catalog.
        Files.write(data.toPath(), Collections.singletonList("{\"datasources\": [{\"name\": \"shop\", "
                + "\"defaultCatalog\": \"magina_catalog\", \"databases\": [{\"db\": \"sales\", \"tables\": [{"
                + "\"table\": \"archive\", \"options\": {\"connector\": \"filesystem\", \"format\": \"csv\", "
                + "\"path\": \"" + archive.toURI() + "\"}, \"fields\": [{\"name\": \"oid\", \"type\": \"bigint\"}, "
                + "{\"name\": \"city\", \"type\": \"string\"}]}]}]}]}"));
        StandInServer server = StandInServer.start(0, data.getPath(), Collections.emptyMap());
        try {
            run(server, "set 'stream_mode'='false';\nCREATE TABLE out2 (oid BIGINT, city STRING) WITH ("
                    + "'connector'='filesystem', 'path'='" + out.toURI() + "', 'format'='csv');\n"
                    + "INSERT INTO out2 SELECT oid, city FROM shop.sales.archive;");
        } finally {
            server.stop();
        }
        assertEquals(Arrays.asList("1,rome", "2,oslo"), rows(out));
    }

    private static List<String> rows(File dir) throws Exception {
        List<String> rows = new ArrayList<>();
        for (Path f : files(dir)) {
            rows.addAll(Files.readAllLines(f));
        }
        Collections.sort(rows);
        return rows;
    }

    private static void run(StandInServer server, String sql) throws Exception {
        // main takes the whole context as one serialized string argument. Only metahub.api.url is
        // set in its configuration.
        FlinkSqlEntryPoint.main(new String[]{SlothContextSerde.getSerializedString(new SlothExecutionContext("job", sql,
                null, Collections.singletonMap("metahub.api.url", server.getBaseUrl() + "/metahub"),
                FlinkShim.getTableEnvBuilder()))});
    }
}
