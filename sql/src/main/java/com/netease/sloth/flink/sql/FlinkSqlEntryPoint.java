/*
 * Starts a Sloth SQL job from its single command-line argument. That string is deserialized into
 * an ExecutionContext, which SlothJobExecutor uses to run the job.
 */
package com.netease.sloth.flink.sql;

import com.netease.sloth.flink.sql.api.context.ExecutionContext;
import com.netease.sloth.flink.sql.context.SlothContextSerde;
import com.netease.sloth.flink.sql.planner.SlothJobExecutor;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.util.Preconditions;

/**
 * @description: SlothJob主类
 **/
public class FlinkSqlEntryPoint {

    public static void main(String[] args) throws Exception {
        String argsStr = "The args are: ";
        for (int i = 0; i < args.length; i++) {
            argsStr += i + ". " + args[i];
        }
        // Exactly one non-blank argument is required. Any other input fails here, before
        // deserialization, and the message carries the numbered argument text built above.
        Preconditions.checkArgument(StringUtils.isNoneBlank(args) && args.length == 1, "The length of args should be 1. but " + argsStr);
        ExecutionContext executionContext = (ExecutionContext) SlothContextSerde.getDeserializedString(args[0]);
        SlothJobExecutor slothJobExecutor = new SlothJobExecutor(executionContext);
        slothJobExecutor.execute();
    }
}
