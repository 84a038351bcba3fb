package com.netease.sloth.flink.sql.shim;

import com.netease.sloth.flink.sql.api.version.FlinkVersionAdapter;

/**
 * Flink 1.13, whose tables name their connector under "connector".
 */
public class Flink113VersionAdapter implements FlinkVersionAdapter {

    @Override
    public FlinkVersion getVersion() {
        return FlinkVersion.FLINK1_13;
    }

    /**
     * Tables of this version name their connector under the "connector" option key.
     */
    @Override
    public String connectorIdentityKey() {
        return "connector";
    }
}
