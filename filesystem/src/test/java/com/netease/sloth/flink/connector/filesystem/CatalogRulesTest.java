/*
 * Unit checks on catalog helpers that run without a server. They cover type choice and schema
 * building in SlothCatalog, type-name mapping in ColumnUtil, the failure messages of
 * HdfsCatalogTransformer and CatalogTransformerService, FullPath splitting, and prefix-based
 * config extraction. Failures are matched by text anywhere in the exception's cause chain.
 */
package com.netease.sloth.flink.connector.filesystem;

import static org.junit.Assert.*;

import com.netease.sloth.common.metahub.MetahubHandler;
import com.netease.sloth.common.metahub.MetahubTableDTO;
import com.netease.sloth.flink.connector.filesystem.transformer.HdfsCatalogTransformer;
import com.netease.sloth.flink.sql.catalog.FullPath;
import com.netease.sloth.flink.sql.catalog.SlothCatalog;
import com.netease.sloth.flink.sql.context.SlothExecutionContext;
import com.netease.sloth.flink.sql.transformer.CatalogTransformer;
import com.netease.sloth.flink.sql.transformer.CatalogTransformerService;
import com.netease.sloth.flink.sql.transformer.ColumnUtil;
import com.netease.sloth.flink.sql.util.CatalogBridgeUtil;

import java.util.*;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.junit.Test;

public class CatalogRulesTest {

