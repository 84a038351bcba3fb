/*
 * Collects a job's lineage as two lists of Entry objects, the tables read (sources) and the tables
 * written (sinks), together with a job id and a DDL flag. A single eager instance is shared by all
 * callers. addConsanguinity appends one entry per call, and the getters hand out the live lists
 * for JSON output.
 */
package com.netease.sloth.common.metahub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lineage report of a job: the tables it reads (sources) and writes (sinks). One shared
 * instance, turned into JSON by fastjson through its getters.
 */
public class MetahubConsanguinity {
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same lists.
     */
    private static final MetahubConsanguinity INSTANCE = new MetahubConsanguinity();

    /**
     * Boxed: null until setId is called.
     */
    private Integer id;
    private boolean hasDDLInSqlText;
    /**
     * Final, and never cleared here; entries from every call add up for the life of the class.
     */
    private final List<Entry> sources = new ArrayList<>();
    private final List<Entry> sinks = new ArrayList<>();

    public static MetahubConsanguinity getInstance() {
        return INSTANCE;
    }

    /**
     * @param names catalog, database, table and topic of the table
     */
    public synchronized void addConsanguinity(boolean isSource, Map<String, String> properties, boolean isDDL, String[] names) {
        // names must have at least four elements, read as catalog, db, table and topic; a shorter
        // array throws ArrayIndexOutOfBoundsException. Nothing is deduplicated, so adding the same
        // table twice yields two entries.
        Entry entry = new Entry(names[0], names[1], names[2], names[3], isDDL, properties);
        if (isSource) {
            sources.add(entry);
        } else {
            sinks.add(entry);
        }
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean isHasDDLInSqlText() {
        return hasDDLInSqlText;
    }

    public void setHasDDLInSqlText(boolean hasDDLInSqlText) {
        this.hasDDLInSqlText = hasDDLInSqlText;
    }

    /**
     * Returns the live list, not a copy; changes through it alter the shared instance.
     */
    public List<Entry> getSources() {
        return sources;
    }

    public List<Entry> getSinks() {
        return sinks;
    }

    public static class Entry {
        private final String catalog;
        private final String db;
        private final String table;
        private final String topic;
        private final boolean ddl;
        private final Map<String, String> properties;

        public Entry(String catalog, String db, String table, String topic, boolean ddl, Map<String, String> properties) {
            this.catalog = catalog;
            this.db = db;
            this.table = table;
            this.topic = topic;
            this.ddl = ddl;
            // Copies the map, so later changes to the caller's map do not show in the entry. A
            // null map becomes an empty one, so getProperties never returns null.
            this.properties = properties == null ? new HashMap<>() : new HashMap<>(properties);
        }

        public String getCatalog() {
            return catalog;
        }

        public String getDb() {
            return db;
        }

        public String getTable() {
            return table;
        }

        public String getTopic() {
            return topic;
        }

        public boolean isDdl() {
            return ddl;
        }

        public Map<String, String> getProperties() {
            return properties;
        }
    }
}
