package com.netease.sloth.flink.sql.planner;

import com.netease.sloth.flink.sql.config.SlothConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.flink.streaming.api.CheckpointingMode;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.delegation.Executor;
import org.apache.flink.table.delegation.ExecutorFactory;
import org.apache.flink.table.planner.delegation.BlinkExecutorFactory;

/**
 * Executor over the execution environment of the place the job runs in. A streaming job is
 * checkpointed with the user's checkpointinterval / checkpointmode / checkpointtimeout (seconds),
 * or SlothConfig's defaults.
 */
public class SlothExecutorFactory implements ExecutorFactory {

    @Override
    public Executor create(Map<String, String> properties) {
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        if (Boolean.parseBoolean(properties.getOrDefault("streaming-mode", "true"))) {
            long interval = Long.parseLong(properties.getOrDefault("checkpointinterval",
                    String.valueOf(SlothConfig.DEFAULT_CHECKPOINT_INTERVAL)));
            long timeout = Long.parseLong(properties.getOrDefault("checkpointtimeout",
                    String.valueOf(SlothConfig.DEFAULT_CHECKPOINT_TIMEOUT)));
            CheckpointingMode mode = CheckpointingMode.valueOf(
                    properties.getOrDefault("checkpointmode", CheckpointingMode.EXACTLY_ONCE.name()).toUpperCase());
            env.enableCheckpointing(interval * 1000, mode);
            env.getCheckpointConfig().setCheckpointTimeout(timeout * 1000);
        }
        return new BlinkExecutorFactory().create(properties, env);
    }

    @Override
    public Map<String, String> requiredContext() {
        return Collections.singletonMap("executor-mode", "sloth-executor");
    }

    @Override
    public Map<String, String> optionalContext() {
        return Collections.singletonMap("class-name", SlothExecutorFactory.class.getName());
    }

    @Override
    public List<String> supportedProperties() {
        return Arrays.asList("class-name", "streaming-mode", "checkpointinterval", "checkpointmode", "checkpointtimeout");
    }
}
