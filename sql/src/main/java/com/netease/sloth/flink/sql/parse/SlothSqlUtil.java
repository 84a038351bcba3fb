/*
 * Splits a SQL script into statements with SqlCommandParser and sorts them into two lists. SET
 * statements are rebuilt as quoted set strings, and other statements are kept as raw text. CREATE
 * TABLE and CREATE FUNCTION are instead parsed with the supplied parser into SqlNodes, with column
 * comments cleared when the running Flink exposes setComment. toSql turns a node back into text.
 */
package com.netease.sloth.flink.sql.parse;

import com.netease.sloth.flink.sql.api.table.SqlDdlAndOthers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.dialect.AnsiSqlDialect;
import org.apache.flink.sql.parser.ddl.SqlCreateTable;
import org.apache.flink.sql.parser.ddl.SqlTableColumn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlothSqlUtil {

  private static final Logger
    LOG = LoggerFactory.getLogger(SlothSqlUtil.class);


  public static final String JOB_NAME = "job.name";


  public static final String SQL_DELIMITER = ";";


  /**
   * parse sql text into dmls and sqlNodes
   * @param parser flink planner or blink planner parser
   */
  public static SqlDdlAndOthers parseSqlContext(String sqlText, Function<String, SqlNode> parser){
    List<String> dmls = new ArrayList<>();
    List<SqlNode> sqlNodes = new ArrayList<>();
    List<SqlCommandParser.SqlCommandCall> calls = SqlCommandParser.parseStmts(sqlText);
    for (SqlCommandParser.SqlCommandCall call : calls) {
      switch (call.command) {
        case SET:
          // Rebuilt without a trailing semicolon: key a.b and value 1 give set 'a.b'='1'.
          dmls.add("set '" + call.operands[0] + "'='" + call.operands[1] + "'");
          break;
        case CREATE_TABLE:
        case CREATE_FUNCTION:
          String sql = call.operands[0];
          SqlNode sqlNode = parser.apply(sql);
          if (call.command.equals(SqlCommandParser.SqlCommand.CREATE_TABLE)) {
            // Assumes the parser returns a SqlCreateTable for every CREATE_TABLE statement; any
            // other node type throws ClassCastException.
            SqlCreateTable sqlCreateTable = (SqlCreateTable) sqlNode;
            SqlNodeList nodeList = sqlCreateTable.getColumnList();
            for (SqlNode item : nodeList.getList()) {
              try {
                if (item instanceof SqlTableColumn) {
                  SqlTableColumn stcItem = (SqlTableColumn) item;
                  // Clears each column's comment by calling setComment with a single null argument
                  // through reflection.
                  stcItem.getClass().getMethod("setComment", SqlCharStringLiteral.class).invoke(stcItem, new Object[] { null });
                }
              }
              catch(Exception ignored) {
                // setComment may not exist in this flink version
              }
            }
          }
          sqlNodes.add(sqlNode);
          break;
        default:
          // Any other command is kept as its raw statement text.
          dmls.add(call.operands[0]);
      }
    }
    return new SqlDdlAndOthers(dmls, sqlNodes);
  }


  public static String toSql(SqlNode sqlNode){
    String sql = sqlNode.toSqlString(AnsiSqlDialect.DEFAULT).getSql();
    // Only text from the first occurrence of WITH onward has backticks turned into single quotes,
    // so the part before it keeps backtick quoting. Without WITH, the rendered SQL is returned
    // unchanged. indexOf is case-sensitive and finds the first WITH anywhere in the text.
    int index = sql.indexOf("WITH");
    String newSql = sql.replaceAll("`", "'");
    return (index == -1) ? sql : (sql.substring(0, index) + newSql.substring(index));
  }
}
