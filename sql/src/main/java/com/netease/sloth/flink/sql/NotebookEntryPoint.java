/*
 * Starts a notebook run from a config URL passed on the command line. It logs the context class
 * loader, reads the value that follows --config.url, fetches a WebConfig from that URL and takes
 * its blocks. ServiceLoader must find exactly one NotebookExecutorFactory. That factory builds an
 * executor from the config and the blocks, and the executor then runs them.
 */
package com.netease.sloth.flink.sql;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.netease.sloth.flink.sql.executor.NotebookExecutor;
import com.netease.sloth.flink.sql.executor.NotebookExecutorFactory;
import com.netease.sloth.flink.sql.util.ResourceUtil;
import com.netease.sloth.kernel.common.notebook.configs.WebConfig;
import com.netease.sloth.kernel.common.notebook.configs.WebConfigHelper;
import com.netease.sloth.notebook.Block;

import java.util.List;
import java.util.ServiceLoader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * notebook 入口类
 **/
public class NotebookEntryPoint {
    private static final Logger LOGGER = LoggerFactory.getLogger(NotebookEntryPoint.class);

    public static void main(String[] args) throws Exception {
        LOGGER.info("main class loader urls: {}", ResourceUtil.getClassloaderUrl(Thread.currentThread().getContextClassLoader()));
        LOGGER.info("class loader is {}", Thread.currentThread().getContextClassLoader().getClass());
        LOGGER.info("notebook entry point: begin");
        String configUrl = null;
        // The flag is matched case-insensitively and only its first occurrence counts. For
        // example, args ["-v", "--CONFIG.URL", "u"] give configUrl "u". If the flag is the last
        // argument, configUrl stays null and the blank check below rejects it.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (!arg.equalsIgnoreCase("--config.url")) {
                continue;
            }
            i++;
            if (i < args.length) {
                configUrl = args[i];
            }
            break;
        }
        if (StringUtils.isBlank(configUrl)) {
            throw new IllegalArgumentException("lack require args: --config.url, " +
                    "all args are: " + Joiner.on(",").join(args));
        }
        WebConfig config = WebConfigHelper.callWebConfig(configUrl);
        List<Block> blocks = config.getBlocks();

        NotebookExecutorFactory factory = findAvailableFactory();
        NotebookExecutor executor = factory.createExecutor(config, blocks);
        executor.execute();
    }

    private static NotebookExecutorFactory findAvailableFactory() {
        // ServiceLoader.load(Class) looks up the provider entries under META-INF/services through
        // the thread's context class loader.
        ServiceLoader<NotebookExecutorFactory> factorLoader = ServiceLoader.load(NotebookExecutorFactory.class);
        List<NotebookExecutorFactory> factories = Lists.newArrayList();
        for (NotebookExecutorFactory f : factorLoader) {
            if (f.getClass().getName().equals(""))
                continue;
            LOGGER.info("NotebookExecutorFactory: " + f.getClass().getName());
            factories.add(f);
        }
        // Both zero and several implementations are rejected, so the executor choice never depends
        // on the order of the classpath.
        if (factories.size() != 1) {
            throw new IllegalArgumentException("Notebook executor factory has zero or multi implement: ");
        }
        return factories.get(0);
    }
}
