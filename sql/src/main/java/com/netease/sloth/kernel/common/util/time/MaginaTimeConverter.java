package com.netease.sloth.kernel.common.util.time;

import org.apache.flink.util.TimeUtils;

public class MaginaTimeConverter {

    /**
     * Milliseconds of a duration such as "30 min", "1h", "3600s" or a bare number of milliseconds.
     */
    public static long getMilliSecondsTime(String time) {
        // Text that cannot be parsed as a duration throws.
        return TimeUtils.parseDuration(time).toMillis();
    }
}
