/*
 * Exposes a remote metadata service, reached through MetahubHandler, as a Flink catalog. Databases
 * and tables are listed and looked up remotely, while tables created by DDL and functions are kept
 * in two in-memory maps held by this instance. Every getTable call feeds the resolved table into
 * the shared ExecutionContext through refreshExecutionContext. In debug mode that step can rewrite
 * the table's options to the memory connector, and when the schema has a primary key it turns on a
 * CDC option in the shared Configuration. Observers keyed by connector value are told about each
 * table created by DDL or built from remote metadata.
 */
package com.netease.sloth.flink.sql.catalog;

import com.google.common.collect.Maps;
import com.netease.sloth.common.metahub.MetahubDatabaseDTO;
import com.netease.sloth.common.metahub.MetahubHandler;
import com.netease.sloth.common.metahub.MetahubTableDTO;
import com.netease.sloth.flink.sql.api.context.ExecutionContext;
import com.netease.sloth.flink.sql.api.table.TablePair;
import com.netease.sloth.flink.sql.memory.Constant;
import com.netease.sloth.flink.sql.transformer.AbstractCatalogTransformer;
import com.netease.sloth.flink.sql.transformer.ColumnUtil;
import com.netease.sloth.flink.sql.util.CatalogBridgeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.catalog.AbstractCatalog;
import org.apache.flink.table.catalog.CatalogBaseTable;
import org.apache.flink.table.catalog.CatalogDatabase;
import org.apache.flink.table.catalog.CatalogDatabaseImpl;
import org.apache.flink.table.catalog.CatalogFunction;
import org.apache.flink.table.catalog.CatalogPartition;
import org.apache.flink.table.catalog.CatalogPartitionSpec;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.catalog.ObjectIdentifier;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.catalog.exceptions.CatalogException;
import org.apache.flink.table.catalog.exceptions.DatabaseAlreadyExistException;
import org.apache.flink.table.catalog.exceptions.DatabaseNotEmptyException;
import org.apache.flink.table.catalog.exceptions.DatabaseNotExistException;
import org.apache.flink.table.catalog.exceptions.FunctionAlreadyExistException;
import org.apache.flink.table.catalog.exceptions.FunctionNotExistException;
import org.apache.flink.table.catalog.exceptions.PartitionAlreadyExistsException;
import org.apache.flink.table.catalog.exceptions.PartitionNotExistException;
import org.apache.flink.table.catalog.exceptions.PartitionSpecInvalidException;
import org.apache.flink.table.catalog.exceptions.TableAlreadyExistException;
import org.apache.flink.table.catalog.exceptions.TableNotExistException;
import org.apache.flink.table.catalog.exceptions.TableNotPartitionedException;
import org.apache.flink.table.catalog.exceptions.TablePartitionedException;
import org.apache.flink.table.catalog.stats.CatalogColumnStatistics;
import org.apache.flink.table.catalog.stats.CatalogTableStatistics;
import org.apache.flink.table.expressions.Expression;
import org.apache.flink.table.functions.FunctionIdentifier;
import org.apache.flink.table.types.DataType;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database, view, rename and drop-table writes throw UnsupportedOperationException. Partition and
 * statistics methods return null or false, or do nothing, so the planner sees no partitions and no
 * statistics.
 */
public class SlothCatalog extends AbstractCatalog  implements CatalogObservable {
    private static final Logger LOG =
            LoggerFactory.getLogger(SlothCatalog.class);
    /**
     * Every remote lookup passes getRealCatalogName() as the catalog argument, not the
     * Flink-facing getName().
     */
    protected MetahubHandler handler;
    /**
     * Tables registered by createTable, kept in insertion order. getTable checks this map before
     * the remote service, so a DDL table shadows a remote table with the same path.
     */
    private final Map<ObjectPath, CatalogBaseTable> tables;
    /**
     * Shared with the handler and with observers. getCatalogTable writes per-table memory flags
     * into it, and refreshExecutionContext may set the CDC duplicate option.
     */
    private Configuration configuration;
    /**
     * Keys are built by normalize(), so every lookup must normalize its path the same way before
     * using the map.
     */
    private final Map<ObjectPath, CatalogFunction> functions;
    /**
     * Keyed by observer identifier, which notifyObserver matches against a table's connector
     * option; a second observer with the same identifier replaces the first.
     */
    private final Map<String, CatalogObserver> observers;
    private final ExecutionContext executionContext;
    /**
     * Value of the default-catalog user setting, or empty when the setting is absent.
     */
    private String slothDefaultCatalog;
    private boolean isDefaultCatalog = false;
    /**
     * Name sent to the handler; it equals the catalog name unless the constructor resolves a data
     * source for the default catalog.
     */
    private String apiCatalogName = "";
    private String env = "";

