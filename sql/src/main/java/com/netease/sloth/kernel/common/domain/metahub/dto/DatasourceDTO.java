package com.netease.sloth.kernel.common.domain.metahub.dto;

/**
 * A datasource of metahub. defaultCatalog names the default catalog it stands behind, if any.
 */
public class DatasourceDTO {
    private String name;
    private String defaultCatalog;

    /**
     * Both fields stay null until their setters are called.
     */
    public DatasourceDTO() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultCatalog() {
        return defaultCatalog;
    }

    public void setDefaultCatalog(String defaultCatalog) {
        this.defaultCatalog = defaultCatalog;
    }
}
