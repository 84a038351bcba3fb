/*
 * Loads flink.properties once, at class initialization, and exposes selected entries as constants,
 * each falling back to a built-in default when its key is absent. The static block runs before the
 * constant initializers only because it appears above them in the source; moving the constants
 * above it would make each read hit a null config. Any load failure logs the error and ends the
 * JVM with status -1.
 */
package com.netease.sloth.flink.sql.config;

import java.io.File;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ConfigurationUtils;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sloth util class for configuration and constants.
 */
public class SlothConfig {

    private final static Logger LOG = LoggerFactory.getLogger(SlothConfig.class);
    private static final String CONF_FILENAME = "flink.properties";
    /**
     * Assigned only in the static block below and read by every constant initializer during class
     * initialization.
     */
    private static volatile Configuration config = null;

    static {
        Configurations configs = new Configurations();
        try {
            // The relative file name is resolved against the JVM's current working directory.
            config = configs.properties(new File(CONF_FILENAME));
            LOG.info("Loaded configuration file '{}', properties: {}", CONF_FILENAME, ConfigurationUtils.toString(config));
        } catch (Throwable t) {
            LOG.error("Load configuration file '{}' failed.", CONF_FILENAME);
            // Exiting here stops the process before any constant below would read a null config.
            System.exit(-1);
        }
    }

    public static final String FLINK_CONF_YAML = SlothConfig.config.getString("flink.conf.yaml", "flink-conf.yaml");
    public static final Long DEFAULT_CHECKPOINT_INTERVAL = SlothConfig.config.getLong("default.checkpoint.interval", 60L);
    /**
     * The default is 60 * 60 = 3600, sixty times the interval's default.
     */
    public static final Long DEFAULT_CHECKPOINT_TIMEOUT = SlothConfig.config.getLong("default.checkpoint.timeout", 60L * 60L);
    public static final Long SQL_EXEC_MINIBATCH_SIZE = SlothConfig.config.getLong("sql.exec.mini-batch.size", 10000);
    public static final String TIME_ZONE_ID = SlothConfig.config.getString("time.zone.id", "GMT+08:00");

    public static final long ROCKSDB_BLOCK_SIZE = SlothConfig.config.getLong("rocksdb.block.size", 256 * 1024);
    /**
     * The default 256 * 1024 * 1024 = 268435456 is computed in int arithmetic, which stays below
     * Integer.MAX_VALUE before widening to long.
     */
    public static final long ROCKSDB_BLOCK_CACHE_SIZE = SlothConfig.config.getLong("rocksdb.block.cache.size", 256 * 1024 * 1024);
    public static final long ROCKSDB_TARGET_FILE_SIZE = SlothConfig.config.getLong("rocksdb.target.file.size", 256 * 1024 * 1024);
    public static final long ROCKSDB_WRITE_BUFFER_SIZE = SlothConfig.config.getLong("rocksdb.write.buffer.size", 256 * 1024 * 1024);
    public static final long ROCKSDB_CF_WRITE_BUFFER_SIZE = SlothConfig.config.getLong("rocksdb.cf.write.buffer.size", 32 * 1024 * 1024);
    public static final int ROCKSDB_CF_WRITE_BUFFER_NUM = SlothConfig.config.getInt("rocksdb.cf.write.buffer.num", 2);
    public static final int ROCKSDB_CF_MIN_BUFFER_TO_MERGE = SlothConfig.config.getInt("rocksdb.cf.min.buffer.to.merge", 1);
    public static final int ROCKSDB_CF_NUM_COMPACTION_TRIGGER = SlothConfig.config.getInt("rocksdb.cf.num.compaction.trigger", 2);
    public static final int ROCKSDB_CF_NUM_SLOWDOWN_TRIGGER = SlothConfig.config.getInt("rocksdb.cf.num.slowdown.trigger", 10);
    public static final int ROCKSDB_CF_NUM_STOP_TRIGGER = SlothConfig.config.getInt("rocksdb.cf.num.stop.trigger", 12);

}
