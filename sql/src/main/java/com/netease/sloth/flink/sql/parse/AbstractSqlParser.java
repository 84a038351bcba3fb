/*
 * Reads SQL scripts in two ways. parseSet copies each SET statement's key and value into a Flink
 * Configuration. parseCatalogs rejoins the validated lines and runs regexes over them to collect
 * catalog names from three-part identifiers after from, join or insert. Catalogs created in the
 * same script by create catalog are left out. Names are compared after backticks are stripped, and
 * the result is sorted and free of duplicates.
 */
package com.netease.sloth.flink.sql.parse;

import com.google.common.primitives.Ints;
import com.netease.sloth.flink.sql.api.parse.SqlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSqlParser implements SqlParser {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractSqlParser.class);

  /**
   * Maps each regex to the capture groups that hold candidate table identifiers.
   */
  private static Map<String, List<Integer>> regexGroupMap = new HashMap<>();

  private static List<String> excludes;

  static {
    // One or two three-part names after from, join or insert; because group 1 repeats, group 2
    // keeps only the last name matched.
    regexGroupMap.put("(?:from|join|insert\\s+into|insert\\s+overwrite)\\s+((([\\w-`]+\\.){2}[\\w-`]+)[\\s+;/\\(]+){1,2}", Ints.asList(2));
    // A comma-separated from list; groups 2 and 4 are the first two names, each with zero to two
    // dots, and later filtering keeps only three-part ones.
    regexGroupMap.put("(?:from)\\s+((([\\w-`]+\\.){0,2}[\\w-`]+)\\s*(?:as\\s+\\w+\\s*,|,)\\s*)(([\\w-`]+\\.){0,2}[\\w-`]+)", Ints.asList(2, 4));
    // A three-part name at the end of the text; $ also matches before the final newline that
    // parseCatalogs appends.
    regexGroupMap.put("(?:from|join|insert\\s+into|insert\\s+overwrite)\\s+(([\\w-`]+\\.){2}[\\w-`]+)$", Ints.asList(1));
    excludes = new ArrayList<>();
    // Group 1 is the name after create catalog; such names are dropped from the result.
    excludes.add("(?:create\\s+catalog)\\s+([\\w-`]+)\\s+");
  }

  public void parseSet(Configuration configuration, String sqlText) {
    if (configuration == null) {
      configuration = new Configuration();
    }
    List<SqlCommandParser.SqlCommandCall> calls = SqlCommandParser.parseStmts(sqlText);
    for (SqlCommandParser.SqlCommandCall call : calls) {
      if (call.command == SqlCommandParser.SqlCommand.SET) {
        // operands[0] is the key and operands[1] the value; either being null throws
        // NullPointerException with the given message.
        String k = Preconditions.checkNotNull(call.operands[0], "call set key is null.");
        String v = Preconditions.checkNotNull(call.operands[1], "call set value is null");
        configuration.setString(k, v);
      }
    }
  }

  @Override
  public Set<String> parseCatalogs(String sqlText) {
    List<String> lines = SqlCommandParser.validate(sqlText);

    StringBuilder newSqlText = new StringBuilder();
    lines.forEach(line -> newSqlText.append(line).append("\n"));


    Map<String, Boolean> excludeCatalogs = new HashMap<>();
    excludes.forEach(regex -> {
      Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
      Matcher matcher = p.matcher(newSqlText);
      while (matcher.find()) {
        String name = matcher.group(1);
        name = name.replaceAll("`", "");
        excludeCatalogs.put(name, true);
      }
    });

    // A TreeSet keeps names sorted and drops duplicates found by more than one regex.
    final Set<String> catalogNames = new TreeSet<>();
    regexGroupMap.forEach((regex, groups) -> {
      Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
      Matcher matcher = p.matcher(newSqlText);
      while (matcher.find()) {
        // For select * from `cat`.db.t; the first regex captures `cat`.db.t, which splits into 3
        // parts; the first part becomes cat once backticks are removed. Any name with more or
        // fewer than three parts is dropped.
        groups.stream().map(matcher::group)
                .filter(identify -> identify.split("\\.").length == 3)
                .map(identify -> identify.split("\\.")[0])
                .map(catalogName -> catalogName.replaceAll("`", ""))
                .filter(catalogName -> !excludeCatalogs.containsKey(catalogName))
                .forEach(catalogNames::add);
      }
    });
    return catalogNames;
  }
}
