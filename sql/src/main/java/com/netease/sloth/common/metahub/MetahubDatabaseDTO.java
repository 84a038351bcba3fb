/*
 * Bean for one database entry of a metahub datasource: its name and creator. The public
 * no-argument constructor and setters let fastjson fill it, as MetahubHandler.getDbList does.
 */
package com.netease.sloth.common.metahub;

/**
 * A database of a metahub datasource.
 */
public class MetahubDatabaseDTO {
    private String db;
    private String creator;

    public MetahubDatabaseDTO() {
    }

    public String getDb() {
        return db;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }
}
