/*
 * Holds a dot-separated table path of the form [[catalog.]db.]table and reads the catalog,
 * database and table back by position.
 */
package com.netease.sloth.flink.sql.catalog;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * @description: 全路径 [[catalog.]db.]table
 **/

public class FullPath {

    private String[] path;

    public FullPath(String path) {
        // The split does not check the part count. For example, "a.b.c.d" gives four parts:
        // getCatalog returns null, getDB returns "b" and getTable returns "d".
        this.path = path.split("\\.");
    }

    public FullPath(String catalog, String db, String table) {
        if (table == null) {
            throw new IllegalArgumentException("table can not be null");
        }
        if (catalog != null && db == null) {
            throw new IllegalArgumentException(String.format("catalog exists, db can not be null. catalog: %s, table: %s", catalog, table));
        }

        // Null parts are dropped, so (null, "d", "t") gives [d, t] and (null, null, "t") gives
        // [t]. A catalog without a db was already rejected above.
        this.path = Stream.of(catalog, db, table).filter(s -> s != null).toArray(String[]::new);
    }

    public String getCatalog() {
        // Only a three-part path has a catalog; a two-part path reads as db.table.
        if (path.length != 3) {
            return null;
        }
        return path[0];
    }

    public String getDB() {
        if (path.length < 2) {
            return null;
        }
        if (path.length == 2) {
            return path[0];
        }
        return path[1];
    }

    public String getTable() {
        return path[path.length - 1];
    }

    public String getFullPath() {
        // Joins the stored parts back with dots, so null parts dropped by the constructor never
        // appear.
        return Arrays.stream(this.path).collect(Collectors.joining("."));
    }
}
