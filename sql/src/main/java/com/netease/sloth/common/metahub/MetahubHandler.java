package com.netease.sloth.common.metahub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.sloth.kernel.common.domain.metahub.dto.DatasourceDTO;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.configuration.Configuration;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the metadata service (metahub). Every call is a GET below the base URL, with the
 * headers appKey, appSecret and productId:
 * <ul>
 *   <li>/datasources: array of datasources {name, defaultCatalog}</li>
 *   <li>/datasources/{name}: one datasource</li>
 *   <li>/databases?datasource=&amp;db=: array of databases {db, creator}, all or the one named</li>
 *   <li>/tables?datasource=&amp;db=: array of tables {table, fields}</li>
 *   <li>/table?datasource=&amp;db=&amp;table=: one table {table, fields, options}</li>
 * </ul>
 * A 404 answer means unknown: null, an empty list or an empty map. Any other non-2xx answer
 * throws.
 */
public class MetahubHandler {
    private static final Logger LOG = LoggerFactory.getLogger(MetahubHandler.class);

    private final String url;
    private final String appKey;
    private final String appSecret;
    private final String productId;

    public MetahubHandler(String url, String appKey, String appSecret, String productId) {
        this.url = StringUtils.removeEnd(url, "/");
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.productId = productId;
    }

    /**
     * @return the name of the datasource behind the default catalog catalogName, or null
     */
    public String getDSOfDefaultCatalog(String catalogName) {
        if (catalogName == null) {
            return null;
        }
        // One GET per call, with no caching. Catalog names match without case, and the first
        // datasource in the answer's order wins.
        for (DatasourceDTO datasource : listDatasource()) {
            if (catalogName.equalsIgnoreCase(datasource.getDefaultCatalog())) {
                return datasource.getName();
            }
        }
        return null;
    }

    public List<DatasourceDTO> listDatasource() {
        String body = get("/datasources");
        // A 404 gives an empty list, so callers can iterate without a null check.
        return body == null ? new ArrayList<>() : JSON.parseArray(body, DatasourceDTO.class);
    }

    public DatasourceDTO getDataSource(String name) {
        if (name == null) {
            return null;
        }
        // The name is encoded as one path segment, so "a b" is sent as "a%20b".
        String body = get("/datasources/" + encode(name));
        return body == null ? null : JSON.parseObject(body, DatasourceDTO.class);
    }

    /**
     * @param db null for every database of the datasource, else only the one named
     */
    public List<MetahubDatabaseDTO> getDbList(String datasource, String db) {
        String body = get("/databases" + query("datasource", datasource, "db", db));
        return body == null ? new ArrayList<>() : JSON.parseArray(body, MetahubDatabaseDTO.class);
    }

    public List<MetahubTableDTO> listTable(String datasource, String db) {
        String body = get("/tables" + query("datasource", datasource, "db", db));
        return body == null ? new ArrayList<>() : JSON.parseArray(body, MetahubTableDTO.class);
    }

    public MetahubTableDTO getTable(String datasource, String db, String table) {
        String body = get("/table" + query("datasource", datasource, "db", db, "table", table));
        return body == null ? null : JSON.parseObject(body, MetahubTableDTO.class);
    }

    /**
     * @return a new map of the table's options, empty when the table is unknown
     */
    public Map<String, String> getTableMeta(String datasource, String db, String table, Configuration configuration) {
        // Sends the same GET as getTable but reads the raw "options" object. Non-string values are
        // stringified (3 becomes "3"), and JSON nulls stay null values in the map.
        Map<String, String> meta = new HashMap<>();
        String body = get("/table" + query("datasource", datasource, "db", db, "table", table));
        if (body != null) {
            JSONObject options = JSON.parseObject(body).getJSONObject("options");
            if (options != null) {
                options.forEach((k, v) -> meta.put(k, v == null ? null : String.valueOf(v)));
            }
        }
        return meta;
    }

    /**
     * Reads the arguments as key/value pairs. A pair whose value is null is left out, and an odd
     * trailing key is ignored. For example, query("datasource", "hive", "db", null) gives
     * "?datasource=hive", and all-null values give "".
     */
    private static String query(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                sb.append(sb.length() == 0 ? "?" : "&").append(pairs[i]).append("=").append(encode(pairs[i + 1]));
            }
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            // URLEncoder does form encoding, which turns a space into "+". Replacing it with %20
            // keeps a space as a space in paths as well as in queries. A literal "+" has already
            // become %2B, so the replace does not touch it: "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported by every JVM, so this branch does not run in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the body of the answer, or null on 404
     */
    private String get(String path) {
        String target = url + path;
        HttpGet request = new HttpGet(target);
        addHeader(request, "appKey", appKey);
        addHeader(request, "appSecret", appSecret);
        addHeader(request, "productId", productId);
        LOG.debug("metahub GET {}", target);
        // Each call opens its own client, and try-with-resources closes it together with the
        // response.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // Checked before the 2xx range so that a 404 means unknown (null) rather than an
            // error.
            if (status == HttpStatus.SC_NOT_FOUND) {
                return null;
            }
            if (status < 200 || status >= 300) {
                throw new RuntimeException(String.format("metahub answered status %d for GET %s", status, target));
            }
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Only I/O failures are wrapped here. The status RuntimeException above is not an
            // IOException, so it passes out unchanged.
            throw new RuntimeException("metahub request failed: GET " + target, e);
        }
    }

    private static void addHeader(HttpGet request, String name, String value) {
        // Credentials left null are omitted rather than sent as an empty header.
        if (value != null) {
            request.addHeader(name, value);
        }
    }
}
