/*
 * Enumerates state-retention parameters, each with a property key suffix, a default value string
 * and a required flag; TableConfigHelper prefixes these keys with "magina.sql.".
 */
package com.netease.sloth.flink.sql.config;

public enum ParameterDefaultValue {

    STATE_IDLE_RETAIN_TIME("state.idleTime", "0L", false),
    STATE_MIN_RETAIN_TIME("state.minIdleTime", "0L", false),
    STATE_MAX_RETAIN_TIME("state.maxIdleTime", "0L", false);

    String name;
    String value;
    boolean need;

    ParameterDefaultValue(String name, String value, boolean need) {
        this.name = name;
        this.value = value;
        this.need = need;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isNeed() {
        return need;
    }

}
