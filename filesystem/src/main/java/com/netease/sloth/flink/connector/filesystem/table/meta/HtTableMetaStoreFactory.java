/*
 * Derives Hive and file locations from table properties: the Hive conf directory is the parent of
 * the configured path. File names keep their directories, and only the last segment goes through
 * the inherited getRealFileName. Both getFileName overloads read the encryption flag the same way
 * and share one path transform.
 */
package com.netease.sloth.flink.connector.filesystem.table.meta;

import com.netease.sloth.flink.connector.filesystem.table.util.Constants;
import com.netease.sloth.flink.connector.filesystem.transformer.HDFSConstant;

import java.util.Map;

import org.apache.flink.core.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtTableMetaStoreFactory extends TableMetaStoreFactory{

    private static final Logger LOG = LoggerFactory.getLogger(HtTableMetaStoreFactory.class);

    @Override
    public String getHiveConfDir(final Map<String, String> props) {
        String hiveConfDir = props.get("hive-conf-dir");

        // For example, "/etc/hive/conf/hive-site.xml" yields "/etc/hive/conf".
        Path path = new Path(hiveConfDir);
        return path.getParent().toString();
    }

    @Override
    public String getFileName(final Map<String, String> properties, String key, final String defaultValue) {
        // An absent property means true, and any value other than "true" (case ignored) means
        // false.
        boolean fileNameMD5Encrypt = Boolean.parseBoolean(properties.getOrDefault(HDFSConstant.IS_FILE_NAME_ENCRYPT, "true"));
        String value = properties.getOrDefault(key, defaultValue);

        return getRealFileAfterTransform(value, fileNameMD5Encrypt);
    }

    @Override
    public String getFileName(Map<String, String> properties, String key) {
        boolean fileNameMD5Encrypt = Boolean.parseBoolean(properties.getOrDefault(HDFSConstant.IS_FILE_NAME_ENCRYPT, "true"));
        // No default applies here, so a missing key passes null on.
        String value = properties.get(key);

        return getRealFileAfterTransform(value, fileNameMD5Encrypt);
    }

    /**
     * Transforms only the last path segment; a bare file name is placed under "/zz_sloth/".
     */
    private static String getRealFileAfterTransform(String fileNameParam, boolean isFileNameEncrypt) {
        // For example, "a/b/c.txt" gives three parts and only "c.txt" is rewritten. "/c.txt" gives
        // two parts and keeps its leading slash. "dir/" gives one part, since split drops trailing
        // empty strings.
        String[] filePathList = fileNameParam.split("/");
        int len = filePathList.length;
        if (len >= 2) {
            filePathList[len-1] = getRealFileName(filePathList[len - 1], isFileNameEncrypt);
            return String.join("/", filePathList);
        } else {
            return Constants.YARN_SHIP_FILE_PATH + getRealFileName(fileNameParam, isFileNameEncrypt);
        }
    }
}
