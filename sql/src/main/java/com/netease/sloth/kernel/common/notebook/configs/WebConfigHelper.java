package com.netease.sloth.kernel.common.notebook.configs;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the notebook configuration document.
 */
public class WebConfigHelper {

    /**
     * Any status other than 200 becomes an IOException. The client and the response are closed on
     * every path, including when parsing the body fails.
     */
    public static WebConfig callWebConfig(String url) throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                throw new IOException(String.format("GET %s answered status %d", url, status));
            }
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return new WebConfig(JSON.parseObject(body));
        }
    }
}
