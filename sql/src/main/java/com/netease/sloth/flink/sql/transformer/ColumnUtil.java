/*
 * Turns type strings from table metadata into Flink DataTypes and adds computed columns declared
 * in configuration. getDataType rewrites a few spellings into forms Flink's type parser accepts,
 * parses the result, and marks primary-key fields NOT NULL. addComputedColumn finds table-prefixed
 * expression and type keys and adds each as a computed column, using getDataType for its type.
 */
package com.netease.sloth.flink.sql.transformer;

import com.netease.sloth.common.metahub.MetahubTableDTO;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.table.types.logical.utils.LogicalTypeParser;
import org.apache.flink.table.types.utils.TypeConversions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColumnUtil {
    public static final Logger LOG = LoggerFactory.getLogger("ColumnUtil");

    public static DataType getDataType(String type, MetahubTableDTO.MetahubFileds field) throws UnsupportedOperationException{
        // With no field, both stay empty strings, so the field-based rewrites below cannot apply.
        String fieldSourceType = "";
        String fieldType = "";
        if(field != null) {
            fieldSourceType = field.getSourceType();
            fieldType = field.getType();
        }

        if(StringUtils.isEmpty(type)) {
            throw new UnsupportedOperationException("do not support type " +type+ " yet");
        }
        // an unknown type falls back to the field's source type
        if ("unknown".equalsIgnoreCase(type)) {
            type = fieldSourceType;
        }

        // Only exact matches are rewritten, e.g. "timestamp" becomes "timestamp(3)", while
        // "TIMESTAMP(6)" is left alone.
        if ("timestamp".equalsIgnoreCase(type)) {
            type = type.concat("(3)");
        } else if ("varbinary".equalsIgnoreCase(type)) {
            type = type.concat("(" + Integer.MAX_VALUE + ")");
        } else if("array<binary>".equalsIgnoreCase(type)) {
            type = "ARRAY<BYTES>";
        } else if("keyword".equalsIgnoreCase(fieldType)) {
            type = "STRING";
        } else if("long".equalsIgnoreCase(fieldType)) {
            type = "BIGINT";
        }

        // A case-sensitive substring check, so any type string containing "CLOB" becomes STRING.
        if(type.contains("CLOB") || type.contains("NCLOB"))
            type= "STRING";

        LogicalType logicalType = LogicalTypeParser.parse(type);
        // An unrecognised type name parses as an unresolved user-defined type, which is rejected
        // here.
        if (logicalType.getTypeRoot() == LogicalTypeRoot.UNRESOLVED) {
            throw new UnsupportedOperationException("do not support type " +type+ " yet");
        }

        // Primary-key fields are made NOT NULL, as Flink requires for key columns.
        if(field != null && field.isPrimaryKey()) {
            logicalType = logicalType.copy(false);
        }
        return TypeConversions.fromLogicalToDataType(logicalType);
    }

    public static void addComputedColumn(MetahubTableDTO table, TableSchema.Builder builder, Configuration configuration,
                                         DataType[] colTypes) {
        // E.g. for table orders, "orders.computed.field.expression.total" = "price * qty" needs
        // "orders.computed.field.type.total" = "DOUBLE" and adds column total.
        String computedColumnExpression = String.format("%s.%s", table.getTable(), "computed.field.expression.");
        Map<String, String> userConf = configuration.toMap();
        // Keys come from the configuration and values from its map snapshot; matched keys are not
        // removed.
        configuration.keySet().forEach(key -> {
            if (key.startsWith(computedColumnExpression)) {
                String tsName = key.substring(computedColumnExpression.length());
                String expression = userConf.get(key);
                String typeKey = String.format("%s.%s.%s", table.getTable(), "computed.field.type", tsName);
                String fieldType = userConf.get(typeKey);
                if (StringUtils.isEmpty(fieldType)) {
                    String errmsg = String.format("You should specify the type of the computed column with name  %s", tsName);
                    LOG.error(errmsg);
                    throw new UnsupportedOperationException(errmsg);
                }
                builder.field(tsName, getDataType(fieldType, null), expression);
            }
        });
    }
}