    /**
     * executionContext must be non-null, since its user conf is read here. The match is
     * case-insensitive, so a catalog named Foo counts as default when the setting is foo. Only in
     * that case is the handler asked for a data source name, and that name then replaces the
     * catalog name in all remote calls.
     */
    public SlothCatalog(String name, String defaultDatabase, Configuration configuration, MetahubHandler handler,  ExecutionContext executionContext) {
        super(name, defaultDatabase);
        this.handler = handler;
        this.configuration = configuration;
        this.functions = new LinkedHashMap<>();
        this.tables = new LinkedHashMap<>();
        this.observers = new HashMap<>();
        this.executionContext = executionContext;
        this.apiCatalogName = name;
        this.slothDefaultCatalog = this.executionContext.getUserConf().getOrDefault(CatalogConstant.DEFAULT_CATALOG, "");
        if (name.equalsIgnoreCase(this.slothDefaultCatalog)) {
            this.isDefaultCatalog = true;
            this.apiCatalogName = handler.getDSOfDefaultCatalog(getName());
            LOG.info("transform catalog : {} to datasource: {}", getName(), this.apiCatalogName);
        }
    }

    /**
     * Nothing is connected here; open and close only log, and all remote access goes through the
     * handler passed in.
     */
    @Override
    public void open() throws CatalogException {
        LOG.info(String.format("catalog %s opened", getName()));
    }

    /**
     * For the default catalog this returns the data source resolved in the constructor; otherwise
     * it returns the catalog's own name.
     */
    public String getRealCatalogName() {
        return this.apiCatalogName;
    }

    @Override
    public void close() throws CatalogException {
        LOG.info(String.format("catalog %s closed", getName()));
    }

    @Override
    public List<String> listDatabases() throws CatalogException {
        try {
            // A null database filter asks the handler for all databases. Any failure is wrapped in
            // CatalogException.
            List<MetahubDatabaseDTO> list = handler.getDbList(getRealCatalogName(), null);
            return  list.stream().map(x -> x.getDb()).collect(Collectors.toList());
        } catch (Exception e) {
            LOG.error("get databases for catalog:{} error,", getName(), e);
            throw new CatalogException(e);
        }
    }

    @Override
    public CatalogDatabase getDatabase(String databaseName) throws DatabaseNotExistException, CatalogException {
        try {
            // The handler is asked for databases filtered by this name, and only the first entry
            // is used. A null or empty list becomes DatabaseNotExistException, which the first
            // catch rethrows unchanged so that the generic catch does not wrap it. The resulting
            // properties hold the database name and creator.
            List<MetahubDatabaseDTO> list = handler.getDbList(getRealCatalogName(), databaseName);
            if (CollectionUtils.isEmpty(list)) {
                throw new DatabaseNotExistException(getName(), databaseName);
            }
            MetahubDatabaseDTO database = list.get(0);
            Map<String, String> properties = Maps.newHashMap();
            properties.put(CatalogConstant.DB, database.getDb());
            properties.put(CatalogConstant.CREATOR, database.getCreator());
            return new CatalogDatabaseImpl(properties, "sloth");
        } catch (DatabaseNotExistException e) {
            throw e;
        } catch (Exception e) {
            LOG.warn("get databases for catalog:{} db:{} error,", getName(), databaseName, e);
            throw new CatalogException(e);
        }
    }

