package com.netease.sloth.flink.sql.table;

import com.netease.sloth.common.metahub.MetahubHandler;
import com.netease.sloth.flink.sql.api.table.BaseTableEnvironment;
import com.netease.sloth.flink.sql.catalog.CatalogConstant;
import com.netease.sloth.flink.sql.catalog.SlothCatalogManagerBuilder;
import com.netease.sloth.flink.sql.config.TableConfigHelper;
import com.netease.sloth.flink.sql.util.ConnectorConfigUtil;
import com.netease.sloth.kernel.common.constant.CommonConfig;

import java.util.Map;

import org.apache.flink.table.api.TableConfig;
import org.apache.flink.table.catalog.CatalogManager;
import org.apache.flink.table.catalog.FunctionCatalog;
import org.apache.flink.table.delegation.Executor;
import org.apache.flink.table.delegation.Planner;
import org.apache.flink.table.delegation.PlannerFactory;
import org.apache.flink.table.factories.ComponentFactoryService;
import org.apache.flink.table.module.ModuleManager;
import org.apache.flink.table.planner.delegation.ExecutorBase;

/**
 * The program's TableEnvBuilder: the user conf applied to the table config and to the
 * configuration the catalogs share, the executor of the chosen mode, and the catalogs backed by
 * metahub (reached through the user conf's metahub settings, else CommonConfig's).
 */
public class SlothTableEnvBuilder extends BaseTableEnvBuilder {

    private static final long serialVersionUID = 1L;

    @Override
    public BaseTableEnvironment build() {
        // The execution context, settings and executor mode must all be set beforehand; a missing
        // context or settings fails here or a few lines below.
        Map<String, String> userConf = slothExecutionContext.getUserConf();
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        TableConfig tableConfig = new TableConfig();
        // Environment settings go in first; the user conf and zone offset are applied after them.
        tableConfig.addConfiguration(settings.toConfiguration());
        TableConfigHelper.initTableConfigAndConfigConfiguration(userConf, tableConfig, configuration);
        ConnectorConfigUtil.setZoneOffsetIfPresent(slothExecutionContext, tableConfig, configuration);
        // The executor must exist before the catalog manager, which needs its execution config.
        // The cast below requires the chosen factory to produce an ExecutorBase.
        Executor executor = getExecutor(settings, executorMode);

        // Each metahub setting falls back to CommonConfig on its own, so the user conf may
        // override only some of them.
        MetahubHandler handler = new MetahubHandler(
                userConf.getOrDefault("metahub.api.url", CommonConfig.metahubApiHost),
                userConf.getOrDefault("metahub.app.key", CommonConfig.metahubApiApikey),
                userConf.getOrDefault("metahub.app.secret", CommonConfig.metahubApiSecret),
                userConf.getOrDefault("metahub.product.id", CommonConfig.productId));
        // The default database and catalog names are present unless initUserConf was skipped.
        CatalogManager catalogManager = new SlothCatalogManagerBuilder(handler, configuration,
                userConf.get(CatalogConstant.DEFAULT_DB), userConf.get(CatalogConstant.DEFAULT_CATALOG),
                slothExecutionContext.getSqlText(), slothExecutionContext)
                .build(classLoader, tableConfig.getConfiguration(),
                        ((ExecutorBase) executor).getExecutionEnvironment().getConfig());

        ModuleManager moduleManager = new ModuleManager();
        FunctionCatalog functionCatalog = new FunctionCatalog(tableConfig, catalogManager, moduleManager);
        Map<String, String> plannerProperties = settings.toPlannerProperties();
        // The planner comes last because it needs the executor, the function catalog and the
        // catalog manager.
        Planner planner = ComponentFactoryService.find(PlannerFactory.class, plannerProperties)
                .create(plannerProperties, executor, tableConfig, functionCatalog, catalogManager);
        return new BaseTableEnvironment(catalogManager, moduleManager, tableConfig, executor, functionCatalog,
                planner, settings.isStreamingMode(), classLoader, configuration, slothExecutionContext);
    }
}
