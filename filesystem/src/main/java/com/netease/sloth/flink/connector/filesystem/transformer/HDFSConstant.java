/*
 * Property keys and fixed values shared by the Hdfs descriptor, HdfsCatalogTransformer and
 * TableMetaStoreFactory.
 */
package com.netease.sloth.flink.connector.filesystem.transformer;

public class HDFSConstant {

    /**
     * connector.type
     */
    public static final String CONNECTOR_TYPE_VALUE_HDFS = "filesystem";
    /**
     * 写入 hdfs pathname
     */
    public static final String HDFS_PATH = "path";
    /**
     * core site xml path
     */
    public static final String CORE_SITE = "core-site";
    /**
     * hdfs site xml path
     */
    public static final String HDFS_SITE = "hdfs-site";
    /**
     * hdfs krb5.ini file path
     */
    public static final String KRB5_CONF = "krb.conf";
    /**
     * hdfs keytab file path
     */
    public static final String KEYTAB = "krb.keytab";
    /**
     * hdfs access user
     */
    public static final String KEYTAB_LOGIN_USER = "krb.principal";


    /**
     * The keys from here to BUCKET_INACTIVITY_INTERVAL are written by Hdfs; the four bucket keys
     * are stored as longs and IS_RELEATED_MAMMUNT as a boolean.
     */
    public static final String PART_PREFIX = "part.prefix";

    public static final String PART_SUFFIX = "part.suffix";

    public static final String IS_RELEATED_MAMMUNT = "is.related.mammunt";

    public static final String BUCKET_CHECK_INTERVAL = "bucket.check.interval";

    public static final String BUCKET_PART_SIZE = "part.size";

    public static final String BUCKET_ROLLOVER_INTERVAL = "rollover.interval";

    public static final String BUCKET_INACTIVITY_INTERVAL = "inactivity.interval";

    /**
     * hdfs charset
     */
    public static final String CHARSET = "charset";

    /**
     * Stored as an int by Hdfs.rowGroupSize.
     */
    public static final String ROW_GROUP_SIZE = "row.group.size";

    public static final String PARTITION_KEYS = "partition.keys";

    /**
     * Format values; HdfsCatalogTransformer rewrites FORMAT_PARQUET to "parquet-easy" before it
     * reaches the descriptor.
     */
    public static final String FORMAT_ROW = "row";
    public static final String FORMAT_JSON = "json";
    public static final String FORMAT_PARQUET = "parquet";

    /**
     * Read by TableMetaStoreFactory.getFileName with a default of "true", so file names are
     * encoded unless this is set to something else.
     */
    public static final String IS_FILE_NAME_ENCRYPT = "is.file.name.encrypt";
    public static final String PARTITION_DEFAULT_NAME = "partition.default-name";

    /**
     * compression
     */
    public static final String COMPRESSION = "compression";

}
