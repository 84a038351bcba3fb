package com.netease.sloth.kernel.common.notebook.configs;

/**
 * Keys of the notebook configuration document.
 */
public class WebConfigKey {
    /**
     * Each value must match a JSON field name exactly, so renaming a value changes which field is
     * read.
     */
    public static final String JOB_ID = "jobId";
    public static final String JOB_NAME = "jobName";
    public static final String LINEAGE_URL = "lineageUrl";
    public static final String METAHUB_URL = "metahubUrl";
    public static final String METAHUB_APP_KEY = "metahubAppKey";
    public static final String METAHUB_APP_SECRET_KEY = "metahubAppSecretKey";
    public static final String PRODUCT_ID = "productId";
    // the key of the block to run up to; absent runs all blocks
    public static final String BLOCK_KEY = "blockKey";
}
