/*
 * Sets a TableConfig's local time zone: first from the execution context's zone offset if it has
 * one, then from a whole-hour "zone_offset.of_hour" configuration entry that overrides it.
 */
package com.netease.sloth.flink.sql.util;

import com.netease.sloth.flink.sql.api.context.ExecutionContext;

import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableConfig;

public class ConnectorConfigUtil {

    public static void setZoneOffsetIfPresent(ExecutionContext slothExecutionContext, TableConfig tableConfig,
                                              Configuration configuration) {
        if (slothExecutionContext.getZoneOffset().isPresent()) {
            tableConfig.setLocalTimeZone(slothExecutionContext.getZoneOffset().get());
        }
        //小时级别设置
        if (!configuration.containsKey("zone_offset.of_hour")) {
            // Without the hour key, the context's offset, or the existing zone if the context has
            // none, stays in place.
            return;
        }
        String zoneOffset = configuration.getString(
                ConfigOptions.key("zone_offset.of_hour")
                        .stringType()
                        .noDefaultValue());
        try {
            // "8" gives ZoneOffset.ofHours(8), which is +08:00. Text that is not an integer
            // becomes an IllegalArgumentException. An integer outside -18..18 makes ofHours throw
            // DateTimeException, which this catch does not handle.
            int zoneOffsetHour = Integer.parseInt(zoneOffset);
            tableConfig.setLocalTimeZone(java.time.ZoneOffset.ofHours(zoneOffsetHour));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    String.format(
                            "%s, value must be int in the range -18 to 18.",
                            zoneOffset),
                    e);
        }
    }
}