    @Override
    public boolean databaseExists(String databaseName) throws CatalogException {
        // The memory database and the default database are reported as existing without a remote
        // call, and both are matched case-insensitively. For any other name, existence means
        // getDatabase succeeds. A not-exist exception maps to false, while any other failure
        // becomes CatalogException. createTable and the function methods rely on this check.
        if (databaseName.equalsIgnoreCase(CatalogConstant.MEM_DB_NAME)) {
            return true;
        }
        if (databaseName.equalsIgnoreCase(getDefaultDatabase())) {
            return true;
        }
        try {
            CatalogDatabase database = getDatabase(databaseName);
            return database != null;
        } catch (DatabaseNotExistException e) {
            return false;
        } catch (Exception e) {
            LOG.error("get database from metahub failed  {} {}", getName(), databaseName, e);
            throw new CatalogException(e);
        }
    }

    @Override
    public void createDatabase(String name, CatalogDatabase database, boolean ignoreIfExists) throws DatabaseAlreadyExistException, CatalogException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropDatabase(String name, boolean ignoreIfNotExists, boolean cascade) throws DatabaseNotExistException, DatabaseNotEmptyException, CatalogException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterDatabase(String name, CatalogDatabase newDatabase, boolean ignoreIfNotExists) throws DatabaseNotExistException, CatalogException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> listTables(String databaseName) throws DatabaseNotExistException, CatalogException {
        try {
            // Only remote tables are listed; tables registered through createTable in the local
            // map are not added.
            List<MetahubTableDTO> list =  handler.listTable(getRealCatalogName(), databaseName);
            return list.stream().map(x -> x.getTable()).collect(Collectors.toList());
        } catch (Exception e) {
            LOG.error("listTables table failed {} {}", getName(), databaseName, e);
            throw new CatalogException(e);
        }
    }

    @Override
    public List<String> listViews(String databaseName) throws DatabaseNotExistException, CatalogException {
        throw new UnsupportedOperationException();
    }

    @Override
    public CatalogBaseTable getTable(ObjectPath tablePath) throws TableNotExistException, CatalogException {
        CatalogBaseTable table;
        boolean isDDL = false;
        // DDL tables win over remote ones. Remote tables are fetched again on every call and are
        // not cached in the map, and isDDL records which source served the table so that TablePair
        // can tell them apart.
        if (tables.containsKey(tablePath)) {
            table = tables.get(tablePath);
            isDDL = true;
        } else {
            table = getCatalogTable(getRealCatalogName(), tablePath.getDatabaseName(), tablePath.getObjectName());
            isDDL = false;
        }
        refreshExecutionContext(tablePath, table, isDDL);
        return table;

    }

    private boolean cdcFormat(String format) {
        // Case-insensitive match on the two CDC JSON format names; any other value, including
        // null, gives false.
        return "debezium-json".equalsIgnoreCase(format) || "canal-json".equalsIgnoreCase(format);
    }

    /**
     * Registers the resolved table with the execution context and adjusts settings for it. The
     * debug rewrite runs first, so the TablePair added below carries the rewritten options.
     */
    protected void refreshExecutionContext(ObjectPath tablePath, CatalogBaseTable table, boolean isDDL) {
        String db = getDefaultDatabase();
        // debug 模式下，把需要替换的表改为 memory 连接器，只保留 schema 相关属性
        if (executionContext.isDebug()) {
            Set<String> debugTables = executionContext.getDebugNeedTransTables();
            // A null set redirects every table; otherwise only tables whose object name is in the
            // set are redirected.
            if (debugTables == null || debugTables.contains(tablePath.getObjectName())) {
                Map<String, String> properties = table.getOptions();
                boolean containConnector = properties.containsKey("connector");
                // This edits the map returned by getOptions, keeping only keys that start with
                // schema and then adding the table name and the memory connector. For example,
                // {connector=kafka, topic=t, schema.0.name=id} becomes {schema.0.name=id,
                // connector=memory} plus the table-name option from Constant.
                properties.entrySet().removeIf(entry -> !entry.getKey().startsWith("schema"));
                properties.put(Constant.TABLE_NAME, tablePath.getObjectName());
                // The new-style connector key or the legacy connector.type key is written to match
                // the style the original options used.
                if (containConnector) {
                    properties.put("connector", "memory");
                } else {
                    properties.put("connector.type", "memory");
                }
            }
        }
        // The database comes from the path when it is non-blank; otherwise the catalog's default
        // database is used.
        if (StringUtils.isNotBlank(tablePath.getDatabaseName())) {
            db = tablePath.getDatabaseName();
        }
        // Partition keys exist only on CatalogTable, so the resolved table is expected to be one.
        CatalogTable catalogTable = (CatalogTable) table;
        // The identifier uses getName(), the Flink-facing catalog name, not the data source name
        // used for remote calls.
        executionContext.addTable(new TablePair(tablePath.getObjectName(), table.getSchema(), table.getOptions(),
                ObjectIdentifier.of(getName(), db, tablePath.getObjectName()), catalogTable.getPartitionKeys(), isDDL));
        try {
            if (table != null && table.getOptions() != null) {
                // 只要配置了primary key  才给table.exec.source.cdc-events-duplicate=true（没主键不用设置）
                if (table.getSchema().getPrimaryKey().isPresent()) {
                    LOG.info("为CDC 配置默认 table.exec.source.cdc-events-duplicate  true");
                    this.configuration.set(CatalogConstant.TABLE_EXEC_SOURCE_CDC_EVENTS_DUPLICATE, true);
                }
            }
        } catch (Exception e) {
            // Failures while reading the schema or setting the option are wrapped into a
            // CatalogException with a message.
            LOG.error("", e);
            String msg = String.format(" 为CDC 配置默认 table.exec.source.cdc-events-duplicate:%s.", e);
            throw new CatalogException(msg, e);
        }
    }

