/*
 * Builds a job's lineage record from its execution context. It fetches the MetahubConsanguinity
 * instance, records whether the SQL text contains DDL, adds each source table and then each sink
 * table, and sets the job id. Any failure is logged and rethrown wrapped in a RuntimeException.
 */
package com.netease.sloth.flink.sql.util;

import com.netease.sloth.common.metahub.MetahubConsanguinity;
import com.netease.sloth.flink.sql.api.context.ExecutionContext;
import com.netease.sloth.flink.sql.api.table.TablePair;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.flink.table.catalog.ObjectIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsanguinityUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ConsanguinityUtil.class);

    private static void packageFromClues(MetahubConsanguinity metahubConsanguinity, List<TablePair> tables, boolean isSource) {
        // A null or empty table list, or a null record, adds nothing.
        if (CollectionUtils.isEmpty(tables) || metahubConsanguinity == null) {
            return;
        }

        tables.forEach(tablePair -> {
            ObjectIdentifier objectIdentifier = tablePair.getObjectIdentifier();
            // Each table is added with its properties, its DDL, and an identifier array of
            // catalog, database, object name and the "connector.topic" property, or an empty
            // string when that property is absent.
            metahubConsanguinity.addConsanguinity(isSource, tablePair.getProperties(), tablePair.getDDL(), new String[]{
                    objectIdentifier.getCatalogName(),
                    objectIdentifier.getDatabaseName(),
                    objectIdentifier.getObjectName(),
                    tablePair.getProperties().getOrDefault("connector.topic", "")});
        });
    }

    public static MetahubConsanguinity generateFromSlothExecutionContext(ExecutionContext slothExecutionContext) {
        try {
            MetahubConsanguinity metahubConsanguinity = MetahubConsanguinity.getInstance();
            metahubConsanguinity.setHasDDLInSqlText(slothExecutionContext.hasDDLInSqlText());
            // The true and false flags keep sources and sinks apart within the same record.
            packageFromClues(metahubConsanguinity, slothExecutionContext.getSourceTables(), true);
            packageFromClues(metahubConsanguinity, slothExecutionContext.getSinkTables(), false);
            metahubConsanguinity.setId(slothExecutionContext.getJobId());
            return metahubConsanguinity;
        } catch (Throwable e) {
            LOG.error("获取血缘失败：", e);
            throw new RuntimeException("获取血缘失败", e);
        }
    }

}
