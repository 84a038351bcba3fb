/*
 * Bean holding a job's metahub settings, with one getter and setter per field: default catalog and
 * database, API key and secret, service URL, account, host, job id and the useExtra flag. The
 * fields are independent; nothing here checks or derives them.
 */
package com.netease.sloth.common.metahub;

/**
 * Metahub settings of a job, turned into user conf entries by MetaHubParamUtil.
 */
public class MetadataKernelParam {
    private String defaultCatalog;
    private String defaultDb;
    private String metahubApiKey;
    private String metahubApiSecret;
    private String metahubUrl;
    /**
     * Boxed, so it stays null until set. Unboxing the getter's result into an int would then throw
     * NullPointerException.
     */
    private Integer accountId;
    private String slothHost;
    /**
     * Boxed like accountId: null while unset.
     */
    private Integer slothJobId;
    /**
     * A primitive, so false until set, never null.
     */
    private boolean useExtra;

    public String getDefaultCatalog() {
        return defaultCatalog;
    }

    public void setDefaultCatalog(String defaultCatalog) {
        this.defaultCatalog = defaultCatalog;
    }

    public String getDefaultDb() {
        return defaultDb;
    }

    public void setDefaultDb(String defaultDb) {
        this.defaultDb = defaultDb;
    }

    public String getMetahubApiKey() {
        return metahubApiKey;
    }

    public void setMetahubApiKey(String metahubApiKey) {
        this.metahubApiKey = metahubApiKey;
    }

    public String getMetahubApiSecret() {
        return metahubApiSecret;
    }

    public void setMetahubApiSecret(String metahubApiSecret) {
        this.metahubApiSecret = metahubApiSecret;
    }

    public String getMetahubUrl() {
        return metahubUrl;
    }

    public void setMetahubUrl(String metahubUrl) {
        this.metahubUrl = metahubUrl;
    }

    /**
     * May return null; see the field.
     */
    public Integer getAccountId() {
        return accountId;
    }

    public void setAccountId(Integer accountId) {
        this.accountId = accountId;
    }

    public String getSlothHost() {
        return slothHost;
    }

    public void setSlothHost(String slothHost) {
        this.slothHost = slothHost;
    }

    /**
     * May return null when no job id was set.
     */
    public Integer getSlothJobId() {
        return slothJobId;
    }

    public void setSlothJobId(Integer slothJobId) {
        this.slothJobId = slothJobId;
    }

    public boolean isUseExtra() {
        return useExtra;
    }

    /**
     * Plain assignment; no other field changes with it.
     */
    public void setUseExtra(boolean useExtra) {
        this.useExtra = useExtra;
    }
}
