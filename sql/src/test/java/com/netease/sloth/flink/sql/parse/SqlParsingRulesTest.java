package com.netease.sloth.flink.sql.parse;

import static org.junit.Assert.*;

import com.netease.sloth.flink.sql.context.SlothContextSerde;
import com.netease.sloth.flink.sql.context.SlothExecutionContext;
import com.netease.sloth.flink.sql.parse.SqlCommandParser.SqlCommand;
import com.netease.sloth.flink.sql.parse.SqlCommandParser.SqlCommandCall;
import com.netease.sloth.flink.sql.shim.FlinkShim;
import com.netease.sloth.flink.sql.table.SlothTableEnvBuilder;

import java.util.*;
import org.junit.Test;

public class SqlParsingRulesTest {

    private static List<SqlCommandCall> parse(String sql) {
        return SqlCommandParser.parseStmts(sql);
    }

    @Test
    public void statementKindsAndOperands() {
        List<SqlCommandCall> calls = parse("set 'k'='v';\n SELECT 1;\nCREATE TABLE t (a INT) WITH ('x'='y');\n"
                + "INSERT INTO t SELECT 1;\nINSERT OVERWRITE t SELECT 1;\ncreate view v as select a from t;\n"
                + "CREATE CATALOG c WITH ('type'='x');\nCREATE FUNCTION f AS 'a.B';\nSET k = v;");
        List<SqlCommand> kinds = new ArrayList<>();
        calls.forEach(c -> kinds.add(c.command));
        assertEquals(Arrays.asList(SqlCommand.SET, SqlCommand.QUERY_SELECT, SqlCommand.CREATE_TABLE,
                SqlCommand.INSERT_INTO, SqlCommand.INSERT_OVERWRITE, SqlCommand.CREATE_VIEW,
                SqlCommand.CREATE_CATALOG, SqlCommand.CREATE_FUNCTION, SqlCommand.SET), kinds);
        assertArrayEquals(new String[]{"k", "v"}, calls.get(0).operands);
        assertArrayEquals(new String[]{"k", "v"}, calls.get(8).operands);
        assertArrayEquals(new String[]{"create view v as select a from t", "v", "select a from t"},
                calls.get(5).operands);
        assertEquals("INSERT INTO t SELECT 1", calls.get(3).operands[0]);
    }

    @Test
    public void commentsAndQuotes() {
        List<SqlCommandCall> calls = parse("-- set 'a'='b';\nset 'k'='v;--x'; -- trailing\n"
                + "select 'a;b' -- c;\n from t;");
        assertEquals(2, calls.size());
        assertArrayEquals(new String[]{"k", "v;--x"}, calls.get(0).operands);
        assertEquals("select 'a;b' \n from t", calls.get(1).operands[0]);
        try {
            parse("select 1; DROP TABLE t;");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("DROP TABLE t"));
        }
    }

    @Test
    public void catalogsOfScript() {
        SlothSqlParser p = new SlothSqlParser();
        assertEquals(new TreeSet<>(Arrays.asList("c1", "c2", "c3")), p.parseCatalogs(
                "insert into c1.d.t select * from `c2`.d.t join c3.d.u on t.a = u.a;"));
        assertEquals(new TreeSet<>(Arrays.asList("a", "d")), p.parseCatalogs("select * from a.b.c, d.e.f;"));
        assertEquals(Collections.singleton("y"), p.parseCatalogs("create catalog x with ('type'='t');\n"
                + "insert into x.d.t select * from y.d.t;"));
        assertTrue(p.parseCatalogs("insert into d.t select * from d.u join v on 1=1;").isEmpty());
    }

    @Test
    public void streamModeAndDdl() {
        assertTrue(ctx("insert into a select 1;").isStreamMode());
        assertFalse(ctx("set 'stream_mode'='false';\ninsert into a select 1;").isStreamMode());
        assertTrue(ctx("-- set 'stream_mode'='false';\ninsert into a select 1;").isStreamMode());
        assertTrue(ctx("create table t (a int) with ('x'='y');").hasDDLInSqlText());
        assertFalse(ctx("insert into a select 1;").hasDDLInSqlText());
    }

    @Test
    public void contextSerdeRoundTrip() {
        SlothExecutionContext c = ctx("set 'k'='v';\nselect 1;");
        SlothExecutionContext back = (SlothExecutionContext) SlothContextSerde.getDeserializedString(
                SlothContextSerde.getSerializedString(c));
        assertEquals(c.getSqlText(), back.getSqlText());
        assertEquals(Collections.singletonMap("u", "1"), back.getUserConf());
        assertTrue(back.getTableEnvBuilder() instanceof SlothTableEnvBuilder);
    }

    private static SlothExecutionContext ctx(String sql) {
        return new SlothExecutionContext("job", sql, null, Collections.singletonMap("u", "1"),
                FlinkShim.getTableEnvBuilder());
    }
}
