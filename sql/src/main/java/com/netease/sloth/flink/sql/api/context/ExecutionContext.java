/*
 * Contract for the state of one job run: its SQL text, user conf, mode flags and the source and
 * sink tables it records. It extends Serializable, so implementations must hold only serializable
 * state to be sent through Java serialization.
 */
package com.netease.sloth.flink.sql.api.context;

import com.netease.sloth.flink.sql.api.table.TableEnvBuilder;
import com.netease.sloth.flink.sql.api.table.TablePair;

import java.io.Serializable;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * What a job runs with: its SQL text, user conf and the tables it touches.
 */
public interface ExecutionContext extends Serializable {

    Map<String, String> getUserConf();

    String getSqlText();

    String getJobName();

    boolean hasDDLInSqlText();

    boolean isStreamMode();

    Map<String, String> getDependencies();

    Optional<ZoneOffset> getZoneOffset();

    /**
     * Records a resolved table along with its schema and properties.
     */
    void addTable(TablePair tablePair);

    /**
     * BaseTableEnvironment.sqlUpdate passes only the object name of an INSERT target, without
     * catalog or database.
     */
    void addSinkTable(String tableName);

    List<TablePair> getSourceTables();

    List<TablePair> getSinkTables();

    TableEnvBuilder getTableEnvBuilder();

    boolean isDebug();

    Set<String> getDebugNeedTransTables();

    Integer getJobId();

    boolean isDebugV2();
}
