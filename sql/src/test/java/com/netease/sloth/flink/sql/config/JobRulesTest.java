package com.netease.sloth.flink.sql.config;

import static org.junit.Assert.*;

import com.netease.sloth.flink.sql.api.table.SqlDdlAndOthers;
import com.netease.sloth.flink.sql.context.SlothExecutionContext;
import com.netease.sloth.flink.sql.parse.SlothSqlUtil;
import com.netease.sloth.flink.sql.shim.FlinkShim;
import com.netease.sloth.flink.sql.table.SlothTableEnvBuilder;
import com.netease.sloth.flink.sql.util.ConnectorConfigUtil;

import java.time.ZoneOffset;
import java.util.*;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.sql.parser.ddl.SqlCreateTable;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.SqlDialect;
import org.apache.flink.table.api.TableConfig;
import org.junit.Test;

public class JobRulesTest {

    @Test
    public void idleStateRetention() {
        TableConfig tc = new TableConfig();
        Configuration conf = new Configuration();
        TableConfigHelper.processSetNode("magina.sql.state.idleTime", "1h", tc, conf);
        assertEquals(3600_000L, tc.getMinIdleStateRetentionTime());
        // Flink 1.13 keeps only the min; its max reads as 1.5 x min, so max is not asserted.
        assertEquals("1h", tc.getConfiguration().getString("magina.sql.state.idleTime", null));

        Map<String, String> user = new HashMap<>();
        user.put("magina.sql.state.idleTime", "2h");
        user.put("magina.sql.state.minIdleTime", "30 min");
        user.put("magina.sql.state.maxIdleTime", "1h");
        tc = new TableConfig();
        TableConfigHelper.initTableConfigAndConfigConfiguration(user, tc, new Configuration());
        assertEquals(1800_000L, tc.getMinIdleStateRetentionTime());
    }

    @Test
    public void zoneOffsetAndExecutorMode() {
        SlothExecutionContext ctx = new SlothExecutionContext("job", "select 1", null, null);
        TableConfig tc = new TableConfig();
        Configuration conf = new Configuration();
        conf.setString("zone_offset.of_hour", "8");
        ConnectorConfigUtil.setZoneOffsetIfPresent(ctx, tc, conf);
        assertEquals(ZoneOffset.ofHours(8), tc.getLocalTimeZone());
        conf.setString("zone_offset.of_hour", "eight");
        try {
            ConnectorConfigUtil.setZoneOffsetIfPresent(ctx, tc, conf);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            new SlothTableEnvBuilder() {
                void run() {
                    getExecutor(EnvironmentSettings.newInstance().build(), "nope");
                }
            }.run();
            fail();
        } catch (RuntimeException e) {
            assertEquals("unknown executor-mode:nope", e.getMessage());
        }
    }

    @Test
    public void scriptSplitForPlanner() {
        SqlDdlAndOthers r = SlothSqlUtil.parseSqlContext(
                "SET k = v;\nCREATE TABLE t (id INT) WITH ('connector'='datagen');\nINSERT INTO s SELECT id FROM t;",
                FlinkShim.getFlinkPlannerFactory().create(SqlDialect.DEFAULT).parser()::parse);
        assertEquals(Arrays.asList("set 'k'='v'", "INSERT INTO s SELECT id FROM t"), r.getDmls());
        assertEquals(1, r.getSqlNodes().size());
        assertTrue(r.getSqlNodes().get(0) instanceof SqlCreateTable);
        String sql = SlothSqlUtil.toSql(r.getSqlNodes().get(0));
        assertEquals("CREATE TABLE `t` (\n  `id` INTEGER\n) WITH (\n  'connector' = 'datagen'\n)", sql);
    }
}
