/*
 * Copies user SET entries into both a Flink Configuration and a TableConfig's configuration. When
 * an entry is one of the three state idle-time keys, it recomputes the idle state retention range
 * from whichever of those keys the Configuration now holds. Explicit min and max keys take
 * precedence as a pair; otherwise the single idle-time key supplies the minimum and the maximum is
 * that plus five minutes.
 */
package com.netease.sloth.flink.sql.config;

import com.netease.sloth.kernel.common.util.time.MaginaTimeConverter;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.time.Time;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableConfigHelper {

    static final Logger LOGGER = LoggerFactory.getLogger(TableConfigHelper.class);

    /**
     * Each key is "magina.sql." plus the enum's name, for example "magina.sql.state.minIdleTime".
     */
    final static String MIN_STATE_IDLE_TIME_KEY = "magina.sql."+ParameterDefaultValue.STATE_MIN_RETAIN_TIME.getName();
    final static String MAX_STATE_IDLE_TIME_KEY = "magina.sql."+ParameterDefaultValue.STATE_MAX_RETAIN_TIME.getName();
    final static String STATE_IDLE_TIME_KEY = "magina.sql."+ParameterDefaultValue.STATE_IDLE_RETAIN_TIME.getName();

    // default stateTTL configuration for sql, minIdleRetentionTime and maxIdleRetentionTime should differ by 5 minutes
    public final static int STATE_IDLE_TIME_DIFF_MS = 5 * 60 * 1000;

    public static void initTableConfigAndConfigConfiguration(Map<String, String> userConfig, TableConfig tableConfig, Configuration configuration) {
        if (userConfig != null) {
            // Entries are applied one at a time, so the retention range is recomputed after every
            // matching key from everything stored so far; a null map does nothing.
            userConfig.forEach((k, v) -> processSetNode(k, v, tableConfig, configuration));
        }
    }

    public static void processSetNode(String key, String value, TableConfig tableConfig, Configuration configuration) {
        // to flink environment
        configuration.setString(key, value);

        tableConfig.getConfiguration().setString(key, value);

        LOGGER.info(String.format("set configure with key: [%s] and value [%s]", key, value));

        // Reading back from configuration rather than using only value lets a min key set earlier
        // pair with a max key set now.
        if (Arrays.asList(MIN_STATE_IDLE_TIME_KEY, MAX_STATE_IDLE_TIME_KEY, STATE_IDLE_TIME_KEY).contains(key)) {
            String minIdleTimeStr = configuration.getString(MIN_STATE_IDLE_TIME_KEY, "");
            String maxIdleTimeStr = configuration.getString(MAX_STATE_IDLE_TIME_KEY, "");
            String idleTimeStr = configuration.getString(STATE_IDLE_TIME_KEY, "");
            Time stateMinIdleTime = null;
            Time stateMaxIdleTime = null;
            // Both min and max must be non-blank; a lone min or max falls through to the single
            // idle-time key, and if that is blank too, no retention is set.
            if (StringUtils.isNotBlank(minIdleTimeStr) && StringUtils.isNotBlank(maxIdleTimeStr)) {
                stateMinIdleTime = Time.milliseconds(MaginaTimeConverter.getMilliSecondsTime(minIdleTimeStr));
                stateMaxIdleTime = Time.milliseconds(MaginaTimeConverter.getMilliSecondsTime(maxIdleTimeStr));
            } else if (StringUtils.isNotBlank(idleTimeStr)) {
                stateMinIdleTime = Time.milliseconds(MaginaTimeConverter.getMilliSecondsTime(idleTimeStr));
                // Example: an idle time that converts to 3600000 ms gives a min of 3600000 and a
                // max of 3900000.
                stateMaxIdleTime = Time.milliseconds(MaginaTimeConverter.getMilliSecondsTime(idleTimeStr) + STATE_IDLE_TIME_DIFF_MS);
            }

            if (stateMinIdleTime != null && stateMaxIdleTime != null) {
                // to table config
                tableConfig.setIdleStateRetentionTime(stateMinIdleTime, stateMaxIdleTime);
                LOGGER.info(String.format("set stateMinIdleTime %d , maxStateIdleTime %d",
                        stateMinIdleTime.toMilliseconds(), stateMaxIdleTime.toMilliseconds()));
            }
        }
    }
}
