package com.netease.sloth.flink.sql.notebook;

import static org.junit.Assert.*;

import com.netease.sloth.notebook.Block;
import com.netease.sloth.notebook.Blocks;

import java.util.*;
import org.junit.Test;

public class BlockInterpreterTest {

    @Test
    public void sourceBlockGivesSetsAndSelectOnlyWhenAlone() {
        assertEquals("set 't.k'='v';\nselect * from c.d.t;", sql(null, source()));
        assertEquals("set 't.k'='v';\nselect 1;", sql(null, source(), block("q", "sql", "select 1;")));
    }

    @Test
    public void keyStopsTheBlocks() {
        assertEquals("a;b;", sql(null, block("a", "sql", "a;"), block("b", "sql", "b;")));
        assertEquals("a;", sql("a", block("a", "sql", "a;"), block("b", "sql", "b;")));
        try {
            sql("no_such_block", block("a", "sql", "a;"));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no_such_block"));
        }
        try {
            sql(null, block("a", "chart", "a;"));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("chart"));
        }
    }

    private static String sql(String key, Block... blocks) {
        return BlockInterpreter.interpreter(new Blocks(Arrays.asList(blocks), key));
    }

    private static Block source() {
        Block block = block("s", "source", null);
        Map<String, String> conf = new HashMap<>();
        conf.put("sloth_catalog", "c");
        conf.put("sloth_db", "d");
        conf.put("sloth_table", "t");
        conf.put("k", "v");
        block.setConf(conf);
        return block;
    }

    private static Block block(String key, String type, String sql) {
        Block block = new Block();
        block.setKey(key);
        block.setCellType(type);
        block.setFullSql(sql);
        return block;
    }
}
