/*
 * Wraps a Hadoop FileSystem so that each file operation runs with the authentication settings of
 * one table, taken from TableMetaStore. Most operations go through runSecured. Under a shared
 * lock, it switches the process-wide UserGroupInformation configuration to the table's when the
 * global security flag disagrees with the table's Kerberos mode, then calls the wrapped file
 * system. If that call fails with an AccessControlException saying SIMPLE authentication is not
 * enabled, catchExcept retries once as the table's UGI, after forcing the table's configuration
 * under the same lock. The class also initializes its own inherited DistributedFileSystem state
 * from the table configuration; getStatus uses that state, and close shuts it down together with
 * the wrapped file system.
 */
package com.netease.sloth.flink.connector.filesystem;

import com.netease.sloth.flink.connector.filesystem.table.meta.TableMetaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: hdfs file system wrapper
 */
public class FileSystemWrapper extends DistributedFileSystem {

    private static final Logger LOG = LoggerFactory.getLogger(FileSystemWrapper.class);

    /**
     * Underlying Hadoop file system that the overridden operations, other than getStatus, forward
     * to; this wrapper owns it and closes it in close.
     */
    private FileSystem fs;
    /**
     * Supplies the configuration, the Kerberos flag compared in runSecured, and the UGI used by
     * the retry; must be non-null, since the constructor reads its configuration right away.
     */
    private TableMetaStore tableMetaStore;

    public FileSystemWrapper(FileSystem fs, TableMetaStore tableMetaStore) throws IOException {
        this.fs = fs;
        this.tableMetaStore = tableMetaStore;
        Configuration conf = tableMetaStore.getConfiguration();
        // Sets up the inherited DistributedFileSystem with the wrapped file system's URI and the
        // table's configuration; getStatus and close rely on this inherited state, while the other
        // overridden calls bypass it.
        initialize(this.fs.getUri(), conf);
    }

    @Override
    public URI getUri() {
        return fs.getUri();
    }

    @Override
    public FSDataInputStream open(Path f, final int bufferSize)
            throws IOException {
        try {
            return runSecured(() -> fs.open(f, bufferSize));
        } catch (Exception e) {
            // The retry is chosen by text, so only exceptions whose toString carries this exact
            // class name and message get the second attempt as the table's UGI.
            if (e.toString()
                    .contains("org.apache.hadoop.security.AccessControlException: SIMPLE authentication is not enabled")) {
                // The retry runs the wrapped call once more inside doAs; a second failure is thrown.
                return catchExcept(() -> fs.open(f, bufferSize));
            }
            // Every other failure, FileNotFoundException included, is rethrown wrapped in a new
            // IOException, so callers that check the exception type see only the wrapper.
            throw new IOException(e);
        }
    }

    @Override
    public FSDataOutputStream create(Path f, final FsPermission permission,
            final boolean overwrite,
            final int bufferSize,
            final short replication,
            final long blockSize,
            final Progressable progress) throws IOException {
        try {
            // Same pattern as open: a secured call first, then one UGI retry on the
            // SIMPLE-authentication error, with all creation arguments passed through unchanged.
            return runSecured(
                    () -> fs.create(f, permission, overwrite, bufferSize, replication, blockSize, progress));
        } catch (Exception e) {
            if (e.toString()
                    .contains("org.apache.hadoop.security.AccessControlException: SIMPLE authentication is not enabled")) {
                return catchExcept(
                        () -> fs.create(f, permission, overwrite, bufferSize, replication, blockSize, progress));
            }
            throw new IOException(e);
        }
    }

    @Override
    public FSDataOutputStream append(Path f, final int bufferSize,
            final Progressable progress) throws IOException {
        try {
            return runSecured(() -> fs.append(f, bufferSize, progress));
        } catch (Exception e) {
            if (e.toString()
                    .contains("org.apache.hadoop.security.AccessControlException: SIMPLE authentication is not enabled")) {
                return catchExcept(() -> fs.append(f, bufferSize, progress));
            }
            throw new IOException(e);
        }
    }

    @Override
    public boolean rename(Path src, Path dst) throws IOException {
        try {
            return runSecured(() -> fs.rename(src, dst));
        } catch (Exception e) {
            if (e.toString()
                    .contains("org.apache.hadoop.security.AccessControlException: SIMPLE authentication is not enabled")) {
                return catchExcept(() -> fs.rename(src, dst));
            }
            throw new IOException(e);
        }
    }

    @Override
    public boolean delete(Path f, boolean recursive) throws IOException {
        try {
            return runSecured(() -> fs.delete(f, recursive));
        } catch (Exception e) {
            if (e.toString()
                    .contains("org.apache.hadoop.security.AccessControlException: SIMPLE authentication is not enabled")) {
                return catchExcept(() -> fs.delete(f, recursive));
            }
            throw new IOException(e);
        }
    }

    @Override
    public FileStatus[] listStatus(Path f) throws FileNotFoundException,
            IOException {
        try {
            return runSecured(() -> fs.listStatus(f));
        } catch (FileNotFoundException fnfe) {
            // Rethrown unwrapped, unlike in open or rename, so a missing directory still surfaces
            // as FileNotFoundException, and no retry is attempted for it.
            throw fnfe;
        } catch (Exception e) {
            if (e.toString()
                    .contains("org.apache.hadoop.security.AccessControlException: SIMPLE authentication is not enabled")) {
                return catchExcept(() -> fs.listStatus(f));
            }
            throw new IOException(e);
        }
    }

