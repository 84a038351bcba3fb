/*
 * Runs a notebook job by passing its ExecutionContext to SlothJobExecutor along with a listener
 * that reports lineage. When notified, the listener builds lineage data from the context and POSTs
 * it as JSON to the configured URL. The report runs through CompletableFuture.runAsync, so notify
 * returns at once and any failure is only logged, never reaching the job.
 */
package com.netease.sloth.flink.sql.executor;

import com.alibaba.fastjson.JSONObject;
import com.netease.sloth.common.metahub.MetahubConsanguinity;
import com.netease.sloth.flink.sql.api.context.ExecutionContext;
import com.netease.sloth.flink.sql.planner.Listener;
import com.netease.sloth.flink.sql.planner.SlothJobExecutor;
import com.netease.sloth.flink.sql.util.ConsanguinityUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 使用flink执行notebook
 */
public class BaseFlinkNotebookExecutor implements NotebookExecutor{


  private static final Logger
    LOGGER =
    LoggerFactory.getLogger(BaseFlinkNotebookExecutor.class);

  private final ExecutionContext context;
  /**
   * Target of the lineage POST; it is used as given, with no check.
   */
  private final String lineageUrl;


  public BaseFlinkNotebookExecutor(ExecutionContext context, String lineageUrl) {
    this.context = context;
    this.lineageUrl = lineageUrl;
  }

  @Override
  public void execute() throws Exception {
    // A new LineageListener is attached for each execute call, so every run reports to the same
    // lineageUrl.
    SlothJobExecutor
      slothJobExecutor =
      new SlothJobExecutor(context, new LineageListener());
    slothJobExecutor.execute();
  }



  // 上报血缘
  public class LineageListener implements Listener<ExecutionContext> {

    @Override
    public void notify(ExecutionContext slothExecutionContext) {
      // runAsync without an executor runs on the common ForkJoinPool, off the caller's thread.
      CompletableFuture.runAsync(() -> {

        MetahubConsanguinity metahubConsanguinity = null;
        try {
          // If lineage cannot be built from the context, the error is logged and the task ends
          // without sending anything.
          metahubConsanguinity =
            ConsanguinityUtil.generateFromSlothExecutionContext(slothExecutionContext);
        } catch (Exception e) {
          LOGGER.error("", e);
          return;
        }

        HttpPost
          httpPost =
          new HttpPost(lineageUrl);
        StringEntity
          entity =
          new StringEntity(JSONObject.toJSONString(metahubConsanguinity),
                                   Charset.defaultCharset());
        httpPost.setEntity(entity);
        CloseableHttpResponse response = null;
        // A new default client is created for each report and closed with its response.
        CloseableHttpClient
          httpClient =
          HttpClients.createDefault();
        try {
          // The response status is not inspected; only exceptions from execute are logged.
          response =
            httpClient.execute(httpPost);
        } catch (Exception e) {
          LOGGER.error("", e);
        } finally {
          // The response exists only if execute returned, so it is closed only in that case, while
          // the client is closed on every path.
          if (response != null) {
            try {
              response
                .close();
            } catch (IOException e) {
              LOGGER.error(e.toString(), e);
            }
          }
          HttpClientUtils.closeQuietly(httpClient);
        }

      });
    }
  }

}
