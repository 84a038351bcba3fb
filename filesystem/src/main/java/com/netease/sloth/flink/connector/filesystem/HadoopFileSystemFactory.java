package com.netease.sloth.flink.connector.filesystem;

import com.netease.sloth.flink.connector.filesystem.table.meta.TableMetaStore;

import java.io.IOException;
import java.net.URI;

import org.apache.flink.core.fs.FileSystem;
import org.apache.flink.runtime.fs.hdfs.HadoopFileSystem;
import org.apache.flink.table.filesystem.FileSystemFactory;

/**
 * @description: <p></p>
 * hadoop file system factory
 */
public class HadoopFileSystemFactory implements FileSystemFactory {

    private static final long serialVersionUID = 1L;

    private TableMetaStore tableMetaStore;

    public HadoopFileSystemFactory(TableMetaStore tableMetaStore) {
        this.tableMetaStore = tableMetaStore;
    }

    @Override
    public FileSystem create(URI uri) {
        // inject fs config
        return tableMetaStore.doAs(() -> {
            // newInstance bypasses Hadoop's FileSystem cache, so each table gets its own client
            // instead of sharing one built with another table's configuration; the wrapper closes it.
            org.apache.hadoop.fs.FileSystem fs = org.apache.hadoop.fs.FileSystem.newInstance(uri, tableMetaStore.getConfiguration());
            FileSystemWrapper fsWrapper;
            try {
                fsWrapper = new FileSystemWrapper(fs, tableMetaStore);
            } catch (IOException | RuntimeException e) {
                fs.close();
                throw e;
            }
            return new HadoopFileSystem(fsWrapper);
        });
    }
}