    @Override
    public void setWorkingDirectory(Path newDir) {
        // Forwarded directly, without the lock or the configuration switch that the other
        // operations go through.
        fs.setWorkingDirectory(newDir);
    }

    @Override
    public Path getWorkingDirectory() {
        return fs.getWorkingDirectory();
    }

    @Override
    public boolean mkdirs(Path f, FsPermission permission) throws IOException {
        try {
            return runSecured(() -> fs.mkdirs(f, permission));
        } catch (Exception e) {
            if (e.toString()
                    .contains("org.apache.hadoop.security.AccessControlException: SIMPLE authentication is not enabled")) {
                return catchExcept(() -> fs.mkdirs(f, permission));
            }
            throw new IOException(e);
        }
    }

    @Override
    public FileStatus getFileStatus(Path f) throws IOException {
        try {
            return runSecured(() -> fs.getFileStatus(f));
        } catch (FileNotFoundException fnfe) {
            // Kept as FileNotFoundException so that callers who detect a missing path by catching
            // that type, such as Hadoop's FileSystem.exists, still read it as absent rather than
            // as an error.
            throw fnfe;
        } catch (Exception e) {
            if (e.toString()
                    .contains("org.apache.hadoop.security.AccessControlException: SIMPLE authentication is not enabled")) {
                return catchExcept(() -> fs.getFileStatus(f));
            }
            throw new IOException(e);
        }
    }

    @Override
    public FsStatus getStatus() throws IOException {
        try {
            // Calls the inherited implementation, which uses the client initialized in the
            // constructor rather than the wrapped fs.
            return runSecured(() -> super.getStatus());
        } catch (Exception e) {
            if (e.toString()
                    .contains("org.apache.hadoop.security.AccessControlException: SIMPLE authentication is not enabled")) {
                return catchExcept(() -> super.getStatus());
            }
            throw new IOException(e);
        }
    }

    /**
     * Closes this wrapper's own DistributedFileSystem state, then the wrapped file system.
     */
    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // Sits in finally so the wrapped file system is closed even when closing the inherited
            // state throws; an exception from fs.close then replaces the earlier one.
            fs.close();
        }
    }

    private <T> T catchExcept(Callable<T> securedCallable) throws IOException {
        try {
            LOG.info("catch AccessControlException! isSecurityEnabled: {}, isAuthMethodKerberos: {}. {}",
                    UserGroupInformation.isSecurityEnabled(), tableMetaStore.isAuthMethodKerberos(),
                    Thread.currentThread().getId());
            // Runs the retry as the table's UGI, so the call carries that user's credentials; doAs
            // hands the call's result back to the caller.
            return tableMetaStore.getUGI().doAs((PrivilegedExceptionAction<T>) () -> {
                // UserGroupInformation.setConfiguration changes static state, so the switch and the
                // call hold the lock that runSecured holds.
                synchronized ("lock-xxx") {
                    // Applied unconditionally, unlike in runSecured, so the retry sees the table's
                    // settings whatever the current global flag says.
                    UserGroupInformation.setConfiguration(tableMetaStore.getConfiguration());
                    LOG.info("setting! isSecurityEnabled: {}, isAuthMethodKerberos: {}. {}",
                            UserGroupInformation.isSecurityEnabled(), tableMetaStore.isAuthMethodKerberos(),
                            Thread.currentThread().getId());
                    return securedCallable.call();
                }
            });
        } catch (FileNotFoundException fnfe) {
            // Passed through as is, so a missing path is not hidden by the wrapping below.
            throw fnfe;
        } catch (Exception e) {
            // Other checked and runtime failures from the call, IOException among them, come back
            // wrapped in a new IOException.
            throw new IOException(e);
        }
    }

    /**
     * Both branches run the same call; the only difference is whether the global UGI configuration
     * is switched to the table's settings first.
     */
    private <T> T runSecured(final Callable<T> securedCallable) throws Exception {
        // Locks on a string literal; literals are interned, so this block and catchExcept share
        // one JVM-wide monitor across all wrapper instances. Only the call itself is held under
        // the lock: reads and writes on a stream returned by open or create happen after release.
        synchronized ("lock-xxx") {
            boolean isSecurityEnabled = UserGroupInformation.isSecurityEnabled();
            LOG.debug("before set! isSecurityEnabled: {}, isAuthMethodKerberos: {}, {}", isSecurityEnabled,
                    tableMetaStore.isAuthMethodKerberos(), Thread.currentThread().getId());
            // Switches to the table's configuration when the global security state is not the
            // table's: Kerberos wanted while it is off, or simple auth while another table left it on.
            if (isSecurityEnabled != tableMetaStore.isAuthMethodKerberos()) {
                // This is static global state and stays switched after the call returns, so each
                // call rechecks the flag. Example: security off (false) and a Kerberos table
                // (true) differ, so the table's configuration is applied here; both true takes the
                // direct branch.
                UserGroupInformation.setConfiguration(tableMetaStore.getConfiguration());
                LOG.debug("setting! isSecurityEnabled: {}, isAuthMethodKerberos: {}. {}",
                        UserGroupInformation.isSecurityEnabled(), tableMetaStore.isAuthMethodKerberos(),
                        Thread.currentThread().getId());
                // Exceptions from the call propagate unwrapped from here; the public methods
                // decide whether to retry or wrap them.
                return securedCallable.call();
            } else {
                LOG.debug("direct call! isSecurityEnabled: {}, isAuthMethodKerberos: {}. {}",
                        UserGroupInformation.isSecurityEnabled(), tableMetaStore.isAuthMethodKerberos(),
                        Thread.currentThread().getId());
                return securedCallable.call();
            }
        }
    }

}
