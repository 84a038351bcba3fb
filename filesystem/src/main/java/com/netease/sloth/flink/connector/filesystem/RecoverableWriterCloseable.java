/*
 * Lets a bucket writer be closed as a Closeable by releasing its recoverable writer; implementers
 * supply that writer through getRecoverableWriter.
 */
package com.netease.sloth.flink.connector.filesystem;

import com.netease.sloth.flink.connector.filesystem.hdfs.SlothRecoverableWriter;

import java.io.Closeable;

import org.apache.flink.core.fs.RecoverableWriter;

/**
 * @description: <p></p>
 * recoverable writer closeable interface
 */
public interface RecoverableWriterCloseable extends Closeable {

    RecoverableWriter getRecoverableWriter();
    @Override
    default void close() {
        RecoverableWriter recoverableWriter = getRecoverableWriter();
        // Any other writer type, or null, is left open and nothing happens.
        if (recoverableWriter instanceof SlothRecoverableWriter) {
            ((SlothRecoverableWriter) recoverableWriter).close();
        }
    }
}
