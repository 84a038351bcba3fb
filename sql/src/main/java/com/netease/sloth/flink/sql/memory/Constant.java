/*
 * Holds the shared key string "table.name".
 */
package com.netease.sloth.flink.sql.memory;

public class Constant {

  public static final String TABLE_NAME = "table.name";


}
