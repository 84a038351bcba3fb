package com.netease.sloth.flink.sql.api.parse;

import java.util.Set;

/**
 * Reads from a script which catalogs its tables come from.
 */
public interface SqlParser {

    /**
     * The catalog manager builder treats a null or empty result as "no catalogs".
     */
    Set<String> parseCatalogs(String sqlText);
}
