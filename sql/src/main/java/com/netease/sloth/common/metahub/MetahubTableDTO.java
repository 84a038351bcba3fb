/*
 * Bean for one metahub table: its name and an ordered list of field descriptions, each with a
 * name, two type strings and primary-key and partition-key flags. The no-argument constructors and
 * setters let fastjson fill it, as in MetahubHandler.listTable and getTable.
 */
package com.netease.sloth.common.metahub;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of metahub with its fields in column order.
 */
public class MetahubTableDTO {
    private String table;
    /**
     * Starts as an empty list, so getFields is not null unless setFields was given null.
     */
    private List<MetahubFileds> fields = new ArrayList<>();

    public MetahubTableDTO() {
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public List<MetahubFileds> getFields() {
        return fields;
    }

    /**
     * Stores the list itself, without copying.
     */
    public void setFields(List<MetahubFileds> fields) {
        this.fields = fields;
    }

    /**
     * A field: type is the metahub type, sourceType the type in the source system.
     */
    public static class MetahubFileds {
        private String name;
        private String type;
        private String sourceType;
        /**
         * Primitive: false when the JSON leaves it out.
         */
        private boolean primaryKey;
        /**
         * Primitive: false when absent, like primaryKey.
         */
        private boolean partitionKey;

        /**
         * Needed for JSON binding, which creates the object before calling the setters.
         */
        public MetahubFileds() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSourceType() {
            return sourceType;
        }

        public void setSourceType(String sourceType) {
            this.sourceType = sourceType;
        }

        public boolean isPrimaryKey() {
            return primaryKey;
        }

        public void setPrimaryKey(boolean primaryKey) {
            this.primaryKey = primaryKey;
        }

        public boolean isPartitionKey() {
            return partitionKey;
        }

        public void setPartitionKey(boolean partitionKey) {
            this.partitionKey = partitionKey;
        }
    }
}
