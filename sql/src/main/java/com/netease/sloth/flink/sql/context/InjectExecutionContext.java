/*
 * Lets an implementer receive the job's ExecutionContext through a setter.
 */
package com.netease.sloth.flink.sql.context;

import com.netease.sloth.flink.sql.api.context.ExecutionContext;

public interface InjectExecutionContext {

    void setExecutionContext(ExecutionContext executionContext);

}
