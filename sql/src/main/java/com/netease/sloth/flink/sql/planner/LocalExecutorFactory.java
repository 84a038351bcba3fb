package com.netease.sloth.flink.sql.planner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.delegation.Executor;
import org.apache.flink.table.delegation.ExecutorFactory;
import org.apache.flink.table.planner.delegation.BlinkExecutorFactory;

/**
 * Executor over a local execution environment.
 */
public class LocalExecutorFactory implements ExecutorFactory {

    @Override
    public Executor create(Map<String, String> properties) {
        return new BlinkExecutorFactory().create(properties, StreamExecutionEnvironment.createLocalEnvironment());
    }

    @Override
    public Map<String, String> requiredContext() {
        return Collections.singletonMap("executor-mode", "local-executor");
    }

    @Override
    public Map<String, String> optionalContext() {
        return Collections.singletonMap("class-name", LocalExecutorFactory.class.getName());
    }

    @Override
    public List<String> supportedProperties() {
        return Arrays.asList("class-name", "streaming-mode");
    }
}
