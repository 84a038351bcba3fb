/*
 * Contract for mapping one string to a list of source configurations.
 */
package com.netease.sloth.flink.sql.table;

import java.util.List;

public interface SourceSupport {

    List<SourceConfig> support(String obj);
}
