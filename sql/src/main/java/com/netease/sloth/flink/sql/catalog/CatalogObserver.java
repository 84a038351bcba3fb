package com.netease.sloth.flink.sql.catalog;

import com.netease.sloth.flink.sql.api.context.ExecutionContext;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.catalog.CatalogBaseTable;

/**
 * Observers receive each notified table together with the configuration and execution context
 * needed to create it in their own system.
 */
public interface CatalogObserver {

    /**
     * create table internal on a catalog observer
     *
     * @param baseTable
     * @param configuration
     * @param executionContext
     */
    void doCreateTable(CatalogBaseTable baseTable, Configuration configuration, ExecutionContext executionContext);

    /**
     * observer identifier
     *
     * @return observer identifier string value
     */
    String identifier();
}
