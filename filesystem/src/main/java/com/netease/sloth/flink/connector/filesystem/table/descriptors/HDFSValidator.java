package com.netease.sloth.flink.connector.filesystem.table.descriptors;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/**
 * Options of the filesystem connector descriptor.
 */
public class HDFSValidator {

    /**
     * Same key and default as Flink's filesystem option.
     */
    public static final ConfigOption<String> PARTITION_DEFAULT_NAME = ConfigOptions
            .key("partition.default-name")
            .stringType()
            .defaultValue("__DEFAULT_PARTITION__")
            .withDescription("The default partition name in case the dynamic partition column value is null/empty string.");
}
