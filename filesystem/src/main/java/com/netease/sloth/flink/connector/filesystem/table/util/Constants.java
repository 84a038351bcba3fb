/*
 * Holds the YARN ship directory name and its slash-wrapped path form.
 */
package com.netease.sloth.flink.connector.filesystem.table.util;

public class Constants {

    public static final String YARN_SHIP_FILE = "zz_sloth";
    public static final String YARN_SHIP_FILE_PATH = "/" + YARN_SHIP_FILE + "/";

}
