package com.netease.sloth.flink.connector.filesystem.table.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.core.fs.Path;
import org.apache.flink.table.utils.PartitionPathUtils;

public class SlothPartitionPathUtils extends PartitionPathUtils {
    /**
     * Extract partition values from the {@code currPath}.
     * Return the value list.
     */
    public static List<String> extractPartitionValues(Path currPath) {
        // Copies the values of the extracted spec in its iteration order, so callers get a list
        // they may change.
        return new ArrayList<>(extractPartitionSpecFromPath(currPath).values());
    }
}
