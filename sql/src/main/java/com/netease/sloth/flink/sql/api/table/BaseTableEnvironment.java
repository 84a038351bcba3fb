/*
 * Extends Flink's TableEnvironmentImpl so that INSERT statements are held back, not run at once.
 * sqlUpdate records each insert target with the execution context and buffers its operation, while
 * any other statement executes immediately. generateStreamGraph translates all buffered inserts
 * into one StreamGraph and empties the buffer, and execute runs that graph, so a job's inserts
 * form a single pipeline. The configuration given to the constructor also receives SET values
 * through callSet.
 */
package com.netease.sloth.flink.sql.api.table;

import com.netease.sloth.flink.sql.api.context.ExecutionContext;
import com.netease.sloth.flink.sql.config.TableConfigHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.api.common.JobExecutionResult;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.graph.StreamGraph;
import org.apache.flink.table.api.TableConfig;
import org.apache.flink.table.api.internal.TableEnvironmentImpl;
import org.apache.flink.table.catalog.CatalogManager;
import org.apache.flink.table.catalog.FunctionCatalog;
import org.apache.flink.table.catalog.ObjectIdentifier;
import org.apache.flink.table.delegation.Executor;
import org.apache.flink.table.delegation.Planner;
import org.apache.flink.table.module.ModuleManager;
import org.apache.flink.table.operations.CatalogSinkModifyOperation;
import org.apache.flink.table.operations.ModifyOperation;
import org.apache.flink.table.operations.Operation;
import org.apache.flink.table.planner.delegation.ExecutorBase;

/**
 * The table environment a job's statements are applied to. Inserts are buffered, with their
 * targets recorded as the job's sink tables, until the job is generated or executed.
 */
public class BaseTableEnvironment extends TableEnvironmentImpl {

    /**
     * The same object passed to the constructor; callSet writes SET values into it.
     */
    private final Configuration configuration;
    private final ExecutionContext executionContext;
    /**
     * Inserts parsed by sqlUpdate, waiting for generateStreamGraph.
     */
    private final List<ModifyOperation> modifyOperations = new ArrayList<>();
    /**
     * Only written, by setAllSqlUpdated.
     */
    private boolean allSqlUpdated;

    public BaseTableEnvironment(CatalogManager catalogManager, ModuleManager moduleManager, TableConfig tableConfig,
                                Executor executor, FunctionCatalog functionCatalog, Planner planner,
                                boolean isStreamingMode, ClassLoader userClassLoader,
                                Configuration configuration, ExecutionContext executionContext) {
        super(catalogManager, moduleManager, tableConfig, executor, functionCatalog, planner, isStreamingMode,
                userClassLoader);
        this.configuration = configuration;
        this.executionContext = executionContext;
    }

    /**
     * Applies a SET to the table config and to the configuration the catalogs share.
     */
    public void callSet(String key, String value) {
        TableConfigHelper.processSetNode(key, value, getConfig(), configuration);
    }

    @Override
    public void sqlUpdate(String stmt) {
        // Only the first operation is used, so a statement that parses into several keeps just the
        // first. An empty result throws IndexOutOfBoundsException.
        List<Operation> operations = getParser().parse(stmt);
        Operation operation = operations.get(0);
        if (operation instanceof CatalogSinkModifyOperation) {
            ObjectIdentifier sink = ((CatalogSinkModifyOperation) operation).getTableIdentifier();
            // Only the table's object name is recorded, so sinks with the same name in different
            // databases look alike.
            executionContext.addSinkTable(sink.getObjectName());
            // resolves the sink now, so that its catalog records it with the job's tables
            getCatalogManager().getTable(sink);
            // Buffered, not executed; it runs only when a stream graph is generated.
            modifyOperations.add((ModifyOperation) operation);
        } else {
            // Everything else, for example DDL, takes effect right away, so tables created here
            // exist before later inserts are parsed.
            executeInternal(operation);
        }
    }

    public StreamGraph generateStreamGraph(String jobName) {
        // All buffered inserts are translated in one call, so they end up in a single pipeline.
        StreamGraph streamGraph = (StreamGraph) execEnv.createPipeline(planner.translate(modifyOperations), tableConfig, jobName);
        // Cleared only after translation succeeds; if translate throws, the buffer keeps its
        // operations.
        modifyOperations.clear();
        return streamGraph;
    }

    @Override
    public JobExecutionResult execute(String jobName) throws Exception {
        // Each call consumes the buffer, so a second execute with no new inserts translates an
        // empty list.
        return execEnv.execute(generateStreamGraph(jobName));
    }

    public StreamExecutionEnvironment getExecutionEnvironment() {
        // The cast throws ClassCastException unless the executor is an ExecutorBase.
        return ((ExecutorBase) execEnv).getExecutionEnvironment();
    }

    public void setAllSqlUpdated() {
        this.allSqlUpdated = true;
    }
}
