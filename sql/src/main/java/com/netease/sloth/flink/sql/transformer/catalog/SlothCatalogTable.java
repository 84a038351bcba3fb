/*
 * Wraps a Flink CatalogTableImpl but keeps its options and comment in public mutable fields, and
 * getOptions and getComment read those fields instead of the parent's copies. toProperties
 * flattens the schema under the "schema" prefix together with every option except "is_generic".
 * getPartitionKeys prefers a comma-separated "partition.keys" option and falls back to the
 * parent's keys.
 */
package com.netease.sloth.flink.sql.transformer.catalog;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.catalog.CatalogTableImpl;
import org.apache.flink.table.descriptors.DescriptorProperties;

public class SlothCatalogTable extends CatalogTableImpl implements Serializable {

    public Map<String, String> properties;
    public String comment;

    public SlothCatalogTable(TableSchema tableSchema, Map<String, String> properties, String comment) {
        super(tableSchema, properties, comment);
        this.comment = comment;
        this.properties = properties;
    }
    public Map<String, String> toProperties() {

        DescriptorProperties descriptor = new DescriptorProperties();
        descriptor.putTableSchema("schema", getSchema());
        // The options are copied into a new HashMap so that removing "is_generic" leaves the
        // table's own options map unchanged.
        Map<String, String> properties = new HashMap(getOptions());
        properties.remove("is_generic");
        descriptor.putProperties(properties);
        return descriptor.asMap();
    }

    @Override
    public TableSchema getSchema() {
        return super.getSchema();
    }

    @Override
    public Map<String, String> getOptions() {
        // setProperties replaces what this returns, but the parent still holds the map given to
        // the constructor.
        return properties;
    }


    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public List<String> getPartitionKeys() {
        Map<String, String> properties = new HashMap(getOptions());
        if(properties.containsKey("partition.keys")){
            String partKeys = properties.get("partition.keys");
            // trim strips the outer spaces and the regex strips the spaces around each comma, so "
            // a , b " becomes [a, b].
            return Arrays.asList(partKeys.trim().split("\\s*,\\s*"));
        }else {
            return super.getPartitionKeys();
        }
    }
}
