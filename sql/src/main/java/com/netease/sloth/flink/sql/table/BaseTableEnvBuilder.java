/*
 * Turns the pieces a table-environment builder collects through chained setters (execution
 * context, environment settings, executor mode) into a Flink Executor. withExecutionContext stores
 * the context and immediately writes default catalog and database entries into the map its
 * getUserConf returns. The context therefore has to be set before getExecutor runs in
 * "sloth-executor" mode, which reads that same map. getExecutor starts from the settings' executor
 * properties, adds a mode marker and a factory class name, and lets Flink's
 * ComponentFactoryService pick the ExecutorFactory matching those properties.
 */
package com.netease.sloth.flink.sql.table;

import com.netease.sloth.flink.sql.api.context.ExecutionContext;
import com.netease.sloth.flink.sql.api.table.TableEnvBuilder;
import com.netease.sloth.flink.sql.catalog.CatalogConstant;
import com.netease.sloth.flink.sql.planner.LocalExecutorFactory;
import com.netease.sloth.flink.sql.planner.SlothExecutorFactory;

import java.util.Map;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.delegation.Executor;
import org.apache.flink.table.delegation.ExecutorFactory;
import org.apache.flink.table.factories.ComponentFactoryService;
import org.apache.flink.util.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTableEnvBuilder implements TableEnvBuilder {
    private final static Logger LOG = LoggerFactory.getLogger(BaseTableEnvBuilder.class);
    protected Configuration configuration = new Configuration();
    private static final long serialVersionUID = 1L;
    protected ExecutionContext slothExecutionContext;
    protected transient EnvironmentSettings settings;
    protected String executorMode;
    private Map<String, String> userConfig;

    @Override
    public TableEnvBuilder withExecutionContext(ExecutionContext slothExecutionContext) {
        this.slothExecutionContext = slothExecutionContext;
        // Done here rather than lazily so the defaults are in the user config before any catalog
        // or executor code reads it.
        initUserConf();
        return this;
    }

    @Override
    public TableEnvBuilder withSettings(EnvironmentSettings settings) {
        this.settings = settings;
        return this;
    }

    @Override
    public TableEnvBuilder withExecutorMode(String executorMode) {
        this.executorMode = executorMode;
        return this;
    }

    /**
     * Joins the package name and simple name; for a top-level class this gives the same string as
     * Class.getName.
     */
    protected String getClassName(Class cls) {
        return cls.getPackage().getName() + "." + cls.getSimpleName();
    }

    protected Executor getExecutor(EnvironmentSettings settings, String executorMode) {
        // Mode-specific keys are added on top of what the settings already produce, overwriting
        // entries with the same key.
        Map<String, String> executorProperties = settings.toExecutorProperties();
        if ("local-executor".equals(executorMode)) {
            executorProperties.put("executor-mode", "local-executor");
            executorProperties.put("class-name", getLocalExecutorFactoryClassName());
        } else if ("sloth-executor".equals(executorMode)) {
            executorProperties.put("executor-mode", "sloth-executor");
            executorProperties.put("class-name", getClassName(SlothExecutorFactory.class));
            // Only these three checkpoint keys are copied, and each only if the user set it; a
            // missing context here throws a NullPointerException.
            Map<String, String> userConf = this.slothExecutionContext.getUserConf();
            setPropertiesIfPresent(executorProperties, userConf, "checkpointInterval");
            setPropertiesIfPresent(executorProperties, userConf, "checkpointMode");
            setPropertiesIfPresent(executorProperties, userConf, "checkpointTimeout");
        } else {
            // Any other value, including null, is rejected before a factory lookup is attempted.
            throw new RuntimeException("unknown executor-mode:" + executorMode);
        }
        // The lookup matches the whole property map, so the "class-name" and "executor-mode"
        // entries above decide which factory is created.
        return ComponentFactoryService.find(ExecutorFactory.class, executorProperties).create(executorProperties);
    }

    /**
     * Protected so a subclass can substitute a different local factory class.
     */
    protected String getLocalExecutorFactoryClassName(){
        return getClassName(LocalExecutorFactory.class);
    }

    /**
     * Keys are lowercased on the way in, e.g. "checkpointInterval" becomes "checkpointinterval" in
     * the executor properties.
     */
    private void setPropertiesIfPresent(Map<String, String> executorProperties, Map<String, String> userConf, String key) {
        if (userConf.containsKey(key)) {
            executorProperties.put(key.toLowerCase(), userConf.get(key));
            LOG.info("set executor properties:  " + key.toLowerCase() + " = " + userConf.get(key));
        }
    }

    private void initUserConf() {
        userConfig = slothExecutionContext.getUserConf();
        // putIfAbsent keeps any catalog or database the user already configured.
        userConfig.putIfAbsent(CatalogConstant.DEFAULT_CATALOG, "magina_catalog");
        userConfig.putIfAbsent(CatalogConstant.DEFAULT_DB, "magina_database");
    }

    public Configuration getConfiguration() throws ConfigurationException {
        return configuration;
    }
}
