/*
 * Tests connector file system pieces against a one-datanode MiniDFSCluster whose /data directory
 * is owned by alice, using mocks where exact call counts matter. They cover the Flink file system
 * that HadoopFileSystemFactory makes for a simple-auth store, and FileSystemWrapper's single retry
 * and close. They also cover a simple store created while Kerberos settings are left in
 * UserGroupInformation, and JSON rows written through the row-wise bucket writer with
 * SlothRecoverableWriter.
 */
package com.netease.sloth.flink.connector.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.netease.sloth.flink.connector.filesystem.hdfs.SlothRecoverableWriter;
import com.netease.sloth.flink.connector.filesystem.table.encoder.JsonRowEncoder;
import com.netease.sloth.flink.connector.filesystem.table.meta.TableMetaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.core.fs.FSDataInputStream;
import org.apache.flink.core.fs.FSDataOutputStream;
import org.apache.flink.core.fs.FileSystem;
import org.apache.flink.core.fs.Path;
import org.apache.flink.formats.json.JsonRowSerializationSchema;
import org.apache.flink.streaming.api.functions.sink.filesystem.InProgressFileWriter;
import org.apache.flink.types.Row;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HdfsTest {

    private static MiniDFSCluster cluster;
    private static URI uri;
    private static File dir;

    @BeforeClass
    public static void startCluster() throws IOException {
        Configuration conf = new Configuration();
        // The cluster keeps its data under a fresh temp directory, which stopCluster deletes after
        // shutdown.
        dir = Files.createTempDirectory("minidfs").toFile();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, dir.getAbsolutePath());
        cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        uri = cluster.getURI();
        org.apache.hadoop.fs.Path data = new org.apache.hadoop.fs.Path("/data");
        cluster.getFileSystem().mkdirs(data);
        // Making alice the owner of /data lets the simple user alice write below it, and lets the
        // owner check later show the write ran as alice.
        cluster.getFileSystem().setOwner(data, "alice", null);
    }

    @AfterClass
    public static void stopCluster() throws IOException {
        cluster.shutdown();
        FileUtils.deleteDirectory(dir);
    }

    @Test
    public void testFileSystemFactory() throws IOException {
        TableMetaStore store = TableMetaStore.builder().withSimpleAuth("alice").build();
        FileSystem fs = new HadoopFileSystemFactory(store).create(uri);
        Path file = new Path(uri.toString() + "/data/fs/a.txt");
        Path renamed = new Path(uri.toString() + "/data/fs/b.txt");
        try (FSDataOutputStream out = fs.create(file, FileSystem.WriteMode.NO_OVERWRITE)) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(1, fs.listStatus(file.getParent()).length);
        assertTrue(fs.rename(file, renamed));
        try (FSDataInputStream in = fs.open(renamed)) {
            assertEquals("hello", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        // The owner is read through the cluster's own file system, so it shows which user the
        // factory's file system acted as.
        assertEquals("alice", cluster.getFileSystem()
                .getFileStatus(new org.apache.hadoop.fs.Path("/data/fs/b.txt")).getOwner());
        assertTrue(fs.delete(renamed, false));
        assertFalse(fs.exists(renamed));
    }

    @Test
    public void testWrapperRetriesOnceAndClosesWrappedFs() throws IOException {
        org.apache.hadoop.fs.FileSystem inner = mock(org.apache.hadoop.fs.FileSystem.class);
        when(inner.getUri()).thenReturn(uri);
        org.apache.hadoop.fs.Path path = new org.apache.hadoop.fs.Path("/data/none");
        // This message makes the wrapper retry. open throws it on both calls and fails after two
        // attempts. getFileStatus throws it once and then FileNotFoundException, which exists
        // turns into false.
        AccessControlException simple = new AccessControlException("SIMPLE authentication is not enabled.");
        when(inner.open(path, 4096)).thenThrow(simple);
        when(inner.getFileStatus(path)).thenThrow(simple).thenThrow(new FileNotFoundException("none"));
        FileSystemWrapper wrapper = new FileSystemWrapper(inner, TableMetaStore.builder().withSimpleAuth("alice").build());
        try {
            wrapper.open(path, 4096);
            fail();
        } catch (IOException e) {
            verify(inner, times(2)).open(path, 4096);
        }
        assertFalse(wrapper.exists(path));
        // Closing the wrapper must close the wrapped Hadoop file system exactly once.
        wrapper.close();
        verify(inner).close();
    }

    @Test
    public void testSimpleTableAfterKerberosTable() throws IOException {
        Configuration kerberos = new Configuration();
        kerberos.set("hadoop.security.authentication", "kerberos");
        // Setting the realm and KDC properties lets Java's Kerberos configuration load without a
        // krb5.conf file.
        System.setProperty("java.security.krb5.realm", "EXAMPLE.COM");
        System.setProperty("java.security.krb5.kdc", "localhost");
        // the global state a Kerberos table's file system leaves behind
        UserGroupInformation.setConfiguration(kerberos);
        try {
            // A simple store must still reach this cluster, which runs without Kerberos, even
            // though the JVM-wide UGI configuration says kerberos.
            FileSystem fs = new HadoopFileSystemFactory(TableMetaStore.builder().withSimpleAuth("alice").build()).create(uri);
            assertTrue(fs.exists(new Path(uri.toString() + "/data")));
        } finally {
            // The reset keeps this Kerberos setting from leaking into later tests.
            UserGroupInformation.setConfiguration(new Configuration());
        }
    }

    @Test
    public void testBucketWriter() throws Exception {
        // newInstance gives an uncached Hadoop FileSystem, so closing it through the bucket writer
        // leaves the cluster's shared instance open for other tests.
        org.apache.hadoop.fs.FileSystem hadoopFs = org.apache.hadoop.fs.FileSystem.newInstance(uri, new Configuration());
        JsonRowSerializationSchema schema = JsonRowSerializationSchema.builder()
                .withTypeInfo(Types.ROW_NAMED(new String[]{"id", "name"}, Types.INT, Types.STRING)).build();
        RowWiseBucketWriterWrapper<Row, String> bucketWriter =
                new RowWiseBucketWriterWrapper<>(new SlothRecoverableWriter(hadoopFs), new JsonRowEncoder(schema));
        Path part = new Path(uri.toString() + "/data/bucket/part-0");
        // Opens an in-progress file for bucket id "bucket" at part, with 0 as the creation time.
        InProgressFileWriter<Row, String> writer = bucketWriter.openNewInProgressFile("bucket", part, 0L);
        writer.write(Row.of(1, "a"), 1L);
        writer.write(Row.of(2, "b"), 2L);
        // closeForCommit gives the pending-file state, and commit moves the data to its final
        // path, so part can be read only after this line.
        bucketWriter.recoverPendingFile(writer.closeForCommit()).commit();
        try (InputStream in = hadoopFs.open(new org.apache.hadoop.fs.Path(part.toUri()))) {
            // Each row is written as one JSON object followed by a newline, giving two lines in
            // write order.
            assertArrayEquals(new String[]{"{\"id\":1,\"name\":\"a\"}", "{\"id\":2,\"name\":\"b\"}"},
                    IOUtils.toString(in, StandardCharsets.UTF_8).split("\n"));
        }
        // Closing the bucket writer closes hadoopFs, so the next call fails with Hadoop's
        // "Filesystem closed" error.
        bucketWriter.close();
        try {
            hadoopFs.exists(new org.apache.hadoop.fs.Path(part.toUri()));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("Filesystem closed"));
        }
    }
}