    private static Map<String, String> map(String... kvs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kvs.length; i += 2) {
            map.put(kvs[i], kvs[i + 1]);
        }
        return map;
    }

    private static MetahubTableDTO.MetahubFileds field(String name, String type, boolean pk) {
        MetahubTableDTO.MetahubFileds f = new MetahubTableDTO.MetahubFileds();
        f.setName(name);
        f.setType(type);
        f.setPrimaryKey(pk);
        return f;
    }

    /**
     * Joins the messages of the whole cause chain, so the check passes when the text sits in a
     * wrapped cause, such as the RuntimeException that transform puts around the transformer's
     * checked exception. fail throws AssertionError, which is not a RuntimeException, so a call
     * that does not throw is still reported.
     */
    private static void assertFails(String messagePart, Runnable r) {
        try {
            r.run();
            fail("expected failure: " + messagePart);
        } catch (RuntimeException e) {
            String all = "";
            for (Throwable t = e; t != null; t = t.getCause()) {
                all += t.getMessage() + "\n";
            }
            assertTrue(all, all.contains(messagePart));
        }
    }

    @Test
    public void testSlothCatalogTypesAndSchema() {
        SlothCatalog catalog = new SlothCatalog("cat", "db", new Configuration(),
                new MetahubHandler("http://127.0.0.1:1", null, null, null),
                new SlothExecutionContext("j", "", null, null));
        // Complex types keep the declared text exactly as written, including case.
        assertEquals("ROW<a INT>", catalog.chooseTypeValue("ROW<a INT>", "row"));
        assertEquals("array<row<a int>>", catalog.chooseTypeValue("array<row<a int>>", "array"));
        // Timestamp precision: 12 falls back to 3, 6 is kept, and an unparsable precision also
        // gives timestamp(3). A null declared type yields the plain type name.
        assertEquals("timestamp(3)", catalog.chooseTypeValue("timestamp(12)", "timestamp"));
        assertEquals("timestamp(6)", catalog.chooseTypeValue("timestamp(6)", "timestamp"));
        assertEquals("timestamp(3)", catalog.chooseTypeValue("timestamp(x)", "timestamp"));
        assertEquals("bigint", catalog.chooseTypeValue(null, "bigint"));

        MetahubTableDTO dto = new MetahubTableDTO();
        dto.setFields(Arrays.asList(field("id", "bigint", true), field("name", "string", false)));
        TableSchema schema = catalog.buildTableSchema(dto);
        // The primary-key field becomes NOT NULL, matching the one-column key checked below. A DTO
        // without fields gives null, not an empty schema.
        assertEquals(DataTypes.BIGINT().notNull(), schema.getFieldDataType("id").get());
        assertEquals(DataTypes.STRING(), schema.getFieldDataType("name").get());
        assertEquals(Collections.singletonList("id"), schema.getPrimaryKey().get().getColumns());
        assertNull(catalog.buildTableSchema(new MetahubTableDTO()));
    }

    @Test
    public void testColumnTypes() {
        // A bare timestamp maps to precision 3 and varbinary to the maximum length. For text and
        // number, the field's own type (keyword, long) decides the result.
        assertEquals(DataTypes.TIMESTAMP(3), ColumnUtil.getDataType("timestamp", null));
        assertEquals(DataTypes.VARBINARY(Integer.MAX_VALUE), ColumnUtil.getDataType("varbinary", null));
        assertEquals(DataTypes.STRING(), ColumnUtil.getDataType("text", field("k", "keyword", false)));
        assertEquals(DataTypes.BIGINT(), ColumnUtil.getDataType("number", field("l", "long", false)));
        assertEquals(DataTypes.STRING(), ColumnUtil.getDataType("CLOB", null));
        // Element types inside array<...> are mapped too. An unknown name such as geometry fails
        // with a message.
        assertEquals(DataTypes.ARRAY(DataTypes.BYTES()), ColumnUtil.getDataType("array<binary>", null));
        assertFails("do not support type", () -> ColumnUtil.getDataType("geometry", null));
    }

    @Test
    public void testTransformerRules() {
        TableSchema schema = TableSchema.builder().field("id", DataTypes.BIGINT()).build();
        HdfsCatalogTransformer transformer = new HdfsCatalogTransformer();
        Configuration pk = new Configuration();
        // Options are keyed by the table name t taken from c.d.t. A primary key that names a
        // missing column fails, and so does a computed expression with no type.
        pk.setString("t.primary.keys", "nope");
        assertFails("primary key field name: nope", () -> transform(transformer, schema, pk));
        Configuration computed = new Configuration();
        computed.setString("t.computed.field.expression.c", "id + 1");
        assertFails("type of the computed column", () -> transform(transformer, schema, computed));
        // No transformer is found for the kafka connector, so the lookup reports no match.
        assertFails("no match transformer",
                () -> CatalogTransformerService.find(CatalogTransformer.class, map("connector", "kafka")));
    }

    private static void transform(HdfsCatalogTransformer t, TableSchema schema, Configuration conf) {
        try {
            t.transformToCatalogTable("c.d.t", map("connector", "filesystem", "path", "/p"), schema, conf);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void testFullPath() {
        FullPath full = new FullPath("c.d.t");
        assertEquals(Arrays.asList("c", "d", "t"), Arrays.asList(full.getCatalog(), full.getDB(), full.getTable()));
        FullPath dt = new FullPath("d.t");
        // Missing leading parts come back null when fewer than three names are given. getFullPath
        // leaves out a null catalog.
        assertEquals(Arrays.asList(null, "d", "t"), Arrays.asList(dt.getCatalog(), dt.getDB(), dt.getTable()));
        FullPath t = new FullPath("t");
        assertEquals(Arrays.asList(null, null, "t"), Arrays.asList(t.getCatalog(), t.getDB(), t.getTable()));
        assertEquals("d.t", new FullPath(null, "d", "t").getFullPath());
        // The three-argument form rejects a null table or db with these messages. A null catalog
        // is allowed, as the line above shows.
        assertFails("table can not be null", () -> new FullPath("c", "d", null));
        assertFails("db can not be null", () -> new FullPath("c", null, "t"));
    }

    @Test
    public void testConfigExtraction() {
        // The prefix must be followed by a dot: t10.x is not t1's key, and the bare key t1 has no
        // suffix, so it is dropped.
        assertEquals(map("x", "1"), CatalogBridgeUtil.extractConfig(map("t1.x", "1", "t10.x", "2", "t1", "3"), "t1"));
        // The connections. and properties. prefixes are stripped. c has neither prefix, so it is
        // left out, giving two properties.
        Properties props = CatalogBridgeUtil.toConnectProperties(
                map("connections.a", "1", "properties.b", "2", "c", "3"));
        assertEquals(2, props.size());
        assertEquals("1", props.getProperty("a"));
        assertEquals("2", props.getProperty("b"));
    }
}
