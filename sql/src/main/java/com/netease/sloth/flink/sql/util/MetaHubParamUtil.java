/*
 * Copies metahub access settings from a MetadataKernelParam into the execution context's user
 * configuration as string entries. Later code can then read the default catalog, database,
 * credentials, URLs and ids from that configuration by key.
 */
package com.netease.sloth.flink.sql.util;

import com.netease.sloth.common.metahub.MetadataKernelParam;
import com.netease.sloth.flink.sql.catalog.CatalogConstant;
import com.netease.sloth.flink.sql.context.SlothExecutionContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.flink.util.Preconditions;

/**
 * Metahub参数实用类
 *
 */
public class MetaHubParamUtil {
    public static void formatMetaHubParam(SlothExecutionContext context,
                                          MetadataKernelParam metadataParam) {
        Preconditions.checkNotNull(context);
        // putAll overwrites any user configuration entry that already has one of these keys.
        context.getUserConf().putAll(parseMetahubParam(metadataParam));
    }

    protected static Map<String, String> parseMetahubParam(MetadataKernelParam metadataParam) {
        Preconditions.checkNotNull(metadataParam);
        // Numeric and boolean fields go through String.valueOf, so an account id of 42 is stored
        // as "42" and the extra-info flag as "true" or "false".
        Map<String, String> metahubMap = new HashMap<>();

        metahubMap.put(CatalogConstant.DEFAULT_CATALOG, metadataParam.getDefaultCatalog());
        metahubMap.put(CatalogConstant.DEFAULT_DB, metadataParam.getDefaultDb());
        metahubMap.put("metahub.app.key", metadataParam.getMetahubApiKey());
        metahubMap.put("metahub.app.secret", metadataParam.getMetahubApiSecret());
        metahubMap.put("metahub.api.url", metadataParam.getMetahubUrl());
        metahubMap.put("metahub.product.id", String.valueOf(metadataParam.getAccountId()));
        metahubMap.put("sloth.server.url", metadataParam.getSlothHost());
        metahubMap.put("sloth.jobid", String.valueOf(metadataParam.getSlothJobId()));
        // 是否支持源表schema无法获取辅助的变量
        metahubMap.put("use.extra.info", String.valueOf(metadataParam.isUseExtra()));

        return metahubMap;
    }
}
