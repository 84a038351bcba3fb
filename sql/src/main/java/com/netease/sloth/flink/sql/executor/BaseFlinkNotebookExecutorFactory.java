/*
 * Turns front-end configuration and notebook blocks into a ready executor. BlockInterpreter first
 * renders the blocks to SQL, up to the block named by BLOCK_KEY. The job id, name and lineage URL
 * are then read from the config. The metahub connection settings are written into static
 * CommonConfig fields, which are process-wide, so each call overwrites the values left by the last
 * one. Subclasses supply the TableEnvBuilder used by the resulting SlothExecutionContext.
 */
package com.netease.sloth.flink.sql.executor;

import com.netease.sloth.flink.sql.api.context.ExecutionContext;
import com.netease.sloth.flink.sql.api.table.TableEnvBuilder;
import com.netease.sloth.flink.sql.context.SlothExecutionContext;
import com.netease.sloth.flink.sql.notebook.BlockInterpreter;
import com.netease.sloth.kernel.common.constant.CommonConfig;
import com.netease.sloth.kernel.common.notebook.configs.WebConfig;
import com.netease.sloth.kernel.common.notebook.configs.WebConfigKey;
import com.netease.sloth.notebook.Block;
import com.netease.sloth.notebook.Blocks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFlinkNotebookExecutorFactory implements NotebookExecutorFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(
    BaseFlinkNotebookExecutorFactory.class);

  @Override
  public NotebookExecutor createExecutor(WebConfig conf, List<Block> blocks) {

    // 将blocks解析为sql
    String rawSql = BlockInterpreter.interpreter(new Blocks(blocks, conf.getString(WebConfigKey.BLOCK_KEY)));

    // 1. 解析配置
    Integer jobId = conf.getInt(WebConfigKey.JOB_ID);
    String jobName = conf.getString(WebConfigKey.JOB_NAME);
    String url = conf.getString(WebConfigKey.LINEAGE_URL);
    // These static assignments happen before the context is built, so code that reads CommonConfig
    // during execution sees this request's metahub settings.
    CommonConfig.metahubApiHost = conf.getString(WebConfigKey.METAHUB_URL);
    CommonConfig.metahubApiApikey = conf.getString(WebConfigKey.METAHUB_APP_KEY);
    CommonConfig.metahubApiSecret = conf.getString(WebConfigKey.METAHUB_APP_SECRET_KEY);
    CommonConfig.productId = conf.getString(WebConfigKey.PRODUCT_ID);


    // 2. 构建
    ExecutionContext
      context =
      new SlothExecutionContext(jobId, jobName, rawSql, null, conf.getSlothUserConf(),
                                tableEnvBuilder());

    return new BaseFlinkNotebookExecutor(context, url);
  }




  /**
   * Maps each entry directly inside the directory to its full path string, keyed by file name;
   * subdirectories are not walked. Any IOException is logged and rethrown as
   * IllegalStateException.
   */
  private Map<String, String> getUserFiles(String yarnShipPath) {
    try {
      return Files.list(Paths.get(yarnShipPath))
        .collect(Collectors.toMap(
          p -> p.getFileName().toString(),
          Path::toString
        ));
    } catch (IOException e) {
      LOGGER.error("error when load user file from yarnship path: " + yarnShipPath, e);
      throw new IllegalStateException(e);
    }
  }


  /**
   * Called once per createExecutor, so each context gets the builder returned at that moment.
   */
  protected abstract TableEnvBuilder tableEnvBuilder();
}
