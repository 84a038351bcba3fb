package com.netease.sloth.flink.sql.catalog;

import org.apache.flink.table.catalog.CatalogBaseTable;

/**
 * A catalog calls notifyObserver with a table so every registered observer can act on it.
 */
public interface CatalogObservable {


    /**
     * register one catalog observer
     *
     * @param observer
     */
    void registerObserver(CatalogObserver observer);

    /**
     * remove one registered observer
     *
     * @param observer
     */
    void removeObserver(CatalogObserver observer);

    /**
     * notify all registered observer
     *
     * @param baseTable
     */
    void notifyObserver(CatalogBaseTable baseTable);
}
