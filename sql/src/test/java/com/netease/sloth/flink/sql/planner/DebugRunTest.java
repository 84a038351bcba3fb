package com.netease.sloth.flink.sql.planner;

import static org.junit.Assert.*;

import com.netease.sloth.flink.sql.context.SlothExecutionContext;
import com.netease.sloth.flink.sql.log.SlothLogAppender;
import com.netease.sloth.flink.sql.memory.MemoryStore;
import com.netease.sloth.flink.sql.shim.FlinkShim;
import com.netease.sloth.stubs.StandInServer;

import java.nio.file.Paths;
import java.util.*;
import java.util.stream.Collectors;
import org.apache.flink.types.Row;
import org.junit.*;

public class DebugRunTest {
    private static final String SRC = "CREATE TABLE src (id BIGINT, name STRING) WITH ('connector'='datagen', 'number-of-rows'='3',"
            + " 'fields.id.kind'='sequence', 'fields.id.start'='1', 'fields.id.end'='3')";
    private static final String SELECT = SRC + ";\nselect id, name from src where id > 1;";
    private static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = StandInServer.start(0,
                Paths.get(DebugRunTest.class.getResource("/notebook/metahub.json").toURI()).toString(), null);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void clear() {
        MemoryStore.clear();
    }

    @Test
    public void selectReadsStoredRowsAndLogIsCollected() throws Exception {
        MemoryStore.put("src", Arrays.asList(Row.of(1L, "a"), Row.of(2L, "b")));
        SlothLogAppender.setIsDebug(true);
        try {
            run(SELECT, null);
            assertTrue(SlothLogAppender.getLog().contains("SlothJobExecutor"));
        } finally {
            SlothLogAppender.setIsDebug(false);
            SlothLogAppender.shutdown();
        }
        assertEquals(Collections.singletonList(Row.of(2L, "b")), MemoryStore.get("select_result"));
    }

    @Test
    public void unlistedTablesKeepTheirConnector() throws Exception {
        MemoryStore.put("src", Collections.singletonList(Row.of(9L, "z")));
        run(SELECT, Collections.singleton("other"));
        assertEquals(Arrays.asList(2L, 3L), MemoryStore.get("select_result").stream()
                .map(r -> (Long) r.getField(0)).sorted().collect(Collectors.toList()));
    }

    @Test
    public void singleCreateTableSelectsItsRows() throws Exception {
        MemoryStore.put("src", Arrays.asList(Row.of(1L, "a"), Row.of(2L, "b")));
        run(SRC, null);
        assertEquals(new HashSet<>(MemoryStore.get("src")), new HashSet<>(MemoryStore.get("select_result")));
        assertEquals(2, MemoryStore.get("select_result").size());
    }

    private static void run(String sql, Set<String> onlyTables) throws Exception {
        SlothExecutionContext ctx = new SlothExecutionContext("debug", sql, null,
                Collections.singletonMap("metahub.api.url", server.getBaseUrl() + "/metahub"),
                FlinkShim.getTableEnvBuilder());
        ctx.setDebug(true);
        ctx.setDebugV2(true);
        ctx.setDebugNeedTransTables(onlyTables);
        new SlothJobExecutor(ctx).execute();
    }
}
