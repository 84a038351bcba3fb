/*
 * Static helpers that move table metadata between string maps, metahub field lists and Flink
 * TableSchema objects. getTableSchema(meta, ...) ties them together. It looks for a logical type
 * string in meta's "format.schema" entry, then in table-prefixed configuration entries, and parses
 * the result. On Flink 1.10 it takes the legacy TypeInformation path, and on other versions the
 * resolved-schema path. The other helpers pick a catalog transformer, filter prefixed keys and
 * serialize schemas.
 */
package com.netease.sloth.flink.sql.util;

import com.netease.sloth.common.metahub.MetahubTableDTO;
import com.netease.sloth.flink.sql.api.version.FlinkVersionAdapter;
import com.netease.sloth.flink.sql.shim.FlinkShim;
import com.netease.sloth.flink.sql.transformer.CatalogTransformer;
import com.netease.sloth.flink.sql.transformer.CatalogTransformerService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.calcite.shaded.com.google.common.base.Preconditions;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.types.logical.utils.LogicalTypeParser;
import org.apache.flink.table.types.utils.DataTypeUtils;
import org.apache.flink.table.types.utils.TypeConversions;

public class CatalogBridgeUtil {

    public static final com.google.gson.Gson GSON = new com.google.gson.Gson();

    public static CatalogTable transformFromMeta(String tableName, Map<String, String> meta, TableSchema tableSchema, org.apache.flink.configuration.Configuration configuration) throws Exception {
       // CatalogTransformerService picks a CatalogTransformer for this metadata map, and that
       // transformer builds the CatalogTable.
       return CatalogTransformerService.find(CatalogTransformer.class, meta).transformToCatalogTable(tableName,meta,tableSchema,configuration);
    }

    public static List<MetahubTableDTO.MetahubFileds> transformTableSchema(TableSchema tableSchema) {
        return tableSchema.getTableColumns().stream().map((tableColumn -> {
            MetahubTableDTO.MetahubFileds metahubFileds = new MetahubTableDTO.MetahubFileds();
            metahubFileds.setName(tableColumn.getName());
            metahubFileds.setType(tableColumn.getType().toString());
            // Each column is marked as not a partition key, and its type is the DataType's
            // toString form.
            metahubFileds.setPartitionKey(false);
            return metahubFileds;
        })).collect(Collectors.toList());
    }

    public static String transformTableSchemaToString(TableSchema tableSchema) {
        Map<String, String> filed = new HashMap<>();
        Arrays.stream(tableSchema.getFieldNames()).forEach(fieldName -> tableSchema.getFieldDataType(fieldName).ifPresent(dataType -> {
            // All spaces are removed, so "VARCHAR(10) NOT NULL" is stored as "VARCHAR(10)NOTNULL".
            // The HashMap means the JSON key order need not match the column order.
            String typeString = dataType.toString().replaceAll(" ", "");
            filed.put(fieldName, typeString);
        }));
        return GSON.toJson(filed);
    }

    public static Map<String, String> extractConfig(Map<String, String> configuration, String keyPrefix) {
        Preconditions.checkNotNull(configuration, "config can't be null");
        // Only keys that start with the prefix plus a dot are kept, and that part is cut off. With
        // prefix "t1", the key "t1.format.schema" becomes "format.schema" and "t10.format" is
        // dropped.
        return configuration.entrySet().stream().filter(kv -> kv.getKey().contains(keyPrefix)
                && kv.getKey().startsWith(keyPrefix + ".")).collect(Collectors.toMap(kv -> kv.getKey().substring(keyPrefix.length() + 1), kv -> kv.getValue()));
    }

    public static String findAndRemove(Properties properties, String key) {
        if (properties.containsKey(key)) {
            // The key is removed from properties as well as read, so a second call returns null.
            return String.valueOf(properties.remove(key));
        }
        return null;
    }

