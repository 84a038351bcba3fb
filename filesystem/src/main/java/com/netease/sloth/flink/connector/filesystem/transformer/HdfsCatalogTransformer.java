/*
 * Maps stored catalog metadata onto the HDFS connector. requiredContext selects tables whose
 * connector is filesystem, and formatProperties supplies an update mode. toDescriptor copies each
 * recognized key into an Hdfs descriptor and returns its full property map. filterProperties
 * strips null values, connections.* entries and the connector type and version keys from a
 * metadata map.
 */
package com.netease.sloth.flink.connector.filesystem.transformer;

import static com.netease.sloth.flink.connector.filesystem.transformer.HDFSConstant.*;

import com.netease.sloth.flink.connector.filesystem.table.descriptors.HDFSValidator;
import com.netease.sloth.flink.sql.transformer.AbstractCatalogTransformer;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.flink.calcite.shaded.com.google.common.collect.Maps;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.util.Preconditions;

public class HdfsCatalogTransformer extends AbstractCatalogTransformer {

    @Override
    public Map<String, String> requiredContext() {
        // A single entry, so any metadata with connector=filesystem matches this transformer.
        Map<String, String> require = Maps.newHashMap();
        require.put("connector", CONNECTOR_TYPE_VALUE_HDFS);
        return require;
    }

    @Override
    public Map<String, String> formatProperties(TableSchema tableSchema, Map<String, String> userConfig) {
        Preconditions.checkNotNull(userConfig, "use config can't be null");
        Map<String, String> properties = Maps.newHashMap();
        // Defaults to true, and only "true" in any case keeps it on; when on, an update-mode from
        // the user config wins, otherwise getDefaultUpdateMode supplies one.
        boolean readUpdateMode = Boolean.parseBoolean(userConfig.getOrDefault("connections.use.update.mode", "true"));
        if (readUpdateMode) {
            properties.putIfAbsent("update-mode", userConfig.getOrDefault("update-mode", getDefaultUpdateMode()));
        }
        DescriptorProperties descriptorProperties = new DescriptorProperties(true);
        properties.putAll(descriptorProperties.asMap());

        return properties;
    }

    @Override
    public Map<String, String> toDescriptor(Map<String, String> meta) {
        Hdfs hdfs = new Hdfs();
        // Passing true lower-cases keys as they are put, so metadata keys in any case are found by
        // the lower-case constants below.
        DescriptorProperties properties = new DescriptorProperties(true);
        properties.putProperties(meta);

        // Each key is copied only when present; the typed getters further down fail when a value
        // does not parse as that type.
        properties.getOptionalString(HDFS_PATH).ifPresent(hdfs::path);
        properties.getOptionalString(CORE_SITE).ifPresent(hdfs::coreSiteXmlPath);
        properties.getOptionalString(HDFS_SITE).ifPresent(hdfs::hdfsSiteXmlPath);
        properties.getOptionalString(KRB5_CONF).ifPresent(hdfs::hdfsKrb5ConfName);
        properties.getOptionalString(KEYTAB).ifPresent(hdfs::hdfsKeyTab);
        properties.getOptionalString(KEYTAB_LOGIN_USER).ifPresent(hdfs::hdfsKeyTabLoginPrincipal);
        properties.getOptionalBoolean(IS_RELEATED_MAMMUNT).ifPresent(hdfs::isRelatedMammunt);
        properties.getOptionalString(CHARSET).ifPresent(hdfs::charset);
        properties.getOptionalString("format").ifPresent(formatType -> {
            // Case-sensitive: "parquet" becomes "parquet-easy", while "Parquet" or "json" pass
            // through unchanged.
            if(formatType.equals(FORMAT_PARQUET)){
                hdfs.format("parquet-easy");
            }else{
                hdfs.format(formatType);
            }
        });

        properties.getOptionalLong(BUCKET_CHECK_INTERVAL).ifPresent(hdfs::checkInterval);
        properties.getOptionalLong(BUCKET_PART_SIZE).ifPresent(hdfs::maxPartSize);
        properties.getOptionalLong(BUCKET_INACTIVITY_INTERVAL).ifPresent(hdfs::inactivityInterval);
        properties.getOptionalLong(BUCKET_ROLLOVER_INTERVAL).ifPresent(hdfs::rolloverInterval);
        properties.getOptionalInt(ROW_GROUP_SIZE).ifPresent(hdfs::rowGroupSize);
        properties.getOptionalString(COMPRESSION).ifPresent(hdfs::compression);
        properties.getOptionalString(PART_PREFIX).ifPresent(hdfs::partPrefix);
        properties.getOptionalString(PART_SUFFIX).ifPresent(hdfs::partSuffix);
        // Read through the validator's option key, while Hdfs writes it under
        // HDFSConstant.PARTITION_DEFAULT_NAME.
        properties.getOptionalString(HDFSValidator.PARTITION_DEFAULT_NAME.key()).ifPresent(hdfs::partitionDefaultName);
        properties.getOptionalString(PARTITION_KEYS).ifPresent(hdfs::partitionKeys);

        // The result also carries connector.type=filesystem and connector.property-version=1 from
        // the descriptor.
        return hdfs.toProperties();
    }

    @Override
    public Map<String, String> filterProperties(Map<String, String> meta, Map<String, String> finalUseConfig) {
        // Null values are dropped first, which Collectors.toMap needs because it rejects null
        // values.
        Map<String, String> result = meta.entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .filter(entry -> !entry.getKey().startsWith("connections."))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Puts connector.topic.mode back whenever the key exists in meta, even if the filter
        // dropped it for a null value.
        if (meta.containsKey("connector.topic.mode")) {
            result.put("connector.topic.mode", meta.get("connector.topic.mode"));
        }
        // Removes the connector.type key, such as the filesystem value that toDescriptor's output
        // carries.
        if (result.containsKey("connector.type")) {
            result.remove("connector.type");
        }
        // So is the Hdfs descriptor's connector.property-version, which Flink's filesystem connector refuses.
        result.remove("connector.property-version");
        // A new map; meta itself is not changed.
        return result;
    }
}
