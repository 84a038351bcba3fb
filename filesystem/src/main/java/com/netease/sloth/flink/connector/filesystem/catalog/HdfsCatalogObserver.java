package com.netease.sloth.flink.connector.filesystem.catalog;

import com.netease.sloth.flink.connector.filesystem.transformer.HDFSConstant;
import com.netease.sloth.flink.sql.api.context.ExecutionContext;
import com.netease.sloth.flink.sql.catalog.CatalogObserver;

import java.util.Map;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.catalog.CatalogBaseTable;

/**
 * Rewrites filesystem table definitions at creation time, before the table is used.
 */
public class HdfsCatalogObserver implements CatalogObserver {

    public void doCreateTable(CatalogBaseTable table, Configuration configuration, ExecutionContext executionContext) {
        formatHiveConfDir(table, configuration, executionContext);
        formatParquet(table);
    }

    public String identifier() {
        return HDFSConstant.CONNECTOR_TYPE_VALUE_HDFS;
    }

    public void formatHiveConfDir(CatalogBaseTable table, Configuration conf, ExecutionContext executionContext) {

    }

    // Replaces the plain parquet format with parquet-easy
    public void formatParquet(CatalogBaseTable table) {
        Map<String, String> props = table.getOptions();
        String formatKey = "format";
        // Only an exact, case-sensitive "parquet" is replaced; other values and a missing key are
        // left unchanged.
        if (props.containsKey(formatKey) && props.get(formatKey).equals(HDFSConstant.FORMAT_PARQUET)) {
            // Writes through the map returned by getOptions, so this only takes effect if the
            // table exposes a mutable, non-copied map.
            table.getOptions().put("format", "parquet-easy");
        }
    }

}
