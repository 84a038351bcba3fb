package com.netease.sloth.notebook;

import java.util.HashMap;
import java.util.Map;

/**
 * A notebook cell. cellType is "source", "sink" or "sql"; conf holds a source cell's settings and
 * fullSql a sql cell's text.
 */
public class Block {
    private String key;
    private String cellType;
    /**
     * conf is never null: it starts empty and setConf replaces null with an empty map.
     */
    private Map<String, String> conf = new HashMap<>();
    private String fullSql;

    public Block() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCellType() {
        return cellType;
    }

    public void setCellType(String cellType) {
        this.cellType = cellType;
    }

    public Map<String, String> getConf() {
        return conf;
    }

    public void setConf(Map<String, String> conf) {
        // Stores a copy, so later changes to the caller's map do not reach the block.
        this.conf = conf == null ? new HashMap<>() : new HashMap<>(conf);
    }

    public String getFullSql() {
        return fullSql;
    }

    public void setFullSql(String fullSql) {
        this.fullSql = fullSql;
    }

    /**
     * The type checks ignore case, so "SOURCE" also counts. A null cellType matches none of them.
     */
    public boolean isSource() {
        return "source".equalsIgnoreCase(cellType);
    }

    public boolean isSink() {
        return "sink".equalsIgnoreCase(cellType);
    }

    public boolean isSQL() {
        return "sql".equalsIgnoreCase(cellType);
    }
}
