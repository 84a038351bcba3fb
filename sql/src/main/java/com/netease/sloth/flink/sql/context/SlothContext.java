/*
 * Holds one ExecutionContext per thread in a static Guava cache keyed by thread name and id, plus
 * a process-wide Kerberos principal string. The cache keeps at most 1000 entries, and each expires
 * after 12 hours without access, so getContext can return null even on a thread that stored one.
 */
package com.netease.sloth.flink.sql.context;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.netease.sloth.flink.sql.api.context.ExecutionContext;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches the execution context per thread.
 */
public class SlothContext {

    private static final Logger LOG = LoggerFactory.getLogger(SlothContext.class);


    private static final Cache<String, ExecutionContext> cache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterAccess(12, TimeUnit.HOURS)
            .build();

    private static String krbPrincipal;

    public static void setContext(ExecutionContext context){
        String thread = getThreadKey();
        LOG.info("thread:{}, JobName:{}.", thread, context.getJobName());
        // A thread's first context is kept, and later calls on the same thread are ignored until
        // that entry is evicted or expires.
        if(null == cache.getIfPresent(thread)){
            cache.put(thread, context);
            LOG.info("map size:{}", cache.size());
        }
    }

    public static ExecutionContext getContext(){
        String thread = getThreadKey();
        return cache.getIfPresent(thread);
    }

    private static String getThreadKey(){
        return Thread.currentThread().getName() + "-" + Thread.currentThread().getId();
    }

    public static String getKrbPrincipal() {
        return krbPrincipal;
    }

    public static void setKrbPrincipal(String krbPrincipal) {
        SlothContext.krbPrincipal = krbPrincipal;
    }
}
