/*
 * Builds a job's CatalogManager in two steps. build first creates a SlothCatalog as the default
 * catalog, named after defaultCatalog, then registerCatalogFromMetahub adds the other catalogs.
 * buildCatalogWithDSDTO makes each SlothCatalog with the shared defaultDB, configuration, handler
 * and execution context, and attaches observers found by ServiceLoader.
 */
package com.netease.sloth.flink.sql.catalog;

import com.netease.sloth.common.metahub.MetahubHandler;
import com.netease.sloth.flink.sql.api.context.ExecutionContext;
import com.netease.sloth.kernel.common.domain.metahub.dto.DatasourceDTO;

import java.util.ServiceLoader;

import org.apache.flink.api.common.ExecutionConfig;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.catalog.CatalogManager;

/**
 * Builds the catalog manager of a job: the default SlothCatalog, then the catalogs registered from
 * metahub. Every catalog gets the CatalogObservers found on the class path.
 */
public class SlothCatalogManagerBuilder extends BaseCatalogManagerBuilder {

    public SlothCatalogManagerBuilder(MetahubHandler handler, Configuration configuration, String defaultDB,
                                      String defaultCatalog, String sqlText, ExecutionContext executionContext) {
        super(handler, configuration, defaultDB, defaultCatalog, sqlText, executionContext);
    }

    public CatalogManager build(ClassLoader classLoader, ReadableConfig config, ExecutionConfig executionConfig) {
        // The default catalog's DTO carries only a name, since only getName is read when building
        // the catalog.
        DatasourceDTO defaultDTO = new DatasourceDTO();
        defaultDTO.setName(defaultCatalog);
        CatalogManager catalogManager = CatalogManager.newBuilder()
                .classLoader(classLoader)
                .config(config)
                .executionConfig(executionConfig)
                .defaultCatalog(defaultCatalog, buildCatalogWithDSDTO(defaultDTO, true))
                .build();
        // Runs after the manager exists, so the default catalog and database are already set when
        // metahub catalogs are added.
        registerCatalogFromMetahub(catalogManager);
        return catalogManager;
    }

    @Override
    protected SlothCatalog buildCatalogWithDSDTO(DatasourceDTO metaDatasource, boolean isDefault) {
        // Every catalog gets the same defaultDB, configuration, handler and execution context;
        // only the name differs.
        SlothCatalog catalog = new SlothCatalog(metaDatasource.getName(), defaultDB, configuration, handler, executionContext);
        // Each call loads afresh, so every catalog gets its own observer instances. The load uses
        // the thread context class loader, not the classLoader passed to build.
        ServiceLoader.load(CatalogObserver.class).forEach(catalog::registerObserver);
        return catalog;
    }
}
