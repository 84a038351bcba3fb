package com.netease.sloth.flink.sql.executor;

import com.netease.sloth.kernel.common.notebook.configs.WebConfig;
import com.netease.sloth.notebook.Block;

import java.util.List;

public interface NotebookExecutorFactory {


  /**
   * 构建执行器
   * @param conf 前端提交配置
   * @param blocks 解析blocks
   */
  NotebookExecutor createExecutor(WebConfig conf, List<Block> blocks);

}