    public static String findOrCreate(Properties properties, String key, String defaultValue) {
        // The default is returned without being stored, and a key that is present is removed just
        // as findAndRemove does.
        if (properties.containsKey(key)) {
            return String.valueOf(properties.remove(key));
        }
        return defaultValue;
    }

    public static boolean checkArgs(Map<String, String> config, String matcher) {
        // The matcher counts anywhere inside a key, not only as a prefix.
        return config.keySet().stream().anyMatch(key -> key.contains(matcher));
    }

    public static Properties toConnectProperties(Map<String, String> meta) {
        Preconditions.checkNotNull(meta, "meta can't be null");
        // Only "connections." and "properties." keys survive, with the prefix cut off. If
        // "connections.x" and "properties.x" both exist, Collectors.toMap throws
        // IllegalStateException for the duplicate key "x".
        return MapUtils.toProperties(
                meta.entrySet().stream().filter(kv ->
                        kv.getKey().startsWith("connections.") || kv.getKey().startsWith("properties.")
                ).collect(Collectors.toMap(
                        kv -> {
                            String key = kv.getKey();
                            if (key.startsWith("connections.")) {
                                return key.substring("connections.".length());
                            }
                            if (key.startsWith("properties.")) {
                                return key.substring("properties.".length());
                            }
                            return key;

                        }, kv -> kv.getValue()

                ))
        );
    }




    public static TableSchema getTableSchema(String schemaString) {
        if (schemaString != null) {
            // The string is parsed as a logical type whose composite fields become the columns, so
            // "ROW<id INT, name STRING>" gives columns id and name.
            return TableSchema.fromResolvedSchema(DataTypeUtils.
                    expandCompositeTypeToSchema(
                            TypeConversions.fromLogicalToDataType(
                                    LogicalTypeParser.parse(schemaString))));
        }
        return null;
    }

    public static TableSchema getTableSchemaLegacy(String schemaString) {
        if (schemaString != null) {
            // Converts through legacy TypeInformation, which is the path getTableSchema(meta, ...)
            // takes on Flink 1.10.
            TypeInformation typeInformation = TypeConversions.
                    fromDataTypeToLegacyInfo(
                            TypeConversions.fromLogicalToDataType(
                                    LogicalTypeParser.parse(schemaString)));
            return TableSchema.fromTypeInfo(typeInformation);
        }

        return null;
    }

    public static String findValueByTableName(Map<String, String> meta, String table, String key) {
        Preconditions.checkNotNull(meta, "meta can't be null");
        Preconditions.checkNotNull(meta, "table can't be null");
        // Looks the key up under the table's prefix. With table "orders" and key "format.schema",
        // it matches the entry "orders.format.schema".
        Map<String, String> result = extractConfig(meta, table);
        if (result.containsKey(key)) {
            return result.get(key);
        }
        return null;
    }

    public static TableSchema getTableSchema(Map<String, String> meta,
                                             org.apache.flink.configuration.Configuration configuration,
                                             String catalog, String database, String table) {
        String schemaString = null;
        // A "format.schema" entry in meta takes priority over anything in the configuration.
        if (meta.containsKey("format.schema")) {
            schemaString = meta.get("format.schema");
        }
        if (schemaString == null) {
            Map<String, String> auxMap = configuration.toMap();
            schemaString = findValueByTableName(auxMap, table, "format.schema");
            if (schemaString == null) {
                // The sink schema is used only when "<table>.connections.sink" is true. For
                // example, "orders.connections.sink=true" leads to reading
                // "orders.connections.sink.schema".
                if (configuration.getBoolean(table + "." + "connections.sink", false)) {
                    schemaString = findValueByTableName(auxMap, table,
                            "connections.sink.schema");

                }
            }
        }

        // When no schema string was found, both parse helpers return null.
        if (FlinkVersionAdapter.FlinkVersion.FLINK1_10.equals(FlinkShim.getFlinkVersionAdapter().getVersion())) {
            return getTableSchemaLegacy(schemaString);
        }
        return getTableSchema(schemaString);

    }



}
