/*
 * Checks small rules of the filesystem connector. It covers how HtTableMetaStoreFactory names
 * stored site files and finds the Hive conf dir, and how HdfsCatalogTransformer renames parquet
 * and filters options. It also checks that the observer rewrites a catalog table's format, that
 * the parquet-easy factory can be discovered, how partition values are read from paths, and how
 * OOptional behaves.
 */
package com.netease.sloth.flink.connector.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netease.sloth.flink.connector.filesystem.catalog.HdfsCatalogObserver;
import com.netease.sloth.flink.connector.filesystem.formats.ParquetEasyFileFormatFactory;
import com.netease.sloth.flink.connector.filesystem.table.meta.HtTableMetaStoreFactory;
import com.netease.sloth.flink.connector.filesystem.table.meta.OOptional;
import com.netease.sloth.flink.connector.filesystem.table.util.SlothPartitionPathUtils;
import com.netease.sloth.flink.connector.filesystem.transformer.HdfsCatalogTransformer;
import com.netease.sloth.kernel.common.util.CommonUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.flink.core.fs.Path;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.catalog.CatalogTableImpl;
import org.apache.flink.table.factories.BulkWriterFormatFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.junit.Test;

public class FileSystemRulesTest {

    private static Map<String, String> map(String... kvs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kvs.length; i += 2) {
            map.put(kvs[i], kvs[i + 1]);
        }
        return map;
    }

    @Test
    public void testHtTableMetaStoreFactory() {
        HtTableMetaStoreFactory factory = new HtTableMetaStoreFactory();
        String md5 = CommonUtil.getMD5("hdfs-site.xml");
        // By default the name is /zz_sloth/ plus the MD5 of the default file name. A configured
        // path keeps its directory, but its file name becomes the MD5 of hdfs-site.xml.
        // is.file.name.encrypt=false keeps the plain name.
        assertEquals("/zz_sloth/" + md5, factory.getFileName(map(), "hdfs-site", "hdfs-site.xml"));
        assertEquals("conf/" + md5, factory.getFileName(map("hdfs-site", "conf/hdfs-site.xml"), "hdfs-site"));
        assertEquals("/zz_sloth/hdfs-site.xml",
                factory.getFileName(map("is.file.name.encrypt", "false"), "hdfs-site", "hdfs-site.xml"));
        // The Hive conf dir is the parent directory of a configured hive-site.xml path.
        assertEquals("/etc/hive", factory.getHiveConfDir(map("hive-conf-dir", "/etc/hive/hive-site.xml")));
    }

    @Test
    public void testTransformer() {
        HdfsCatalogTransformer transformer = new HdfsCatalogTransformer();
        Map<String, String> descriptor = transformer.toDescriptor(
                map("format", "parquet", "path", "/t", "partition.default-name", "none", "part.size", "10"));
        assertEquals("parquet-easy", descriptor.get("format"));
        assertEquals("/t", descriptor.get("path"));
        assertEquals("none", descriptor.get("partition.default-name"));
        assertEquals("10", descriptor.get("part.size"));
        assertEquals("json", transformer.toDescriptor(map("format", "json")).get("format"));
        // Here filtering drops the connections. key, connector.type and the null value, leaving
        // only path.
        assertEquals(map("path", "/t"), transformer.filterProperties(
                map("path", "/t", "connections.a", "b", "connector.type", "filesystem", "c", null), map()));
    }

    @Test
    public void testObserverAndParquetEasy() {
        TableSchema schema = TableSchema.builder().field("a", DataTypes.INT()).build();
        CatalogTableImpl table = new CatalogTableImpl(schema, map("format", "parquet"), "");
        // The same table instance is read back afterwards, so the observer's change shows in that
        // table's option map.
        new HdfsCatalogObserver().formatParquet(table);
        assertEquals("parquet-easy", table.getOptions().get("format"));
        // Discovery finds the subclass by its identifier through Flink's service-loaded factories,
        // so the factory has to be registered as a Factory service.
        assertTrue(FactoryUtil.discoverFactory(getClass().getClassLoader(), BulkWriterFormatFactory.class,
                "parquet-easy") instanceof ParquetEasyFileFormatFactory);
    }

    @Test
    public void testPartitionValues() {
        // Values come from key=value directory segments, in path order. The file name and segments
        // without = add nothing.
        assertEquals(Arrays.asList("2024-01-01", "05"), SlothPartitionPathUtils.extractPartitionValues(
                new Path("hdfs://nn/t/dt=2024-01-01/hr=05/part-0")));
        assertEquals(Collections.emptyList(), SlothPartitionPathUtils.extractPartitionValues(new Path("/t/part-0")));
    }

    @Test
    public void testOOptional() throws Exception {
        assertEquals("a", OOptional.of("a").get());
        try {
            OOptional.empty().get();
            fail();
        } catch (NoSuchElementException expected) {
        }
        AtomicReference<Object> seen = new AtomicReference<>();
        OOptional.of("a").ifPresentOrElse(seen::set, () -> {
            throw new AssertionError();
        });
        assertEquals("a", seen.get());
        // The else branch runs only when the optional is empty, and it replaces the earlier value
        // with empty.
        OOptional.empty().ifPresentOrElse(v -> fail(), () -> seen.getAndSet("empty"));
        assertEquals("empty", seen.get());
        // Only the supplier for the matching case is called, so passing null for the other one is
        // accepted here.
        assertEquals("v", OOptional.of("a").ifPresentOrElseWithReturn(() -> "v", null));
        assertEquals("e", OOptional.empty().ifPresentOrElseWithReturn(null, () -> "e"));
    }
}