    @Override
    public boolean tableExists(ObjectPath tablePath) throws CatalogException {
        // Any table name in the memory database counts as existing.
        if (CatalogConstant.MEM_DB_NAME.equalsIgnoreCase(tablePath.getDatabaseName())) {
            return true;
        }
        try {
            // The remote service is asked before the local map. A remote error therefore raises
            // CatalogException even for a table that was only registered by DDL.
            MetahubTableDTO table =  handler.getTable(getRealCatalogName(), tablePath.getDatabaseName(), tablePath.getObjectName());
            return table != null || tables.containsKey(tablePath);
        } catch (Exception e) {
            LOG.error("check tableExists failed {} {} {}", getName(), tablePath.getDatabaseName(), tablePath.getObjectName(), e);
            throw new CatalogException(e);
        }
    }

    @Override
    public void dropTable(ObjectPath tablePath, boolean ignoreIfNotExists) throws TableNotExistException, CatalogException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void renameTable(ObjectPath tablePath, String newTableName, boolean ignoreIfNotExists) throws TableNotExistException, TableAlreadyExistException, CatalogException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createTable(ObjectPath tablePath, CatalogBaseTable table, boolean ignoreIfExists) throws TableAlreadyExistException, DatabaseNotExistException, CatalogException {
        String catalog = getName();
        String databaseName = tablePath.getDatabaseName();
        if (!databaseExists(databaseName)) {
            throw new DatabaseNotExistException(catalog, databaseName);
        }
        if (tables.containsKey(tablePath)) {
            if (!ignoreIfExists) {
                throw new TableAlreadyExistException(getName(), tablePath);
            }
        } else {
            notifyObserver(table);
            tables.put(tablePath, table.copy());
        }
    }

    @Override
    public void alterTable(ObjectPath tablePath, CatalogBaseTable newTable, boolean ignoreIfNotExists) throws TableNotExistException, CatalogException {
        //do nothing
    }

    @Override
    public List<CatalogPartitionSpec> listPartitions(ObjectPath tablePath) throws TableNotExistException, TableNotPartitionedException, CatalogException {
        // Partition listing returns null rather than an empty list.
        return null;
    }

    @Override
    public List<CatalogPartitionSpec> listPartitions(ObjectPath tablePath, CatalogPartitionSpec partitionSpec) throws TableNotExistException, TableNotPartitionedException, CatalogException {
        return null;
    }

    @Override
    public List<CatalogPartitionSpec> listPartitionsByFilter(ObjectPath tablePath, List<Expression> filters) throws TableNotExistException, TableNotPartitionedException, CatalogException {
        return null;
    }

