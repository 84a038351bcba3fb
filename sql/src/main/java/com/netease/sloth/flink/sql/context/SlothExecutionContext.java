/*
 * Carries one SQL job's name, text, dependencies and user settings, and collects the tables
 * registered for it, splitting them into source and sink lists on request. Run-mode answers come
 * from the SQL text: isStreamMode scans lines for a set 'stream_mode' statement, and
 * hasDDLInSqlText parses the statements looking for CREATE TABLE. Zone offset and state retention
 * are read from userConf, the object's own map, which the constructor fills once. Sink tables can
 * be given as pairs or as names; getSinkTables resolves names against the registered tables only
 * while no pair is held.
 */
package com.netease.sloth.flink.sql.context;

import com.netease.sloth.flink.sql.api.context.ExecutionContext;
import com.netease.sloth.flink.sql.api.table.TableEnvBuilder;
import com.netease.sloth.flink.sql.api.table.TablePair;
import com.netease.sloth.flink.sql.parse.SqlCommandParser;
import com.netease.sloth.kernel.common.regex.MatcherUtils;

import java.io.Serializable;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.flink.shaded.guava18.com.google.common.base.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlothExecutionContext implements ExecutionContext, Serializable {
    private static final Logger LOG = LoggerFactory.getLogger(SlothExecutionContext.class);

    private final String name;
    private final String sqlText;
    private final Map<String, String> dependencies;
    private final Map<String, String> userConf = new HashMap<>();
    private final List<TablePair> tablePairs = new LinkedList<>();
    private final List<TablePair> sinkTablePairs = new LinkedList<>();
    private final Set<String> sinkTableNames = new HashSet<>();
    private boolean ignoreUseCatalog;
    private final TableEnvBuilder tableEnvBuilder;

    /**
     * Cached result of parsing zone_offset.of_hour; null until getZoneOffset first finds that key.
     */
    private Integer zoneOffsetHour;

    /**
     * 0 when built through either shorter constructor.
     */
    private final Integer jobId;

    /**
     * whether to run under debug mode for sql
     */
    private boolean isDebug;

    /**
     * Null until setDebugNeedTransTables is called; the getter returns the same set it was given.
     */
    private Set<String> debugNeedTransTables;

    private boolean isDebugV2;

    public SlothExecutionContext(String name, String sqlText, Map<String, String> dependencies, TableEnvBuilder tableEnvBuilder) {
        this(0, name, sqlText, dependencies, null, tableEnvBuilder);
    }

    public SlothExecutionContext(String name, String sqlText, Map<String, String> dependencies, Map<String, String> userConf, TableEnvBuilder tableEnvBuilder) {
        this(0, name, sqlText, dependencies, userConf, tableEnvBuilder);
    }

    public SlothExecutionContext(int jobId, String name, String sqlText, Map<String, String> dependencies,
                                 Map<String, String> userConf, TableEnvBuilder tableEnvBuilder) {

        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(sqlText);
        this.jobId = jobId;
        this.name = name;
        this.sqlText = sqlText;
        // Stored as given without copying; a null or empty map changes only the log message.
        this.dependencies = dependencies;
        if (MapUtils.isNotEmpty(dependencies)) {
            LOG.info("The dependencies of job: {} is: ", name);
            dependencies.forEach((key, dependency) -> {
                LOG.info(key + " -> " + dependency);
            });
        } else {
            LOG.info("There is no dependencies of job: {}", name);
        }

        // Entries are copied into userConf, so later changes to the caller's map are not seen; a
        // null map leaves userConf empty.
        if (MapUtils.isNotEmpty(userConf)) {
            this.userConf.putAll(userConf);
            LOG.info("The userConf of job: {} is: ", name);
            userConf.forEach((key, dependency) -> {
                LOG.info(key + " -> " + dependency);
            });
        } else {
            LOG.info("There is no user conf of job: {}", name);
        }

        this.tableEnvBuilder = tableEnvBuilder;
    }

    @Override
    public Map<String, String> getUserConf() {
        return userConf;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSqlText() {
        return sqlText;
    }

    @Override
    public String getJobName() {
        return name;
    }

    @Override
    public boolean hasDDLInSqlText() {
        // Blank text returns before the parser runs; otherwise every statement is parsed again on
        // each call.
        if (StringUtils.isBlank(sqlText)) {
            return false;
        } else {
            List<SqlCommandParser.SqlCommandCall> calls = SqlCommandParser.parseStmts(sqlText);
            return calls.stream()
                    .anyMatch(call -> call.command == SqlCommandParser.SqlCommand.CREATE_TABLE);
        }
    }

    @Override
    public boolean isStreamMode() {
        // 如果命令含有set 'stream_mode'=那么取命令里的值
        // example:
        // set 'stream_mode'='false';
        if (sqlText == null) {
            throw new RuntimeException("sqlText should not be null");
        }

        // Quotes and surrounding whitespace are optional, but the statement must end with a
        // semicolon on the same line; group 1 captures false or true.
        String regex = "set\\s*?'?stream_mode'?\\s*?\\=\\s*?'?(false|true)'?\\s*?;";
        String[] stmtArr = sqlText.split("\n");
        for (String line : stmtArr) {
            // Only lines that start with -- at column zero are skipped; an indented comment line
            // is still matched.
            if (line.trim().isEmpty() || line.startsWith("--")) {
                //ignore comment part
                continue;
            }
            List<String> rets = MatcherUtils.match(line, regex, 1);
            if (!rets.isEmpty()) {
                // The first matching line decides, so a later set statement cannot override an
                // earlier one.
                return Boolean.parseBoolean(rets.get(0));
            }
        }

        // 如果没有set 'stream_mode'= , 默认是 stream mode
        return true;
    }

    @Override
    public Map<String, String> getDependencies() {
        return dependencies;
    }

    @Override
    public Optional<ZoneOffset> getZoneOffset() {
        // A cached hour is reused without reading userConf again.
        if (null != zoneOffsetHour) {
            return Optional.of(ZoneOffset.ofHours(zoneOffsetHour));
        }

        if (userConf.containsKey("zone_offset.of_hour")) {
            try {
                zoneOffsetHour = Integer.parseInt(userConf.get("zone_offset.of_hour"));
            } catch (NumberFormatException e) {
                // A non-numeric value is rethrown as IllegalArgumentException; ZoneOffset.ofHours
                // throws DateTimeException for a number outside -18 to 18.
                throw new IllegalArgumentException(String.format("%s, value must be in the range -18 to 18.", "zone_offset.of_hour"), e);
            }
            return Optional.of(ZoneOffset.ofHours(zoneOffsetHour));
        }

        return Optional.empty();
    }

    public long getMaxStateRetention() {
        long minRetention = getMinStateRetention();
        // Without an explicit max, the max is the min plus 300; for example, state_ttl 600 gives
        // 600 and 900, and a zero min keeps the max at zero.
        long maxRetention = (minRetention == 0L)? 0L : (minRetention + 300);

        // An explicit max-idle-state-retention replaces the derived value; a value that is not a
        // number throws NumberFormatException.
        if (StringUtils.isNotBlank(userConf.get("max-idle-state-retention"))) {
            maxRetention = Long.parseLong(userConf.get("max-idle-state-retention"));
        }
        return maxRetention;
    }

    public long getMinStateRetention() {
        long minRetention = 0L;

        // min-idle-state-retention takes precedence over state_ttl; if neither is set, the minimum
        // is 0.
        if (StringUtils.isNotBlank(userConf.get("min-idle-state-retention"))) {
            minRetention = Long.parseLong(userConf.get("min-idle-state-retention"));
        } else if (StringUtils.isNotBlank(userConf.get("state_ttl"))) {
            minRetention = Long.parseLong(userConf.get("state_ttl"));
        }
        return minRetention;
    }

    @Override
    public void addTable(TablePair tablePair) {
        // Duplicates are found by table name, so the first pair registered under a name is kept.
        boolean exists = tablePairs.stream()
                .anyMatch(table -> table.getTableName().equals(tablePair.getTableName()));

        if (!exists) {
            tablePairs.add(tablePair);
        }
    }

    public void addSinkTable(TablePair tablePair) {
        // Unlike addTable, this makes no duplicate check.
        sinkTablePairs.add(tablePair);
    }

    public void addSinkTable(String tableName) {
        // Names go into a set, so repeats collapse; they are used only by getSinkTables while no
        // pair has been added directly.
        sinkTableNames.add(tableName);
    }

    public List<TablePair> getTables() {
        return tablePairs;
    }

    @Override
    public List<TablePair> getSourceTables() {
        // Calling getSinkTables may fill sinkTablePairs as a side effect; each sink pair then
        // removes its first equal entry from this copy, leaving tablePairs untouched.
        List<TablePair> sourceTables = new LinkedList<>(tablePairs);
        getSinkTables().forEach(sourceTables::remove);
        return sourceTables;
    }

    @Override
    public List<TablePair> getSinkTables() {
        // no sink table pairs added directly: resolve them from the registered sink table names
        if (sinkTablePairs.isEmpty()) {
            // Each name resolves to the first registered pair with that name, and names with no
            // registered pair are skipped; once this fills the list, later calls return it
            // unchanged.
            sinkTableNames.forEach(sink -> tablePairs.stream()
                    .filter(table -> table.getTableName().equals(sink))
                    .findFirst()
                    .map(sinkTablePairs::add));
        }
        return sinkTablePairs;
    }

    public boolean isIgnoreUseCatalog() {
        return ignoreUseCatalog;
    }

    public void setIgnoreUseCatalog(boolean ignoreUseCatalog) {
        this.ignoreUseCatalog = ignoreUseCatalog;
    }

    @Override
    public TableEnvBuilder getTableEnvBuilder() {
        return tableEnvBuilder;
    }

    @Override
    public boolean isDebug() {
        return this.isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    @Override
    public Set<String> getDebugNeedTransTables() {
        return this.debugNeedTransTables;
    }

    public void setDebugNeedTransTables(Set<String> debugNeedTransTables) {
        this.debugNeedTransTables = debugNeedTransTables;
    }

    @Override
    public Integer getJobId() {
        return jobId;
    }

    public void setDebugV2(boolean debugV2) {
        isDebugV2 = debugV2;
    }

    @Override
    public boolean isDebugV2() {
        return isDebugV2;
    }
}
