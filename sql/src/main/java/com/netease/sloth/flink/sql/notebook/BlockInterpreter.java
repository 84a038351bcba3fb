/*
 * Renders notebook blocks into a single SQL script. interpreter walks the blocks in order and
 * appends each one's text, stopping after the block whose key matches the requested key. SQL
 * blocks contribute their full SQL. Source blocks contribute a set statement for each extra conf
 * entry, plus a select over the table only when the notebook is a single source block. Sink blocks
 * yield null.
 */
package com.netease.sloth.flink.sql.notebook;

import com.netease.sloth.flink.sql.catalog.FullPath;
import com.netease.sloth.notebook.Block;
import com.netease.sloth.notebook.Blocks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BlockInterpreter 解析每个block 成相应的sql
 * source :
 *  set .... ;
 *  select * from tablefullpath;
 * sink : not supported yet
 * sql : return sqlText
 *
 */
public class BlockInterpreter {

  public static final String TABLE_FULL_PATH = "tableFullPath";


  public static final String SOURCE_CATALOG = "sloth_catalog";


  public static final String SOURCE_DB = "sloth_db";


  public static final String SOURCE_TABLE = "sloth_table";


  /**
   * Returns null for a null or empty list. If key is null, no block matches, so every block is
   * rendered and nothing is thrown.
   */
  public static String interpreter(Blocks blocks){
    List<Block> blockList = blocks.getBlockList();
    String key = blocks.getKey();
    if (blockList == null || blockList.isEmpty()) {
      return null;
    }
    boolean needAddSelect = false;
    // The select is added only in the one-block case; with blocks a, source b and c, b adds set
    // lines only.
    if (blockList.size() == 1 && blockList.get(0).isSource()) {
      needAddSelect = true;
    }
    boolean hasKey = false;

    StringBuilder stringBuilder = new StringBuilder();
    for (Block block : blockList) {
      stringBuilder.append(interpreterBlock(block, needAddSelect));
      // Stops right after the matching block: for keys a, b, c and requested key b, only a and b
      // are rendered.
      if (block.getKey().equals(key)) {
        hasKey = true;
        break;
      }
    }
    if (!hasKey && key != null) {
      throw new IllegalArgumentException(String.format("block key %s not exists", key));
    }
    return stringBuilder.toString();
  }


  public static String interpreterBlock(Block block, boolean needAddSelect){
    if (block.isSink()) {
      //TODO temp , not support insert into tables
      return interpreterSinkBlock(block);
    } else if (block.isSQL()) {
      return interpreterSqlBlock(block);
    } else if (block.isSource()) {
      return interpreterSourceBlock(block, needAddSelect);
    } else{
      throw new IllegalArgumentException(String.format("block type %s unSupport",
                                                       block.getCellType()));
    }
  }


  //  source :
  //  set .... ;
  //  select * from tablefullpath;
  public static String interpreterSourceBlock(Block block, boolean needAddSelect) {
    // remove mutates the block's own conf, so the three location keys never appear as set lines. A
    // second call on the same block finds them gone and builds FullPath from nulls.
    Map<String, String> conf = block.getConf();
    String catalog = conf.remove(SOURCE_CATALOG);
    String db = conf.remove(SOURCE_DB);
    String table = conf.remove(SOURCE_TABLE);
    FullPath fullPath = new FullPath(catalog, db, table);
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> entry : conf.entrySet()) {
      // With table t and entry key=value, this emits set 't.key'='value'; followed by a newline.
      sb.append(String.format("set '%s.%s'='%s';", fullPath.getTable(), entry.getKey(),
                              entry.getValue()))
        .append("\n");
    }
    if (needAddSelect) {
      //select * from tableFullPath;
      sb.append("select * from " + fullPath.getFullPath() + ";");
    }

    return sb.toString();
  }

  // sink blocks are not supported yet
  public static String interpreterSinkBlock(Block block) {
    return null;
  }

  /**
   * returns the block's full sql
   */
  public static String interpreterSqlBlock(Block block) {
    return block.getFullSql();
  }

  // 找到这个source中表
  public static String tableInSourceBlock(Blocks blocks, String tableName) {
    // Matches table names case-insensitively and returns the first matching source block's key, or
    // null. It reads conf with get, so it finds nothing once interpreterSourceBlock has removed
    // the table entry.
    for (Block block : blocks.getBlockList()) {
      if (block.isSource()) {
        String
          table =
          block.getConf().get(SOURCE_TABLE);
        if (tableName.equalsIgnoreCase(table)) {
          return block.getKey();
        }
      }
    }

    return null;
  }

  /**
   * Prints set 'table.key'='value'; and then the select over the FullPath built from a, b and
   * table.
   */
  public static void main(String[] args) {
    Block block = new Block();
    Map<String,String> map = new HashMap<>();
    map.put(SOURCE_CATALOG, "a");
    map.put(SOURCE_DB, "b");
    map.put(SOURCE_TABLE, "table");
    map.put("key", "value");
    block.setConf(map);
    System.out.println(interpreterSourceBlock(block, true));
  }



}
