package com.netease.sloth.flink.sql.catalog;

import static org.junit.Assert.*;

import com.netease.sloth.flink.sql.context.SlothExecutionContext;
import com.netease.sloth.flink.sql.log.SlothLogAppender;
import com.netease.sloth.flink.sql.memory.MemoryStore;
import com.netease.sloth.flink.sql.planner.SlothJobExecutor;
import com.netease.sloth.flink.sql.shim.FlinkShim;
import com.netease.sloth.stubs.StandInServer;

import java.nio.file.Paths;
import java.util.*;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.catalog.CatalogTableImpl;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.types.Row;
import org.apache.log4j.Logger;
import org.junit.Test;

public class DebugSwapRulesTest {

    @Test
    public void swapKeepsSchemaAndConnectorKeyStyle() {
        assertEquals(map("connector", "memory", "table.name", "t"),
                swap(null, "t", "connector", "datagen", "number-of-rows", "5"));
        assertEquals(map("connector.type", "memory", "schema.0.name", "id", "table.name", "t"),
                swap(null, "t", "connector.type", "kafka", "connector.topic", "x", "schema.0.name", "id"));
        assertEquals(map("connector", "memory", "table.name", "a"),
                swap(Collections.singleton("a"), "a", "connector", "datagen"));
        assertEquals(map("connector", "datagen"), swap(Collections.singleton("a"), "b", "connector", "datagen"));
    }

    @Test
    public void userTableNamedSelectResultTakesTheRows() throws Exception {
        StandInServer server = StandInServer.start(0,
                Paths.get(getClass().getResource("/notebook/metahub.json").toURI()).toString(), null);
        MemoryStore.clear();
        try {
            MemoryStore.put("src", Collections.singletonList(Row.of(5L)));
            SlothExecutionContext ctx = new SlothExecutionContext("debug",
                    "CREATE TABLE select_result (id BIGINT) WITH ('connector'='blackhole');\n"
                    + "CREATE TABLE src (id BIGINT) WITH ('connector'='datagen');\nselect id from src;", null,
                    Collections.singletonMap("metahub.api.url", server.getBaseUrl() + "/metahub"),
                    FlinkShim.getTableEnvBuilder());
            ctx.setDebug(true);
            ctx.setDebugV2(true);
            new SlothJobExecutor(ctx).execute();
            assertEquals(Collections.singletonList(Row.of(5L)), MemoryStore.get("select_result"));
        } finally {
            MemoryStore.clear();
            server.stop();
        }
    }

    @Test
    public void logIsCollectedOnlyInDebug() throws Exception {
        Logger log = Logger.getLogger(DebugSwapRulesTest.class);
        try {
            SlothLogAppender.shutdown();
            log.info("quiet line");
            assertFalse(SlothLogAppender.getLog().contains("quiet line"));
            SlothLogAppender.setIsDebug(true);
            log.info("debug line");
            assertTrue(SlothLogAppender.getLog().contains("debug line"));
            SlothLogAppender.shutdown();
            assertEquals("", SlothLogAppender.getLog());
        } finally {
            SlothLogAppender.setIsDebug(false);
        }
    }

    private static Map<String, String> swap(Set<String> onlyTables, String table, String... options) {
        SlothExecutionContext ctx = new SlothExecutionContext("debug", "", null, null);
        ctx.setDebug(true);
        ctx.setDebugNeedTransTables(onlyTables);
        SlothCatalog catalog = new SlothCatalog("c", "d", new Configuration(), null, ctx);
        CatalogTableImpl t = new CatalogTableImpl(TableSchema.builder().field("id", DataTypes.BIGINT()).build(),
                map(options), null);
        catalog.refreshExecutionContext(new ObjectPath("d", table), t, true);
        return t.getOptions();
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }
}
