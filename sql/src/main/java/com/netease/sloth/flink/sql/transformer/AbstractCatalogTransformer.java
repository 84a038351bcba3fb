/*
 * Converts table metadata plus user configuration into a Flink CatalogTable.
 * transformToCatalogTable merges table-scoped config into the meta map, validates it, rebuilds the
 * schema (primary key, key nullability, computed columns, processing time, watermarks), then
 * merges descriptor properties and keeps only non-"connections." keys as table options. The schema
 * steps consume keys by removing them from the same meta map, so their order matters: the
 * computed-column and proctime steps test "connections.sink" and leave it in place, and the
 * watermark step tests it and removes it. Subclasses supply requiredContext and toDescriptor and
 * may override configPrimaryKey and getDefaultUpdateMode.
 */
package com.netease.sloth.flink.sql.transformer;

import com.netease.sloth.common.metahub.MetahubTableDTO;
import com.netease.sloth.flink.sql.transformer.catalog.SlothCatalogTable;
import com.netease.sloth.flink.sql.util.CatalogBridgeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.calcite.shaded.com.google.common.collect.Maps;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableColumn;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.constraints.UniqueConstraint;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.descriptors.Json;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.utils.TypeConversions;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCatalogTransformer implements CatalogTransformer<MetahubTableDTO> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCatalogTransformer.class);

    @Override
    public CatalogTable transformToCatalogTable(String tableName, Map<String, String> meta, TableSchema tableSchema, Configuration configuration) throws Exception {
        Preconditions.checkNotNull(tableSchema, "tableSchema can't be null");
        try {
            Map<String, String> useConfig = configuration.toMap();
            // A qualified name keeps only its last part, e.g. "db.orders" becomes "orders", before
            // config is looked up for it.
            String[] tablePaths = tableName.split("\\.");
            tableName = tablePaths[tablePaths.length - 1];
            useConfig = CatalogBridgeUtil.extractConfig(useConfig, tableName);

            // The meta map is changed in place; config entries overwrite meta entries with the
            // same key.
            meta.putAll(useConfig);
            validate(tableName, meta);
            // transform removes the keys it consumes from meta, so they do not reach the table
            // options.
            TableSchema newTableSchema = transform(tableName, meta, tableSchema);
            formatOptions(newTableSchema, meta);
            // Descriptor entries overwrite meta entries with the same key before filtering.
            meta.putAll(toDescriptor(meta));
            Map<String, String> tableProperties = filterProperties(meta, useConfig);
            return new SlothCatalogTable(newTableSchema, tableProperties, "sloth catalog table");
        } catch (Exception e) {
            LOGGER.error("transform meta  {} with table schema {} to catalog table failed", meta, tableSchema, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The last of the three steps that skip a sink table: the first two read "connections.sink"
     * and this one removes it.
     */
    private void configWatermark(Map<String, String> userConfig, TableSchema.Builder builder) {
        if (userConfig.remove("connections.sink") == null) {
            List<String> needRemove = new ArrayList<>();
            userConfig.forEach((k, v) -> {
                // E.g. "schema.watermark.ts" = "ts - INTERVAL '5' SECOND" declares a TIMESTAMP(3)
                // watermark on column ts.
                if (k.startsWith("schema.watermark.")) {
                    String field = k.substring("schema.watermark.".length());
                    builder.watermark(field, v, DataTypes.TIMESTAMP(3));
                    needRemove.add(k);
                }
            });
            // Keys are removed after the loop because removing during forEach would fail on a
            // HashMap.
            needRemove.forEach(userConfig::remove);
        }

    }

    /**
     * Physical columns come first and the watermark step comes last, so a watermark can refer to a
     * computed or processing-time column added before it.
     */
    private TableSchema transform(String tableName, Map<String, String> userConfig, TableSchema schema) {
        TableSchema.Builder builder = TableSchema.builder();
        Optional<List<String>> primaryKeys = configPrimaryKey(tableName, userConfig, schema, builder);
        if (primaryKeys.isPresent()) {
            configFields(schema, builder, primaryKeys.get());
        } else {
            configFields(schema, builder);
        }

        configComputedColumn(userConfig, builder);
        configProcTime(userConfig, builder);
        this.configWatermark(userConfig, builder);
        return builder.build();
    }

    /**
     * Key columns are turned NOT NULL because Flink rejects a primary key on nullable columns;
     * other columns keep their types.
     */
    private void configFields(TableSchema oldSchema, TableSchema.Builder builder, List<String> primaryKeys) {
        oldSchema.getTableColumns().forEach(tableColumn -> {
            String name = tableColumn.getName();
            DataType dataType = tableColumn.getType();
            if (primaryKeys.contains(name)) {
                if (dataType.getLogicalType().isNullable()) {
                    LogicalType lt = dataType.getLogicalType().copy(false);
                    dataType = TypeConversions.fromLogicalToDataType(lt);
                }
            }
            builder.field(name, dataType);
        });
    }

    private void configFields(TableSchema oldSchema, TableSchema.Builder builder) {
        // Without a key, names and data types are copied unchanged.
        builder.fields(oldSchema.getFieldNames(), oldSchema.getFieldDataTypes());
    }

    protected Optional<List<String>> configPrimaryKey(String tableName, Map<String, String> userConfig, TableSchema schema, TableSchema.Builder builder) {
        //优先取用注册时的primary key
        String pks = userConfig.remove("primary.keys");
        if (StringUtils.isNoneBlank(pks)) {
            LOGGER.info("table = {}, {} = {}.", tableName, "primary.keys", pks);
            // The split does not trim, so "id, dt" yields " dt", which fails the field check.
            String[] pkArray = pks.split(",");
            validatePrimaryKeys(pkArray, schema.getFieldNames());
            builder.primaryKey(String.format("PK_%s", tableName), pkArray);
            return Optional.of(Arrays.asList(pkArray));
        } else if (schema.getPrimaryKey().isPresent()) {
            UniqueConstraint constraint = schema.getPrimaryKey().get();
            builder.primaryKey(constraint.getName(), constraint.getColumns().toArray(new String[0]));
            return Optional.of(constraint.getColumns());
        }
        return Optional.empty();
    }

    private void validatePrimaryKeys(String[] pkArray, String[] fieldsArray) {
        List<String> fields = Arrays.asList(fieldsArray);
        Arrays.stream(pkArray).forEach(pk -> {
            // The first name not found among the schema fields aborts with the list of available
            // fields.
            if (!fields.contains(pk)) {
                throw new RuntimeException(String.format("primary key field name: %s is not excepted, available fields: %s", pk, Arrays.toString(fieldsArray)));
            }
        });
    }

    private static void addComputedColumn(String table, TableSchema.Builder builder, Map<String, String> userConf,
                                          DataType[] colTypes) {
        // Keys are prefixed by the table name, e.g. "orders.computed.field.expression.total" with
        // its type under "orders.computed.field.type.total"; matched keys are left in the map.
        String computedColumnExpression = String.format("%s.%s", table, "computed.field.expression.");
        userConf.keySet().forEach(key -> {
            if (key.startsWith(computedColumnExpression)) {
                String tsName = key.substring(computedColumnExpression.length());
                String expression = userConf.get(key);
                String typeKey = String.format("%s.%s.%s", table, "computed.field.type", tsName);
                String fieldType = userConf.get(typeKey);
                if (StringUtils.isEmpty(fieldType)) {
                    String errmsg = String.format("You should specify the type of the computed column with name  %s", tsName);
                    throw new UnsupportedOperationException(errmsg);
                }
                builder.field(tsName, ColumnUtil.getDataType(fieldType, null), expression);
            }
        });
    }

    /**
     * E.g. "computed.field.expression.amt" = "price * qty" with "computed.field.type.amt" =
     * "DOUBLE" adds column amt of type DOUBLE computed by that expression.
     */
    private void configComputedColumn(Map<String, String> userConf, TableSchema.Builder builder) {
        // Computed columns are added only when "connections.sink" is absent; the key stays for the
        // later steps.
        if (userConf.get("connections.sink") == null) {
            List<String> needToRemove = new ArrayList<>();
            userConf.forEach((key, v) -> {
                if (key.startsWith("computed.field.expression.")) {
                    // Both the expression key and its type key are collected and removed after the
                    // loop.
                    needToRemove.add(key);
                    String tsName = key.substring("computed.field.expression.".length());
                    String expression = userConf.get(key);
                    String typeKey = String.format("%s.%s", "computed.field.type", tsName);
                    needToRemove.add(typeKey);
                    String fieldType = userConf.get(typeKey);
                    // A computed column without a type fails the whole conversion.
                    if (StringUtils.isEmpty(fieldType)) {
                        String errmsg = String.format("You should specify the type of the computed column with name  %s", tsName);
                        throw new UnsupportedOperationException(errmsg);
                    }
                    // No metahub field is passed, so the type string alone decides the data type.
                    builder.field(tsName, ColumnUtil.getDataType(fieldType, null), expression);
                }
            });
            needToRemove.forEach(userConf::remove);
        }

    }

    private void configProcTime(Map<String, String> userConfig, TableSchema.Builder builder) {

        if (userConfig.get("connections.sink") == null) {
            // The value is the name of the processing-time column, added as a PROCTIME() computed
            // column (Flink 1.13 gives it the type TIMESTAMP_LTZ(3) NOT NULL).
            String procTime = userConfig.remove("use.proctime");
            // The key has already been removed, so a blank value just drops it; a value like " pt
            // " adds column pt.
            if (StringUtils.isNotBlank(procTime) && !Boolean.parseBoolean(userConfig.getOrDefault("connections.sink", "false"))) {
                builder.field(procTime.trim(), DataTypes.TIMESTAMP_LTZ(3).notNull(), "PROCTIME()");

            }
        }
    }

    @Override
    public Map<String, String> formatProperties(TableSchema tableSchema, Map<String, String> userConfig) {
        Preconditions.checkNotNull(userConfig, "use config can't be null");
        Map<String, String> properties = Maps.newHashMap();
        if (Boolean.parseBoolean(userConfig.getOrDefault("connections.use.update.mode", "true"))) {
            properties.putIfAbsent("update-mode", userConfig.getOrDefault("update-mode", getDefaultUpdateMode()));
        }
        return properties;
    }

    public Map<String, String> forTimeAndFormat(TableSchema tableSchema, Map<String, String> userConfig) {
        Map<String, String> timeAndFormatMap = Maps.newHashMap();
        // Only the "json" format is handled; the result is empty for anything else.
        if (StringUtils.isNotBlank(userConfig.getOrDefault("format.type", "")) && "json".equals(userConfig.get("format.type"))) {
            Json jsonDescriptor = new Json();
            if (!userConfig.containsKey("format.schema")) {
                // With no explicit "format.schema", the JSON format is told to derive its schema
                // from the table schema.
                jsonDescriptor.deriveSchema();
            }
            timeAndFormatMap.putAll(jsonDescriptor.toProperties());
        }
        return timeAndFormatMap;
    }

    public Map<String, String> filterProperties(Map<String, String> meta, Map<String, String> finalUseConfig) {
        // Null values are dropped first because Collectors.toMap throws on a null value.
        Map<String, String> result =  meta.entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                //Table descriptor 以connector开头，FactoryUtil注册实例化用的也是以connector开头的参数，所以这里并不要移出来
                //最终会与内置参数重复导致，注册失败
                .filter(entry -> !entry.getKey().startsWith("connections."))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        //获取属于connector中的table参数
        if(meta.containsKey("connector.topic.mode")) {
            result.put("connector.topic.mode", meta.get("connector.topic.mode"));
        }
        return result;
    }

    /**
     * Subclasses override this to change the update mode used when none is configured.
     */
    protected String getDefaultUpdateMode() {
        return "append";
    }

}
