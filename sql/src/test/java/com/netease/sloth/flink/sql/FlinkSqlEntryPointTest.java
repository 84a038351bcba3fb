package com.netease.sloth.flink.sql;

import static org.junit.Assert.*;

import com.netease.sloth.flink.sql.context.SlothContextSerde;
import com.netease.sloth.flink.sql.context.SlothExecutionContext;
import com.netease.sloth.flink.sql.shim.FlinkShim;
import com.netease.sloth.stubs.StandInServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class FlinkSqlEntryPointTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * First checks that a wrong argument count is rejected with every argument listed. Then it
     * runs the same script once with stream_mode set to false and once without that setting.
     */
    @Test
    public void runsScriptInBothModes() throws Exception {
        // Both zero and two arguments have to fail. The message lists each argument as "<index>.
        // <value>".
        for (String[] args : new String[][]{{}, {"a", "b"}}) {
            try {
                FlinkSqlEntryPoint.main(args);
                fail();
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("The length of args should be 1. but The args are: "));
                for (int i = 0; i < args.length; i++) {
                    assertTrue(e.getMessage(), e.getMessage().contains(i + ". " + args[i]));
                }
            }
        }
        // Port 0 lets the stub server pick a free port. The server answers metahub calls from the
        // JSON resource.
        StandInServer server = StandInServer.start(0,
                new File(getClass().getResource("/entrypoint-metahub.json").toURI()).getPath(), Collections.emptyMap());
        try {
            for (String mode : new String[]{"set 'stream_mode'='false';\n", ""}) {
                File out = tmp.newFolder();
                // The literal 'x;y' holds a semicolon. The script therefore has to be split into
                // statements without breaking string literals.
                String sql = "set 'table.exec.resource.default-parallelism'='1';\n" + mode
                        + "CREATE TABLE src (id BIGINT) WITH ('connector'='datagen', 'number-of-rows'='5',"
                        + " 'fields.id.kind'='sequence', 'fields.id.start'='1', 'fields.id.end'='5');\n"
                        + "CREATE TABLE dst (id BIGINT, tag STRING) WITH ('connector'='filesystem',"
                        + " 'path'='" + out.toURI() + "', 'format'='csv');\n"
                        + "CREATE VIEW v AS SELECT id FROM src WHERE id > 1;\n"
                        + "INSERT INTO dst SELECT id, 'x;y' FROM v;";
                String arg = SlothContextSerde.getSerializedString(new SlothExecutionContext("job", sql, null,
                        Collections.singletonMap("metahub.api.url", server.getBaseUrl() + "/metahub"),
                        FlinkShim.getTableEnvBuilder()));
                FlinkSqlEntryPoint.main(new String[]{arg});
                // Files whose names start with "." are skipped, so only data files are read.
                try (Stream<Path> files = Files.walk(out.toPath())) {
                    List<String> rows = files
                            .filter(f -> Files.isRegularFile(f) && !f.getFileName().toString().startsWith("."))
                            .flatMap(f -> {
                                try {
                                    return Files.readAllLines(f).stream();
                                } catch (IOException e) {
                                    throw new UncheckedIOException(e);
                                }
                            }).sorted().collect(Collectors.toList());
                    // Only ids 2 to 5 are expected, because the view drops id 1.
                    assertEquals(mode, Arrays.asList("2,x;y", "3,x;y", "4,x;y", "5,x;y"), rows);
                }
            }
        } finally {
            server.stop();
        }
    }
}