    @Override
    public CatalogPartition getPartition(ObjectPath tablePath, CatalogPartitionSpec partitionSpec) throws PartitionNotExistException, CatalogException {
        return null;
    }

    @Override
    public boolean partitionExists(ObjectPath tablePath, CatalogPartitionSpec partitionSpec) throws CatalogException {
        // Reports no partition for any table.
        return false;
    }

    @Override
    public void createPartition(ObjectPath tablePath, CatalogPartitionSpec partitionSpec, CatalogPartition partition, boolean ignoreIfExists) throws TableNotExistException, TableNotPartitionedException, PartitionSpecInvalidException, PartitionAlreadyExistsException, CatalogException {

    }

    @Override
    public void dropPartition(ObjectPath tablePath, CatalogPartitionSpec partitionSpec, boolean ignoreIfNotExists) throws PartitionNotExistException, CatalogException {

    }

    @Override
    public void alterPartition(ObjectPath tablePath, CatalogPartitionSpec partitionSpec, CatalogPartition newPartition, boolean ignoreIfNotExists) throws PartitionNotExistException, CatalogException {

    }

    @Override
    public List<String> listFunctions(String databaseName) throws DatabaseNotExistException, CatalogException {
        // Null or blank names are rejected first. databaseExists lets the memory and default
        // databases pass without a remote call. The filter then compares database names exactly
        // and case-sensitively, unlike databaseExists.
        Preconditions.checkArgument(
                !org.apache.flink.util.StringUtils.isNullOrWhitespaceOnly(databaseName),
                "databaseName cannot be null or empty");
        if (!databaseExists(databaseName)) {
            throw new DatabaseNotExistException(getName(), databaseName);
        }
        return functions.keySet().stream()
                .filter(k -> k.getDatabaseName().equals(databaseName))
                .map(k -> k.getObjectName())
                .collect(Collectors.toList());
    }

    @Override
    public CatalogFunction getFunction(ObjectPath path) throws FunctionNotExistException, CatalogException {
        // Normalizing first means case or spelling variants of a name find the entry stored by
        // createFunction. A copy is returned, so callers cannot change the stored function.
        ObjectPath functionPath = normalize(path);
        if (!functionExists(functionPath)) {
            throw new FunctionNotExistException(getName(), functionPath);
        }
        return functions.get(functionPath).copy();
    }

    /**
     * Only the object name is normalized; the database part is kept exactly as given.
     */
    private ObjectPath normalize(ObjectPath path) {
        return new ObjectPath(path.getDatabaseName(), FunctionIdentifier.normalizeName(path.getObjectName()));
    }

    @Override
    public boolean functionExists(ObjectPath path) throws CatalogException {
        // A null path throws NullPointerException. A function counts as existing only if its
        // database also passes databaseExists.
        Preconditions.checkNotNull(path);
        ObjectPath functionPath = normalize(path);
        return databaseExists(functionPath.getDatabaseName()) && functions.containsKey(functionPath);
    }

    @Override
    public void createFunction(ObjectPath path, CatalogFunction function, boolean ignoreIfExists) throws FunctionAlreadyExistException, DatabaseNotExistException, CatalogException {
        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(function);
        ObjectPath functionPath = normalize(path);
        if (!databaseExists(functionPath.getDatabaseName())) {
            throw new DatabaseNotExistException(getName(), functionPath.getDatabaseName());
        }
        if (functionExists(functionPath)) {
            if (!ignoreIfExists) {
                throw new FunctionAlreadyExistException(getName(), functionPath);
            }
        } else {
            functions.put(functionPath, function.copy());
        }
    }

    @Override
    public void alterFunction(ObjectPath functionPath, CatalogFunction newFunction, boolean ignoreIfNotExists) throws FunctionNotExistException, CatalogException {

    }

    @Override
    public void dropFunction(ObjectPath functionPath, boolean ignoreIfNotExists) throws FunctionNotExistException, CatalogException {

    }

    @Override
    public CatalogTableStatistics getTableStatistics(ObjectPath tablePath) throws TableNotExistException, CatalogException {
        return null;
    }

    @Override
    public CatalogColumnStatistics getTableColumnStatistics(ObjectPath tablePath) throws TableNotExistException, CatalogException {
        return null;
    }

