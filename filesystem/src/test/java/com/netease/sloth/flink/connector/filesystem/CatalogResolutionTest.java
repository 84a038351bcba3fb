package com.netease.sloth.flink.connector.filesystem;

import static org.junit.Assert.*;

import com.netease.sloth.flink.sql.context.SlothExecutionContext;
import com.netease.sloth.flink.sql.planner.SlothJobExecutor;
import com.netease.sloth.flink.sql.shim.FlinkShim;
import com.netease.sloth.stubs.StandInServer;

import java.io.File;
import java.util.*;
import org.apache.flink.table.api.*;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.types.logical.utils.LogicalTypeChecks;
import org.junit.*;

public class CatalogResolutionTest {

    private static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server choose a free port; executor reads the real address back through
        // getBaseUrl.
        server = StandInServer.start(0, new File(CatalogResolutionTest.class
                .getResource("/resolution-metahub.json").toURI()).getPath(), Collections.emptyMap());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static SlothJobExecutor executor(String sql, String... conf) {
        Map<String, String> userConf = new HashMap<>();
        userConf.put("metahub.api.url", server.getBaseUrl() + "/metahub");
        // conf is read as key, value pairs, added after the metahub URL so they can override it.
        for (int i = 0; i < conf.length; i += 2) {
            userConf.put(conf[i], conf[i + 1]);
        }
        SlothExecutionContext context = new SlothExecutionContext("job", sql, null, userConf,
                FlinkShim.getTableEnvBuilder());
        return new SlothJobExecutor(context);
    }

    @Test
    public void resolvesMetahubTableWithConfiguredColumns() throws Exception {
        SlothJobExecutor executor = executor("SET 'mytable.computed.field.expression.c'='id + 1';\n"
                + "SET 'mytable.computed.field.type.c'='bigint';\n"
                + "SET 'mytable.use.proctime'='pt';\n"
                + "SET 'mytable.schema.watermark.ts'='ts - INTERVAL '5' SECOND';\n"
                + "select * from mycatalog.mydb.mytable");
        TableSchema result = executor.validatorSql().get().getSchema();
        // The configured columns come after the three metahub fields: computed c first, then the
        // proctime column pt.
        assertArrayEquals(new String[]{"id", "name", "ts", "c", "pt"}, result.getFieldNames());
        assertEquals(DataTypes.BIGINT().notNull(), result.getFieldDataType("id").get());
        assertTrue(LogicalTypeChecks.isRowtimeAttribute(result.getFieldDataType("ts").get().getLogicalType()));
        assertTrue(LogicalTypeChecks.isProctimeAttribute(result.getFieldDataType("pt").get().getLogicalType()));

        TableSchema table = executor.getTableEnvironment().getCatalog("mycatalog").get()
                .getTable(new ObjectPath("mydb", "mytable")).getSchema();
        assertEquals(Collections.singletonList("id"), table.getPrimaryKey().get().getColumns());
        // The stored ts is a plain TIMESTAMP(3), while the query result marks it as rowtime, so
        // the watermark makes it a time attribute only in the resolved query.
        assertEquals(DataTypes.TIMESTAMP(3), table.getFieldDataType("ts").get());
        TableColumn c = table.getTableColumn("c").get();
        assertEquals("id + 1", ((TableColumn.ComputedColumn) c).getExpression());
        assertEquals(DataTypes.BIGINT(), c.getType());
        WatermarkSpec watermark = table.getWatermarkSpecs().get(0);
        assertEquals("ts", watermark.getRowtimeAttribute());
        assertEquals("ts - INTERVAL '5' SECOND", watermark.getWatermarkExpr());
    }

    @Test
    public void registersCatalogsAndReportsUnknownTables() {
        String sql = "select * from mycatalog.mydb.mytable";
        SlothJobExecutor lazy = executor(sql);
        lazy.validatorSql();
        // After validating a query that names mycatalog, exactly these two catalogs are listed.
        // othercat is not registered in lazy mode.
        assertArrayEquals(new String[]{"magina_catalog", "mycatalog"}, lazy.getTableEnvironment().listCatalogs());
        assertFalse(lazy.getTableEnvironment().getCatalog("othercat").isPresent());

        assertTrue(executor("select * from magina_catalog.mydb.mytable").validatorSql().isPresent());

        // With lazy instancing turned off, othercat is registered even though the query never
        // names it.
        SlothJobExecutor eager = executor(sql, "catalog.lazy-instance.enabled", "false");
        eager.validatorSql();
        assertTrue(eager.getTableEnvironment().getCatalog("othercat").isPresent());

        try {
            executor("select * from mycatalog.mydb.nosuch").validatorSql();
            fail();
        } catch (ValidationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
        }
    }
}
