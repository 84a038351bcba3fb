/*
 * Converts a Hadoop path into a Flink path through its URI.
 */
package com.netease.sloth.flink.connector.filesystem.table.util;

import org.apache.flink.core.fs.Path;

public class PathUtil {

    public static Path toFlinkPath(org.apache.hadoop.fs.Path path) {
        return new Path(path.toUri());
    }

}