    @Override
    public CatalogTableStatistics getPartitionStatistics(ObjectPath tablePath, CatalogPartitionSpec partitionSpec) throws PartitionNotExistException, CatalogException {
        return null;
    }

    @Override
    public CatalogColumnStatistics getPartitionColumnStatistics(ObjectPath tablePath, CatalogPartitionSpec partitionSpec) throws PartitionNotExistException, CatalogException {
        return null;
    }

    @Override
    public void alterTableStatistics(ObjectPath tablePath, CatalogTableStatistics tableStatistics, boolean ignoreIfNotExists) throws TableNotExistException, CatalogException {

    }

    @Override
    public void alterTableColumnStatistics(ObjectPath tablePath, CatalogColumnStatistics columnStatistics, boolean ignoreIfNotExists) throws TableNotExistException, CatalogException, TablePartitionedException {

    }

    @Override
    public void alterPartitionStatistics(ObjectPath tablePath, CatalogPartitionSpec partitionSpec, CatalogTableStatistics partitionStatistics, boolean ignoreIfNotExists) throws PartitionNotExistException, CatalogException {

    }

    @Override
    public void alterPartitionColumnStatistics(ObjectPath tablePath, CatalogPartitionSpec partitionSpec, CatalogColumnStatistics columnStatistics, boolean ignoreIfNotExists) throws PartitionNotExistException, CatalogException {

    }

    /**
     * notifyObserver passes this configuration to observers on each notification.
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Replaces the instance that later lookups, the CDC option and observers work with; values
     * already written to the old instance do not carry over.
     */
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public CatalogBaseTable getCatalogTable(String catalog, String database, String table) throws TableNotExistException {
        try {
            // For memory-database tables, two per-table flags are written before the metadata
            // fetch so the handler can read them. For example, table orders gets
            // orders.connections.mem=true and orders.connections.use.sink.schema=true.
            if (CatalogConstant.MEM_DB_NAME.equalsIgnoreCase(database)) {
                configuration.setString(table + "." + "connections.mem", "true");
                configuration.setString(table + "." + "connections.use.sink.schema", "true");
            }
            Map<String, String> meta = handler.getTableMeta(catalog, database, table, configuration);
            // The schema is first derived from the fetched metadata. If that yields null, it is
            // rebuilt from the remote field list. If that also yields null, because the table has
            // no fields, the table is reported as missing.
            TableSchema tableSchema = CatalogBridgeUtil.getTableSchema(meta, configuration, catalog, database, table);
            if (tableSchema == null) {
                tableSchema = buildTableSchema(catalog, database, table);
                if (tableSchema == null) {
                    throw new TableNotExistException(getName(), ObjectPath.fromString(database + "." + table));
                }
            }
            CatalogBaseTable catalogBaseTable = transformFromMeta(table, meta, tableSchema, configuration);
            notifyObserver(catalogBaseTable);
            return catalogBaseTable;
        } catch (TableNotExistException e) {
            throw e;
        } catch (Exception e) {
            throw new CatalogException(e);
        }
    }

    protected CatalogBaseTable transformFromMeta(String table, Map<String, String> meta, TableSchema tableSchema, Configuration configuration) throws Exception {
        // A transformer from getTransformer takes precedence; otherwise CatalogBridgeUtil builds
        // the catalog table.
        Optional<AbstractCatalogTransformer> transformer = getTransformer();
        if (transformer.isPresent()) {
            return transformer.get().transformToCatalogTable(table, meta, tableSchema, configuration);
        }
        return CatalogBridgeUtil.transformFromMeta(table, meta, tableSchema, configuration);
    }

    ////////////////////暂时为空////////////////////
    public Optional<AbstractCatalogTransformer> getTransformer() {
        // Empty here, so transformFromMeta always uses CatalogBridgeUtil unless a subclass
        // overrides this method.
        return Optional.empty();
    }

    public TableSchema buildTableSchema(String catalog, String database, String table) throws Exception {
        // A table missing from the service raises TableNotExistException here. A table with an
        // empty field list returns null instead.
        MetahubTableDTO metahubTable = handler.getTable(catalog, database, table);
        if (metahubTable == null) {
            throw new TableNotExistException(getName(), ObjectPath.fromString(database + "." + table));
        }
        return buildTableSchema(metahubTable);
    }

