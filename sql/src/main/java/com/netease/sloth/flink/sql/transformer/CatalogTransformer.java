/*
 * Contract for converting table metadata and configuration into a Flink CatalogTable.
 * CatalogTransformerService discovers implementations and picks the one whose requiredContext
 * entries all match the given meta. The default validate only checks meta for null, and
 * transformToTableDto returns null unless overridden.
 */
package com.netease.sloth.flink.sql.transformer;

import java.util.Map;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.util.Preconditions;

public interface CatalogTransformer<T> {

    CatalogTable transformToCatalogTable(
            String tableName, Map<String, String> meta, TableSchema tableSchema, Configuration configuration) throws Exception;

    default T transformToTableDto(CatalogTable catalogTable) throws Exception {
        return null;
    }

    /**
     * Must not return null; the service lowercases the keys before comparing them with meta.
     */
    Map<String, String> requiredContext();

    /**
     *
     * @param table 表名字
     * @param meta 表格参数配置
     */
    default void validate(String table, Map<String, String> meta) {
        Preconditions.checkNotNull(meta, "config can't be null");
    }

    Map<String, String> toDescriptor(Map<String, String> meta);

    default void formatOptions(TableSchema tableSchema, Map<String, String> meta) {
        formatProperties(tableSchema, meta);
    }

    Map<String, String> formatProperties(TableSchema tableSchema, Map<String, String> userConfig);

}
