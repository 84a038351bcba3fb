package com.netease.sloth.flink.sql.context;

import static org.junit.Assert.*;

import com.netease.sloth.common.metahub.MetahubConsanguinity;
import com.netease.sloth.flink.sql.api.table.TablePair;
import com.netease.sloth.flink.sql.util.ConsanguinityUtil;

import java.util.*;
import java.util.stream.Collectors;
import org.apache.flink.table.catalog.ObjectIdentifier;
import org.junit.Test;

public class LineageRulesTest {

    @Test
    public void sinksAreNotSources() {
        SlothExecutionContext ctx = context();
        assertEquals(Collections.singletonList("lr_in"), names(ctx.getSourceTables()));
        assertEquals(Collections.singletonList("lr_out"), names(ctx.getSinkTables()));
    }

    @Test
    public void lineageHoldsTheContextsTables() {
        // one shared instance that accumulates: look only at this test's tables
        MetahubConsanguinity lineage = ConsanguinityUtil.generateFromSlothExecutionContext(context());
        assertEquals(Integer.valueOf(42), lineage.getId());
        assertTrue(lineage.isHasDDLInSqlText());
        List<MetahubConsanguinity.Entry> in = entries(lineage.getSources(), "lr_in");
        assertEquals(1, in.size());
        assertEquals("cat/db/tp/true", describe(in.get(0)));
        List<MetahubConsanguinity.Entry> out = entries(lineage.getSinks(), "lr_out");
        assertEquals(1, out.size());
        assertEquals("cat/db//false", describe(out.get(0)));
        assertTrue(entries(lineage.getSources(), "lr_out").isEmpty());
        assertTrue(entries(lineage.getSinks(), "lr_in").isEmpty());
    }

    private static SlothExecutionContext context() {
        SlothExecutionContext ctx = new SlothExecutionContext(42, "job",
                "CREATE TABLE x (a INT) WITH ('connector'='datagen')", null, null, null);
        ctx.addTable(pair("lr_in", "tp", true));
        ctx.addTable(pair("lr_out", null, false));
        ctx.addTable(pair("lr_in", "other", false));
        ctx.addSinkTable("lr_out");
        return ctx;
    }

    private static TablePair pair(String name, String topic, boolean ddl) {
        Map<String, String> properties = new HashMap<>();
        if (topic != null) {
            properties.put("connector.topic", topic);
        }
        return new TablePair(name, null, properties, ObjectIdentifier.of("cat", "db", name), null, ddl);
    }

    private static List<String> names(List<TablePair> pairs) {
        return pairs.stream().map(TablePair::getTableName).collect(Collectors.toList());
    }

    private static List<MetahubConsanguinity.Entry> entries(List<MetahubConsanguinity.Entry> all, String table) {
        return all.stream().filter(e -> table.equals(e.getTable())).collect(Collectors.toList());
    }

    private static String describe(MetahubConsanguinity.Entry e) {
        return e.getCatalog() + "/" + e.getDb() + "/" + e.getTopic() + "/" + e.isDdl();
    }
}
