package com.netease.sloth.flink.sql.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.flink.types.Row;

/**
 * Rows of memory-connector tables, keyed by table name and shared by everything in this JVM:
 * callers fill source tables before a run and read sink tables such as select_result after it.
 */
public class MemoryStore {

    /**
     * The map is concurrent, and each list is a synchronized list, so appends from parallel sink
     * instances do not lose rows.
     */
    private static final Map<String, List<Row>> TABLES = new ConcurrentHashMap<>();

    /**
     * Replaces the rows stored under the table name.
     */
    public static void put(String tableName, List<Row> rows) {
        // The rows are copied, so later changes to the caller's list do not reach the store.
        List<Row> copy = Collections.synchronizedList(new ArrayList<>(rows));
        TABLES.put(tableName, copy);
    }

    /**
     * Appends one row to the table, creating the table on first use.
     */
    public static void add(String tableName, Row row) {
        TABLES.computeIfAbsent(tableName, k -> Collections.synchronizedList(new ArrayList<>())).add(row);
    }

    /**
     * Returns a snapshot copy of the table's rows in insertion order, or an empty list if none are
     * stored.
     */
    public static List<Row> get(String tableName) {
        List<Row> rows = TABLES.get(tableName);
        if (rows == null) {
            return new ArrayList<>();
        }
        // Copying a synchronized list means iterating it, which needs its lock held; otherwise a
        // concurrent add can throw ConcurrentModificationException.
        synchronized (rows) {
            return new ArrayList<>(rows);
        }
    }

    /**
     * Drops every table in the JVM, not only one job's tables.
     */
    public static void clear() {
        TABLES.clear();
    }
}
