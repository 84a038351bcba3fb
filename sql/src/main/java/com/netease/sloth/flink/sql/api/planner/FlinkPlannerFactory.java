package com.netease.sloth.flink.sql.api.planner;

import org.apache.flink.table.api.SqlDialect;
import org.apache.flink.table.planner.calcite.FlinkPlannerImpl;

/**
 * Gives the planner whose parser turns SQL text into a SqlNode.
 */
public interface FlinkPlannerFactory {

    /**
     * The dialect decides which SQL grammar the returned planner parses.
     */
    FlinkPlannerImpl create(SqlDialect dialect);
}
