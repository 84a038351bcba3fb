/*
 * Row-wise bucket writer that keeps its own reference to the recoverable writer it was built with,
 * so the close method of RecoverableWriterCloseable can release that writer when the bucket writer
 * is closed.
 */
package com.netease.sloth.flink.connector.filesystem;

import org.apache.flink.api.common.serialization.Encoder;
import org.apache.flink.core.fs.RecoverableWriter;
import org.apache.flink.streaming.api.functions.sink.filesystem.RowWiseBucketWriter;

/**
 * @description: <p></p>
 * recoverable bucket writer wrapper class that can close its recoverable writer.
 */
public class RowWiseBucketWriterWrapper<IN, BucketID>
        extends RowWiseBucketWriter<IN, BucketID> implements RecoverableWriterCloseable {
    /**
     * The same writer handed to the superclass, kept here so getRecoverableWriter can return it to
     * the default close method.
     */
    private final RecoverableWriter recoverableWriter;
    public RowWiseBucketWriterWrapper(RecoverableWriter recoverableWriter, Encoder<IN> encoder) {
        super(recoverableWriter, encoder);
        this.recoverableWriter = recoverableWriter;
    }
    @Override
    public RecoverableWriter getRecoverableWriter() {
        return recoverableWriter;
    }
}
