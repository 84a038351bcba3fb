/*
 * Runs a SQL script as a Flink job. validatorSql builds the table environment from the
 * ExecutionContext, splits the script into statements, and dispatches each one through
 * callCommand. In debug-v2 mode it also copies query output into an in-memory table named
 * select_result. The tableEnvironment field stays null until validatorSql runs, so generate,
 * executeWithoutValidator, getExecutionEnvironment and getTableEnvironment need it to have run
 * first. execute does validation, listener notification and job submission in that order.
 */
package com.netease.sloth.flink.sql.planner;

import com.netease.sloth.flink.sql.api.context.ExecutionContext;
import com.netease.sloth.flink.sql.api.parse.SqlParser;
import com.netease.sloth.flink.sql.api.table.BaseTableEnvironment;
import com.netease.sloth.flink.sql.catalog.CatalogConstant;
import com.netease.sloth.flink.sql.context.SlothContext;
import com.netease.sloth.flink.sql.memory.Constant;
import com.netease.sloth.flink.sql.parse.SqlCommandParser;
import com.netease.sloth.flink.sql.shim.FlinkShim;
import com.netease.sloth.flink.sql.transformer.catalog.SlothCatalogTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.calcite.sql.SqlNode;
import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.sql.parser.ddl.SqlCreateTable;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.graph.StreamGraph;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.SqlDialect;
import org.apache.flink.table.api.SqlParserException;
import org.apache.flink.table.api.Table;
import org.apache.flink.table.catalog.Catalog;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.catalog.exceptions.DatabaseNotExistException;
import org.apache.flink.table.catalog.exceptions.TableAlreadyExistException;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlothJobExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(SlothJobExecutor.class);

    /**
     * Name of the memory-connector table that debug-v2 output is inserted into; addSinkForQuery
     * creates it in the current catalog and current database.
     */
    public static final String SELECT_TABLE_NAME = "select_result";

    protected final ExecutionContext executionContext;




    /**
     * Built by validatorSql and null before that call.
     */
    private BaseTableEnvironment tableEnvironment;

    /**
     * Stays null when the single-argument constructor is used, which notifyListener allows for.
     */
    protected Listener<ExecutionContext> listener;

    /**
     * Resolved through a ServiceLoader scan each time an executor is constructed.
     */
    protected SqlParser sqlParser = FlinkShim.getSqlParse();

    public SlothJobExecutor(ExecutionContext slothExecutionContext,
                            Listener<ExecutionContext> listener){

        this.executionContext = slothExecutionContext;
        this.listener = listener;

        // The context is handed to SlothContext at construction, before any table environment
        // exists.
        SlothContext.setContext(executionContext);

    }


    public SlothJobExecutor(ExecutionContext slothExecutionContext){
        this.executionContext = slothExecutionContext;

        SlothContext.setContext(executionContext);
    }


    public Optional<Table> validatorSql(){
        // The planner mode follows the context: streaming when isStreamMode is true, batch
        // otherwise.
        final EnvironmentSettings.Builder builder = EnvironmentSettings.newInstance().useBlinkPlanner();
        if (executionContext.isStreamMode()) {
            builder.inStreamingMode();
        } else {
            builder.inBatchMode();
        }
        EnvironmentSettings settings = builder.build();

        try {
            // getExecutorMode is passed in here, so a subclass that overrides it changes how the
            // environment is built. Any build failure is rethrown unchecked with its message.
            tableEnvironment = executionContext.getTableEnvBuilder().withSettings(settings)
                    .withExecutionContext(executionContext)
                    .withExecutorMode(getExecutorMode())
                    .build();
        } catch (Exception e) {
            throw new RuntimeException(String.format("create table environment failed:%s", e.getMessage()), e);
        }
        // The CDC duplicate-events flag is set to true before any statement from the script is
        // dispatched.
        tableEnvironment.getConfig().getConfiguration().setBoolean(CatalogConstant.TABLE_EXEC_SOURCE_CDC_EVENTS_DUPLICATE_KEY, true);
        LOG.info("[CDC-config]set table.exec.source.cdc-events-duplicate  true");

        String sqlText = executionContext.getSqlText();
        List<SqlCommandParser.SqlCommandCall> calls = SqlCommandParser.parseStmts(sqlText);

        // Only a QUERY_SELECT call yields a non-empty Optional and result is overwritten on every
        // pass. It ends up present only when the script's last statement is a SELECT.
        Optional<Table> result = Optional.empty();
        for (int i = 0; i < calls.size(); i++) {
            SqlCommandParser.SqlCommandCall call = calls.get(i);
            result = callCommand(call);
            // single create table
            if (calls.size() == 1 && call.command == SqlCommandParser.SqlCommand.CREATE_TABLE && executionContext.isDebugV2()) {
                // When the whole script is one CREATE TABLE in debug-v2 mode, the DDL is parsed
                // again to read the table name. A "select * from <name>" query is then sent to the
                // memory sink; for example, CREATE TABLE src gives "select * from src".
                // callCommand already ran, so the table exists at this point.
                SqlNode sqlNode = FlinkShim.getFlinkPlannerFactory().create(SqlDialect.DEFAULT).parser().parse(call.operands[0]);
                SqlCreateTable sqlCreateTable = (SqlCreateTable) sqlNode;
                String tableName = sqlCreateTable.getTableName().getSimple();
                String select = "select * from "+tableName;
                Optional<Table> table = callCommand(new SqlCommandParser.SqlCommandCall(SqlCommandParser.SqlCommand.QUERY_SELECT, new String[]{select}));
                addSinkForQuery(table, select);
            }
            // Only on the last statement, and only with both debug flags set, is a query result
            // inserted into the memory sink, using the raw statement text as the select.
            if (i == calls.size() - 1 && executionContext.isDebug() && result.isPresent()) {
                if (executionContext.isDebugV2()) {
                    addSinkForQuery(result, call.operands[0]);
                }
            }
        }
        // Called once, after every statement has been dispatched.
        tableEnvironment.setAllSqlUpdated();
        return result;
    }

    private void addSinkForQuery(Optional<Table> result, String operand) {
        // Optional.get throws NoSuchElementException if the current catalog cannot be found.
        Catalog currentCatalog = tableEnvironment.getCatalog(tableEnvironment.getCurrentCatalog()).get();
        Map<String, String> properties = new HashMap<>();
        properties.put(FlinkShim.getFlinkVersionAdapter().connectorIdentityKey(), "memory");
        properties.put(Constant.TABLE_NAME, SELECT_TABLE_NAME);
        try {
            // The sink table takes its schema from the query result, so result must be present,
            // which holds for both callers because callSelect always returns Optional.of. The
            // version adapter supplies the connector key for "memory".
            currentCatalog.createTable(new ObjectPath(tableEnvironment.getCurrentDatabase(), SELECT_TABLE_NAME),
                    new SlothCatalogTable(result.get().getSchema(),
                            properties,
                            null), false);
        } catch (TableAlreadyExistException e) {
            // If select_result already exists, the error is only logged and the insert below still
            // runs against the existing table.
            LOG.error("不能定义名称为{}的表！！！！！！！！！！！！！！！！！！！！！", SELECT_TABLE_NAME);
        } catch (DatabaseNotExistException e) {
            LOG.error("", e);
        }

        // For example, operand "select * from src" gives "insert into select_result select * from
        // src".
        String insertSql = "insert into " + SELECT_TABLE_NAME + " " + operand;

        SqlCommandParser.SqlCommandCall insertCall = new SqlCommandParser.SqlCommandCall(SqlCommandParser.SqlCommand.INSERT_INTO,
                new String[]{insertSql});

        callCommand(insertCall);
    }

    /**
     * Public and non-final, so a subclass can give the table environment builder a different
     * executor mode.
     */
    public String getExecutorMode() {
        return "sloth-executor";
    }

    /**
     * Requires validatorSql to have run, since tableEnvironment is null before it.
     */
    public StreamGraph generate(String jobName) {
        return tableEnvironment.generateStreamGraph(jobName);
    }

    /**
     * The listener sees the context only after every statement is registered, and the job is
     * submitted last under the context's job name.
     */
    public void execute() throws Exception{
        validatorSql();
        notifyListener();
        tableEnvironment.execute(executionContext.getJobName());
    }


    /**
     * Lists tables in the catalog's default database, which is not necessarily the current
     * database. A missing catalog or database gives an empty list.
     */
    private List<String> getJobTables() {
        try {
            String catalogName = tableEnvironment.getCurrentCatalog();
            Optional<Catalog> catalog = tableEnvironment.getCatalog(catalogName);
            if (catalog.isPresent()) {
                return catalog.get().listTables(catalog.get().getDefaultDatabase());
            }
        } catch (DatabaseNotExistException e) {
            LOG.error("", e);
        }
        return Collections.emptyList();
    }



    /**
     * Dispatches one parsed statement. Only QUERY_SELECT produces a Table, INSERT_OVERWRITE goes
     * down the INSERT_INTO path, and any other command type throws.
     */
    private Optional<Table> callCommand(SqlCommandParser.SqlCommandCall cmdCall) {
        Optional<Table> result = Optional.empty();
        switch (cmdCall.command) {
            case SET:
                callSet(cmdCall);
                break;
            case QUERY_SELECT:
                result = callSelect(cmdCall);
                break;
            case CREATE_TABLE:
                callCreateTable(cmdCall);
                break;
            case INSERT_INTO:
            case INSERT_OVERWRITE:
                callInsertInto(cmdCall);
                break;
            case CREATE_VIEW:
                callCreateView(cmdCall);
                break;
            case CREATE_CATALOG:
                callCreateCatalog(cmdCall);
                break;
            case CREATE_FUNCTION:
                callCreateFunction(cmdCall);
                break;
            default:
                throw new RuntimeException("Unsupported command: " + cmdCall.command);
        }

        return result;
    }

    private void callCreateCatalog(SqlCommandParser.SqlCommandCall cmdCall) {
        String ddl = cmdCall.operands[0];
        try {
            tableEnvironment.sqlUpdate(ddl);
        } catch (SqlParserException e) {
            // Unlike the other handlers, this rethrows the same SqlParserException type and adds
            // the DDL text to the message.
            throw new SqlParserException("SQL parse failed:\n" + ddl + "\n", e);
        }
    }

    private void callCreateView(SqlCommandParser.SqlCommandCall cmdCall) {
        String ddl = cmdCall.operands[0];
        // The operands are the full DDL, the view name and the SELECT body. Only the SELECT is run
        // and registered under the name; the DDL is used only in the error message.
        String viewName = cmdCall.operands[1];
        String select = cmdCall.operands[2];

        try {

            Table table = tableEnvironment.sqlQuery(select);

            tableEnvironment.registerTable(viewName, table);
        } catch (SqlParserException e) {
            throw new RuntimeException("SQL parse failed:\n" + ddl + "\n", e);
        }
    }

    private void callCreateFunction(SqlCommandParser.SqlCommandCall cmdCall) {
        String ddl = cmdCall.operands[0];
        try {
            tableEnvironment.sqlUpdate(ddl);
        } catch (SqlParserException e) {
            throw new RuntimeException("SQL parse failed:\n" + ddl + "\n", e);
        }
    }

    private void callSet(SqlCommandParser.SqlCommandCall cmdCall) {
        // Both SET operands must be non-null, or Preconditions throws NullPointerException with
        // the given message.
        String key = Preconditions.checkNotNull(cmdCall.operands[0], "call set key is null.");
        String value = Preconditions.checkNotNull(cmdCall.operands[1], "call set value is null");

        tableEnvironment.callSet(key, value);
    }

    private void callCreateTable(SqlCommandParser.SqlCommandCall cmdCall) {
        String ddl = cmdCall.operands[0];
        try {
            tableEnvironment.sqlUpdate(ddl);
        } catch (SqlParserException e) {
            throw new RuntimeException("SQL parse failed:\n" + ddl + "\n", e);
        }
    }

    private void callInsertInto(SqlCommandParser.SqlCommandCall cmdCall) {
        String dml = cmdCall.operands[0];
        try {
            // Only SqlParserException is wrapped with the statement text; any other exception from
            // sqlUpdate propagates unchanged.
            tableEnvironment.sqlUpdate(dml);
        } catch (SqlParserException e) {
            throw new RuntimeException("SQL parse failed:\n" + dml + "\n", e);
        }
    }

    private Optional<Table> callSelect(SqlCommandParser.SqlCommandCall cmdCall) {
        String select = cmdCall.operands[0];
        try {
            // Wrapping with Optional.of means a select that succeeds never yields an empty result.
            return Optional.of(tableEnvironment.sqlQuery(select));
        } catch (SqlParserException e) {
            throw new RuntimeException("SQL parse failed:\n" + select + "\n", e);
        }
    }


    protected void notifyListener() {
        // Does nothing when no listener was supplied or the context is null.
        if (listener != null && executionContext != null) {
            listener.notify(executionContext);
        }
    }

    @VisibleForTesting
    public BaseTableEnvironment getTableEnvironment() {
        return tableEnvironment;
    }

    @VisibleForTesting
    public void executeWithoutValidator() throws Exception {
        tableEnvironment.execute(executionContext.getJobName());
    }

    public StreamExecutionEnvironment getExecutionEnvironment(){
        return tableEnvironment.getExecutionEnvironment();
    }

}
