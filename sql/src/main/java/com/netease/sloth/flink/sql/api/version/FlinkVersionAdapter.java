package com.netease.sloth.flink.sql.api.version;

/**
 * What differs between the Flink versions the program runs on.
 */
public interface FlinkVersionAdapter {

    enum FlinkVersion {
        FLINK1_10, FLINK1_11, FLINK1_12, FLINK1_13
    }

    /**
     * One of the four versions listed in FlinkVersion.
     */
    FlinkVersion getVersion();

    /**
     * The table option that names a table's connector.
     */
    String connectorIdentityKey();
}
