/*
 * Turns connector properties into a TableMetaStore. Site, keytab and krb5 file names come from
 * getFileName, which by default passes each name through CommonUtil.getMD5, and findResourceName
 * looks the result up through the thread's context class loader. createTableMetaStore requires
 * hdfs-site and core-site files to exist and adds compression if it is set. It picks simple or
 * kerberos auth from auth.method, and when withHive is true it also requires and adds a hive-site
 * file before building.
 */
package com.netease.sloth.flink.connector.filesystem.table.meta;

import com.netease.sloth.flink.connector.filesystem.transformer.HDFSConstant;
import com.netease.sloth.flink.sql.util.ResourceUtil;
import com.netease.sloth.kernel.common.util.CommonUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.flink.shaded.guava18.com.google.common.base.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Factory to create {@link TableMetaStore}. */
public class TableMetaStoreFactory {
    private static final Logger LOG = LoggerFactory.getLogger(TableMetaStoreFactory.class);

    /**
     * The site-file checks run before auth.method is read, so a missing hdfs-site or core-site
     * file fails first even when the auth method is also unsupported.
     */
    public TableMetaStore createTableMetaStore(Map<String, String> props,boolean withHive) throws Exception {
        String hdfsSite = getFileName(props,HDFSConstant.HDFS_SITE,"hdfs-site.xml");
        String coreSite = getFileName(props,HDFSConstant.CORE_SITE,"core-site.xml");
        String authMethod = props.get("auth.method");
        String hdfsSitePath =  findResourceName(hdfsSite);
        String coreSitePath = findResourceName(coreSite);
        LOG.info("hdfsSiteName: {}",hdfsSite);
        LOG.info("coreSiteName: {}",coreSite);
        LOG.info("hdfsSitePath: {}",hdfsSitePath);
        LOG.info("coreSitePath: {}",coreSitePath);
        // A null lookup or a path that does not exist on disk throws IllegalStateException naming
        // the requested, possibly encoded, file name.
        Preconditions.checkState(hdfsSitePath != null && Files.exists(Paths.get(hdfsSitePath)),"There should be a hdfs-site.xml file(fileName=%s)",hdfsSite);
        Preconditions.checkState(coreSitePath != null && Files.exists(Paths.get(coreSitePath)),"There should be a core-site.xml file(fileName=%s)",coreSite);
        TableMetaStore.Builder builder = TableMetaStore.builder()
                .withHdfsSitePath(hdfsSitePath)
                .withCoreSitePath(coreSitePath);
        if(props.containsKey(HDFSConstant.COMPRESSION)){
            builder.withCompression(props.get(HDFSConstant.COMPRESSION));
        }
        // Matching ignores case; a missing auth.method is null, matches neither branch and ends in
        // the RuntimeException below.
        if ("simple".equalsIgnoreCase(authMethod)) {
            String simpleUserName = props.get("simple.user.name");
            builder.withSimpleAuth(simpleUserName);
        } else if ("kerberos".equalsIgnoreCase(authMethod)) {
            String krbLoginUser = props.get(HDFSConstant.KEYTAB_LOGIN_USER);
            // Unlike the site files, keytab and krb5 use the overload with no default and are not
            // checked for existence here; an absent key hands null on to getRealFileName.
            String keytabPath =  findResourceName(getFileName(props,HDFSConstant.KEYTAB));
            String krb5ConfPath = findResourceName(getFileName(props,HDFSConstant.KRB5_CONF));
            builder.withKrbAuth(keytabPath,krb5ConfPath,krbLoginUser);
        } else {
            throw new RuntimeException(String.format("this %s=%s is not supported", "auth.method",authMethod));
        }
        if(withHive){
            String hiveSite = getFileName(props,"hive-site","hive-site.xml");
            String hiveSitePath = findResourceName(hiveSite);
            LOG.info("hiveSitePath: {}",hiveSitePath);
            Preconditions.checkState(hiveSitePath != null && Files.exists(Paths.get(hiveSitePath)),"There should be a hive-site.xml file(fileName=%s)",hiveSite);
            builder.withMetaStoreSitePath(hiveSitePath);
        }
        return builder.build();
    }

    public String getHiveConfDir(Map<String, String> props) {
        return props.get("hive-conf-dir");
    }

    public String getFileName(Map<String, String> properties, String key, final String defaultValue){
        // Only the text "true", in any case, turns encoding on, and the default is "true"; so
        // "TRUE" encodes the name while "yes" or "false" leaves it raw.
        boolean fileNameMD5Encrypt = Boolean.parseBoolean(properties.getOrDefault(HDFSConstant.IS_FILE_NAME_ENCRYPT, "true"));
        String value = properties.getOrDefault(key, defaultValue);
        return getRealFileName(value, fileNameMD5Encrypt);
    }

    public String getFileName(Map<String, String> properties, String key){
        boolean fileNameMD5Encrypt = Boolean.parseBoolean(properties.getOrDefault(HDFSConstant.IS_FILE_NAME_ENCRYPT, "true"));
        String value = properties.get(key);
        return getRealFileName(value, fileNameMD5Encrypt);
    }

    public static String getRealFileName(String fileName, boolean isFileNameEncrypt) {
        return isFileNameEncrypt ? CommonUtil.getMD5(fileName) : fileName;
    }

    /**
     * Logs the class loader's URLs on every call, then returns ResourceUtil's match; the site-file
     * callers treat a null result as a missing file.
     */
    private String findResourceName(String name){
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        LOG.info("class loader paths: {}", ResourceUtil.getClassloaderUrl(classLoader));
        return ResourceUtil.findResourceName(name, classLoader);
    }
}
