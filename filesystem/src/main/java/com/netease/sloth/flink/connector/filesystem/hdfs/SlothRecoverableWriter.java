/*
 * Adapts a Hadoop FileSystem to Flink's RecoverableWriter by passing each writer call to a
 * HadoopRecoverableWriter built over that same file system. It keeps its own reference to the file
 * system so the file system can be closed through close. Streams opened or recovered here use that
 * file system, so close should come only after all of them are done.
 */
package com.netease.sloth.flink.connector.filesystem.hdfs;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.flink.core.fs.Path;
import org.apache.flink.core.fs.RecoverableFsDataOutputStream;
import org.apache.flink.core.fs.RecoverableWriter;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.runtime.fs.hdfs.HadoopRecoverableWriter;
import org.apache.hadoop.fs.FileSystem;

/**
 * Recoverable writer over a Hadoop file system that it owns: the writing is done by Flink's
 * {@link HadoopRecoverableWriter}, and {@link #close()} closes the file system.
 */
public class SlothRecoverableWriter implements RecoverableWriter {

    private final FileSystem fs;
    /**
     * Created once in the constructor. The open, recover, cleanup, commit, resume-support and
     * serializer calls all return whatever Flink's Hadoop writer gives for this file system.
     */
    private final HadoopRecoverableWriter writer;

    public SlothRecoverableWriter(FileSystem fs) {
        this.fs = fs;
        this.writer = new HadoopRecoverableWriter(fs);
    }

    @Override
    public RecoverableFsDataOutputStream open(Path path) throws IOException {
        return writer.open(path);
    }

    @Override
    public RecoverableFsDataOutputStream recover(ResumeRecoverable resumable) throws IOException {
        return writer.recover(resumable);
    }

    @Override
    public boolean requiresCleanupOfRecoverableState() {
        return writer.requiresCleanupOfRecoverableState();
    }

    @Override
    public boolean cleanupRecoverableState(ResumeRecoverable resumable) throws IOException {
        return writer.cleanupRecoverableState(resumable);
    }

    @Override
    public RecoverableFsDataOutputStream.Committer recoverForCommit(CommitRecoverable resumable) throws IOException {
        return writer.recoverForCommit(resumable);
    }

    @Override
    public SimpleVersionedSerializer<CommitRecoverable> getCommitRecoverableSerializer() {
        return writer.getCommitRecoverableSerializer();
    }

    @Override
    public SimpleVersionedSerializer<ResumeRecoverable> getResumeRecoverableSerializer() {
        return writer.getResumeRecoverableSerializer();
    }

    @Override
    public boolean supportsResume() {
        return writer.supportsResume();
    }

    /**
     * Closes the Hadoop file system; an IOException comes back as UncheckedIOException.
     */
    public void close() {
        // Once this runs, later calls on the same Hadoop FileSystem object fail. HdfsTest checks
        // this through the "Filesystem closed" error.
        try {
            fs.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
