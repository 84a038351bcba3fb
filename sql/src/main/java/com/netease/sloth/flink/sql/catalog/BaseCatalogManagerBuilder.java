/*
 * Registers Flink catalogs into a CatalogManager, building them from metahub datasources;
 * subclasses decide how each datasource becomes a SlothCatalog. The constructor resolves the
 * datasource behind the default catalog once. registerCatalogFromMetahub then registers either
 * every datasource metahub lists or, when lazy instancing is on (the option's default), only the
 * names the SQL parser finds in the job's SQL text. In both modes a datasource whose name equals
 * the default catalog, ignoring case, is skipped. Any failure while building a catalog is rethrown
 * unchecked.
 */
package com.netease.sloth.flink.sql.catalog;

import com.netease.sloth.common.metahub.MetahubHandler;
import com.netease.sloth.flink.sql.api.context.ExecutionContext;
import com.netease.sloth.flink.sql.api.exception.UncheckedException;
import com.netease.sloth.flink.sql.api.parse.SqlParser;
import com.netease.sloth.flink.sql.shim.FlinkShim;
import com.netease.sloth.kernel.common.domain.metahub.dto.DatasourceDTO;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.catalog.CatalogManager;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseCatalogManagerBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(BaseCatalogManagerBuilder.class);

    protected final MetahubHandler handler;

    protected final Configuration configuration;

    protected String defaultDB;

    protected String defaultCatalog;

    /**
     * Used only in lazy mode, to pull catalog names out of sqlText.
     */
    private final SqlParser catalogSqlParser = FlinkShim.getSqlParse();

    private final String sqlText;

    protected final ExecutionContext executionContext;

    // defaultCatalog 对应的数据源
    protected String defaultDatasource = null;

    public BaseCatalogManagerBuilder(MetahubHandler handler, Configuration configuration, String defaultDB, String defaultCatalog, String sqlText, ExecutionContext executionContext) {
        this.handler = handler;
        this.configuration = configuration;
        this.defaultDB = defaultDB;
        this.defaultCatalog = defaultCatalog;
        this.sqlText = sqlText;
        this.executionContext = executionContext;
        if (defaultCatalog != null) {
            // The lookup happens once, at construction. With a null defaultCatalog,
            // defaultDatasource stays null and getDefaultDatasource returns null.
            this.defaultDatasource = handler.getDSOfDefaultCatalog(defaultCatalog);
        }
    }

    protected String getDefaultDatasource() {
        return defaultDatasource;
    }

    protected void registerCatalogFromMetahub(CatalogManager catalogManager) {
        Preconditions.checkNotNull(catalogManager);
        // LAZY_INSTANCE_CATALOG defaults to true, so the full metahub scan runs only when the
        // option is explicitly set to false.
        boolean lazyLoad = configuration.getBoolean(CatalogConstant.LAZY_INSTANCE_CATALOG);
        if (!lazyLoad) {
            LOG.info("{} is false, so this Builder will load all catalogs from metahub.", CatalogConstant.LAZY_INSTANCE_CATALOG.key());
            for (DatasourceDTO datasource : this.handler.listDatasource()) {
                registerCatalog(catalogManager, datasource);
            }
        } else {
            LOG.info("{} is true, so this Builder will only load needed catalogs from metahub by regex sqlText.", CatalogConstant.LAZY_INSTANCE_CATALOG.key());
            Set<String> catalogs = catalogSqlParser.parseCatalogs(sqlText);
            if(CollectionUtils.isEmpty(catalogs)) {
                LOG.debug("No catalogs are found in SqlText:{}. \n May be this is a DDL Job.",sqlText);
            } else {
                catalogs.forEach(catalog -> LOG.info("parse from sql and return catalog:{}",catalog));
            }
            catalogs.forEach(dsName -> {
                // A name found in the SQL that metahub has no datasource for, such as the default
                // catalog named in full, is not registered here.
                DatasourceDTO dto = handler.getDataSource(dsName);
                if (dto == null) {
                    return;
                }
                // If metahub's name differs from the SQL name by more than letter case, the DTO is
                // renamed, so the catalog is registered under the name the SQL references. A
                // difference only in case keeps metahub's spelling.
                if( !dsName.equalsIgnoreCase(dto.getName())) {
                    // 使用 SQL 中的名字作为 catalog 名
                    dto.setName(dsName);
                }
                registerCatalog(catalogManager, dto);
            });
        }
    }

    private void registerCatalog(CatalogManager catalogManager, DatasourceDTO dto) {
        // defaultCatalog may be null, as the constructor allows; then no catalog is skipped here.
        if (dto.getName().equalsIgnoreCase(this.defaultCatalog)) {
            // 默认 catalog 不在此处注册
            return;
        }
        // isDefault is false because a datasource matching the default catalog has already
        // returned above.
        SlothCatalog catalog = buildCatalogWithDTOWrapper(dto, false);
        catalogManager.registerCatalog(catalog.getName(), catalog);
        LOG.info("register catalog: " + catalog.getName() + " with class: " + catalog.getClass().getSimpleName());
    }

    private SlothCatalog buildCatalogWithDTOWrapper(DatasourceDTO metaCatalog, boolean isDefault) {
        try {
            // Wrapping checked exceptions in UncheckedException lets this run inside the forEach
            // lambda of registerCatalogFromMetahub, which cannot throw checked exceptions.
            return buildCatalogWithDSDTO(metaCatalog, isDefault);
        } catch (Throwable throwable) {
            throw new UncheckedException(throwable);
        }
    }

    /**
     * @param metaDatasource 数据源信息
     * @param isDefault      该数据源是否作为默认数据源
     * @return SlothCatalog类型数据源
     * @throws Exception 抛出异常
     */
    protected abstract SlothCatalog buildCatalogWithDSDTO(DatasourceDTO metaDatasource, boolean isDefault) throws Exception;

}
