package com.netease.sloth.flink.sql.planner;

import com.netease.sloth.flink.sql.api.planner.FlinkPlannerFactory;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.SqlDialect;
import org.apache.flink.table.api.internal.TableEnvironmentImpl;
import org.apache.flink.table.planner.calcite.FlinkPlannerImpl;
import org.apache.flink.table.planner.delegation.PlannerBase;

/**
 * The blink planner of a fresh table environment in the given dialect.
 */
public class SlothFlinkPlannerFactory implements FlinkPlannerFactory {

    @Override
    public FlinkPlannerImpl create(SqlDialect dialect) {
        TableEnvironmentImpl tableEnvironment = TableEnvironmentImpl.create(
                EnvironmentSettings.newInstance().useBlinkPlanner().build());
        tableEnvironment.getConfig().setSqlDialect(dialect);
        return ((PlannerBase) tableEnvironment.getPlanner()).createFlinkPlanner();
    }
}
