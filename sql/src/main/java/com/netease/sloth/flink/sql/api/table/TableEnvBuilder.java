/*
 * Fluent contract for making a job's table environment: each with-method returns a builder for
 * chaining, and build creates the BaseTableEnvironment, possibly throwing any Exception. It
 * extends Serializable, so a builder can travel inside a serialized context.
 */
package com.netease.sloth.flink.sql.api.table;

import com.netease.sloth.flink.sql.api.context.ExecutionContext;

import java.io.Serializable;

import org.apache.flink.table.api.EnvironmentSettings;

/**
 * Builds the table environment a job runs in.
 */
public interface TableEnvBuilder extends Serializable {

    TableEnvBuilder withExecutionContext(ExecutionContext executionContext);

    TableEnvBuilder withSettings(EnvironmentSettings settings);

    TableEnvBuilder withExecutorMode(String executorMode);

    /**
     * Call after the with-methods, as it builds from the values they set.
     */
    BaseTableEnvironment build() throws Exception;
}
