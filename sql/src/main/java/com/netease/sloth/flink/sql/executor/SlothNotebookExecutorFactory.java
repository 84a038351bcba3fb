package com.netease.sloth.flink.sql.executor;

import com.netease.sloth.flink.sql.api.table.TableEnvBuilder;
import com.netease.sloth.flink.sql.shim.FlinkShim;

/**
 * The program's notebook executor factory, building its jobs with the program's TableEnvBuilder.
 */
public class SlothNotebookExecutorFactory extends BaseFlinkNotebookExecutorFactory {

    /**
     * Called once per createExecutor, and its result goes into that executor's context.
     */
    @Override
    protected TableEnvBuilder tableEnvBuilder() {
        return FlinkShim.getTableEnvBuilder();
    }
}
