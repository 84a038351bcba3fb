/*
 * Immutable holder for one table a job uses: its name, schema, options, full identifier, partition
 * keys and whether it came from DDL. Serializable, so it can be sent with the execution context.
 */
package com.netease.sloth.flink.sql.api.table;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.catalog.ObjectIdentifier;

/**
 * A table a job uses, as its catalog resolved it.
 */
public class TablePair implements Serializable {

    private final String tableName;
    private final TableSchema tableSchema;
    /**
     * Kept as given, not copied; changes to the caller's map show here.
     */
    private final Map<String, String> properties;
    private final ObjectIdentifier objectIdentifier;
    /**
     * Kept as given, like properties.
     */
    private final List<String> partitionKeys;
    private final boolean isDDL;

    public TablePair(String tableName, TableSchema tableSchema, Map<String, String> properties,
                     ObjectIdentifier objectIdentifier, List<String> partitionKeys, boolean isDDL) {
        this.tableName = tableName;
        this.tableSchema = tableSchema;
        // Both the map and the list must be serializable implementations, or serializing the pair
        // fails.
        this.properties = properties;
        this.objectIdentifier = objectIdentifier;
        this.partitionKeys = partitionKeys;
        this.isDDL = isDDL;
    }

    public String getTableName() {
        return tableName;
    }

    public TableSchema getTableSchema() {
        return tableSchema;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public ObjectIdentifier getObjectIdentifier() {
        return objectIdentifier;
    }

    public List<String> getPartitionKeys() {
        return partitionKeys;
    }

    /**
     * Returns the isDDL flag given at construction.
     */
    public boolean getDDL() {
        return isDDL;
    }
}
