/*
 * Describes an HDFS filesystem connector for Flink's descriptor API. Each setter stores one value
 * in a private DescriptorProperties and returns this so calls can be chained. The keys come from
 * HDFSConstant, except for format, which is stored under the bare key "format".
 * toConnectorProperties exposes that map, which ConnectorDescriptor.toProperties combines with the
 * connector type and property version given to the constructor.
 */
package com.netease.sloth.flink.connector.filesystem.transformer;

import java.util.Map;

import org.apache.flink.annotation.PublicEvolving;
import org.apache.flink.table.descriptors.ConnectorDescriptor;
import org.apache.flink.table.descriptors.DescriptorProperties;

@PublicEvolving
public class Hdfs extends ConnectorDescriptor {

    /**
     * Built with the default constructor, which normalizes keys to lower case; every key written
     * here is already lower case.
     */
    private final DescriptorProperties properties = new DescriptorProperties();

    public Hdfs() {
        // Type filesystem, property version 1, and false so no separate format descriptor is
        // required.
        super(HDFSConstant.CONNECTOR_TYPE_VALUE_HDFS, 1, false);
    }

    /**
     * hdfs file path
     */
    public Hdfs path(String path) {
        properties.putString(HDFSConstant.HDFS_PATH, path);
        return this;
    }

    /**
     * hdfs core-site.xml
     */
    public Hdfs coreSiteXmlPath(String coreSizeXmlPath) {
        // TableMetaStoreFactory reads this key, encodes the value unless is.file.name.encrypt is
        // off, then searches the class path, so the value acts as a resource name rather than a
        // direct file path.
        properties.putString(HDFSConstant.CORE_SITE, coreSizeXmlPath);
        return this;
    }

    /**
     * hdfs hdfs-site.xml
     */
    public Hdfs hdfsSiteXmlPath(String hdfsSiteXmlPath) {
        properties.putString(HDFSConstant.HDFS_SITE, hdfsSiteXmlPath);
        return this;
    }

    /**
     * hdfs krb5.ini
     */
    public Hdfs hdfsKrb5ConfName(String hdfsKrb5ConfFilePath) {
        properties.putString(HDFSConstant.KRB5_CONF, hdfsKrb5ConfFilePath);
        return this;
    }

    /**
     * hdfs keyTab
     */
    public Hdfs hdfsKeyTab(String hdfsKeyTabFilePath) {
        // Like krb.conf, read through the overload without a default, so leaving it unset matters
        // only when auth.method is kerberos.
        properties.putString(HDFSConstant.KEYTAB, hdfsKeyTabFilePath);
        return this;
    }

    /**
     * hdfs keyTabLoginUser
     */
    public Hdfs hdfsKeyTabLoginPrincipal(String hdfsKeyTabLoginUser) {
        properties.putString(HDFSConstant.KEYTAB_LOGIN_USER, hdfsKeyTabLoginUser);
        return this;
    }

    public Hdfs isRelatedMammunt(Boolean isRelatedMammunt) {
        properties.putBoolean(HDFSConstant.IS_RELEATED_MAMMUNT, isRelatedMammunt);
        return this;
    }

    /**
     * hdfs charset
     */
    public Hdfs charset(String charset) {
        properties.putString(HDFSConstant.CHARSET, charset);
        return this;
    }

    /**
     * hdfs checkInterval
     */
    public Hdfs checkInterval(Long checkInterval) {
        // The boxed setters here and below are called by HdfsCatalogTransformer only with values
        // present in the metadata.
        properties.putLong(HDFSConstant.BUCKET_CHECK_INTERVAL, checkInterval);
        return this;
    }

    /**
     * hdfs maxPartSize
     */
    public Hdfs maxPartSize(Long maxPartSize) {
        properties.putLong(HDFSConstant.BUCKET_PART_SIZE, maxPartSize);
        return this;
    }

    /**
     * hdfs rolloverInterval
     */
    public Hdfs rolloverInterval(Long rolloverInterval) {
        properties.putLong(HDFSConstant.BUCKET_ROLLOVER_INTERVAL, rolloverInterval);
        return this;
    }

    /**
     * hdfs inactivityInterval
     */
    public Hdfs inactivityInterval(Long inactivityInterval) {
        properties.putLong(HDFSConstant.BUCKET_INACTIVITY_INTERVAL, inactivityInterval);
        return this;
    }

    /**
     * hdfs write format
     */
    public Hdfs format(String formatType) {
        // Written under the plain key "format"; HdfsCatalogTransformer passes "parquet-easy" here
        // in place of "parquet".
        properties.putString("format", formatType);
        return this;
    }
    /**
     * hdfs parquet rowGroupSize
     */
    public Hdfs rowGroupSize(Integer rowGroupSize) {
        properties.putInt(HDFSConstant.ROW_GROUP_SIZE, rowGroupSize);
        return this;
    }

    /**
     * hdfs parquet compression
     */
    public Hdfs compression(String compression) {
        // Also read by TableMetaStoreFactory, which hands it to the TableMetaStore builder when
        // present.
        properties.putString(HDFSConstant.COMPRESSION, compression);
        return this;
    }
    /**
     * hdfs partPrefix
     */
    public Hdfs partPrefix(String partPrefix) {
        properties.putString(HDFSConstant.PART_PREFIX, partPrefix);
        return this;
    }
    /**
     * hdfs partSuffix
     */
    public Hdfs partSuffix(String partSuffix) {
        properties.putString(HDFSConstant.PART_SUFFIX, partSuffix);
        return this;
    }
    /**
     * hdfs partitionDefaultName
     */
    public Hdfs partitionDefaultName(String partitionDefaultName) {
        properties.putString(HDFSConstant.PARTITION_DEFAULT_NAME, partitionDefaultName);
        return this;
    }
    /**
     * hdfs partitionKeys
     */
    public Hdfs partitionKeys(String partitionKeys) {
        properties.putString(HDFSConstant.PARTITION_KEYS, partitionKeys);
        return this;
    }

    @Override
    protected Map<String, String> toConnectorProperties() {
        // Holds only what the setters stored; connector.type and connector.property-version are
        // added by the inherited toProperties.
        return properties.asMap();
    }
}
