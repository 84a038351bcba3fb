package com.netease.sloth.flink.sql.parse;

/**
 * The program's SqlParser.
 */
public class SlothSqlParser extends AbstractSqlParser {
}
