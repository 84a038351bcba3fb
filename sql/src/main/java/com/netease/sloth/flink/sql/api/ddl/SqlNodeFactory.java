package com.netease.sloth.flink.sql.api.ddl;

/**
 * Version-specific factory of DDL nodes.
 */
public interface SqlNodeFactory {
}
