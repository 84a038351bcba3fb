package com.netease.sloth.flink.sql.table;

/**
 * The configuration of a source that a SourceSupport offers.
 */
public class SourceConfig {
}