    /***
     * ROW和ARRAY<ROW不做特殊处理
     * 时间精度最大支持9，source类型里精度超过9的，则替换为3精度
     */
    public String chooseTypeValue(String sourceType, String type) {
        // An empty or null source type keeps the target type. A source type starting with ROW< or
        // ARRAY<ROW<, or a target type equal to array<row>, keeps the source type unchanged.
        if (StringUtils.isNotEmpty(sourceType)) {
            String sourceTypeUpper = sourceType.trim().toUpperCase();
            String typeUpper = type.trim().toUpperCase();
            if (sourceTypeUpper.startsWith("ROW<") || sourceTypeUpper.startsWith("ARRAY<ROW<")) {
                return sourceType;
            }
            if (type.trim().equalsIgnoreCase("array<row>")) {
                return sourceType;
            }

            // source类型带 TIMESTAMP 精度而 type 不带时，使用 source 类型
            if (sourceTypeUpper.contains("TIMESTAMP(") && !typeUpper.contains("TIMESTAMP(")) {
                Pattern p = Pattern.compile(".*\\((.*)\\).*"); // 数字保持在()内即可截取 从1开始计数
                Matcher m = p.matcher(sourceTypeUpper);
                if (m.matches()) {
                    try {
                        int precision = Integer.parseInt(m.group(1));
                        if (precision > 9) {
                            sourceType = sourceType.replace("(" + precision + ")", "(3)");
                        }
                    } catch (NumberFormatException e) {
                        LOG.error(">>> source type precision not number!");
                        sourceType = "timestamp(3)";
                    }
                }
                return sourceType;
            }
        }
        // Any other case keeps the target type; for example, source varchar(255) with type string
        // yields string.
        return type;
    }


    /**
     * Columns keep the order of the field list. Primary-key columns are collected in field order,
     * so a composite key follows that order too. A table with zero fields yields null, which
     * callers treat as a missing table.
     */
    public TableSchema buildTableSchema(MetahubTableDTO table) {
        int size = table.getFields().size();
        if (size > 0) {
            String[] colNames = new String[size];
            DataType[] colTypes = new DataType[size];
            List<String> primaryKeyList = new ArrayList<>();
            for (int index = 0; index < size; index++) {
                MetahubTableDTO.MetahubFileds fileds = table.getFields().get(index);
                colNames[index] = fileds.getName();
                String metahubSourceType = fileds.getSourceType();
                String metahubType = fileds.getType();
                // The source type is chosen only for nested rows or high-precision timestamps;
                // otherwise the type column is used.
                String type = chooseTypeValue(metahubSourceType, metahubType);
                colTypes[index] = ColumnUtil.getDataType(type, fileds);
                if (fileds.isPrimaryKey()) {
                    primaryKeyList.add(colNames[index]);
                }
            }
            TableSchema.Builder builder = new TableSchema.Builder().fields(colNames, colTypes);
            // A primary key is declared only when at least one field is flagged;
            // refreshExecutionContext checks for that key when setting the CDC option.
            if (primaryKeyList.size() > 0) {
                builder.primaryKey(primaryKeyList.toArray(new String[0]));
            }
            return builder.build();
        } else {
            LOG.error("{}.{}.{} has none fields.");
        }
        return null;
    }

    @Override
    public void registerObserver(CatalogObserver o) {
        // Registering under an existing identifier replaces the earlier observer.
        this.observers.put(o.identifier(), o);
    }

    @Override
    public void removeObserver(CatalogObserver o) {
        this.observers.remove(o.identifier());
    }

    @Override
    public void notifyObserver(CatalogBaseTable table) {
        // Matching uses the new-style connector option, and the key is case-sensitive. A table
        // with only the legacy connector.type key looks up the empty identifier, so it reaches an
        // observer only if one is registered under that identifier. At most one observer is called
        // per table.
        String identifier = table.getOptions().getOrDefault("connector", "");
        if (this.observers.containsKey(identifier)) {
            this.observers.get(identifier).doCreateTable(table, this.getConfiguration(), this.executionContext);
        }
    }
}
