/*
 * Finds the single implementation of each planner, parser, table-builder and adapter interface
 * through Java's ServiceLoader, with one static accessor per interface, all going through
 * getFactory.
 */
package com.netease.sloth.flink.sql.shim;

import com.netease.sloth.flink.sql.api.ddl.SqlNodeFactory;
import com.netease.sloth.flink.sql.api.exception.AmbiguousFactoryException;
import com.netease.sloth.flink.sql.api.parse.SqlParser;
import com.netease.sloth.flink.sql.api.planner.FlinkPlannerFactory;
import com.netease.sloth.flink.sql.api.table.TableEnvBuilder;
import com.netease.sloth.flink.sql.api.version.FlinkVersionAdapter;
import com.netease.sloth.flink.sql.config.ConnectorConfigManager;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

public class FlinkShim {



    public static FlinkPlannerFactory getFlinkPlannerFactory(){
        return getFactory(FlinkPlannerFactory.class);
    }

    public static TableEnvBuilder getTableEnvBuilder(){
        return getFactory(TableEnvBuilder.class);
    }

    public static SqlNodeFactory getSqlNodeFactory(){
        return getFactory(SqlNodeFactory.class);
    }

    public static SqlParser getSqlParse(){
        return getFactory(SqlParser.class);
    }

    public static FlinkVersionAdapter getFlinkVersionAdapter(){
        return getFactory(FlinkVersionAdapter.class);
    }

    public static ConnectorConfigManager getConnectorConfigManager(){
        return getFactory(ConnectorConfigManager.class);
    }

    private static <T> T getFactory(Class<T> target){
        List<T> result = new LinkedList<>();
        // Each call does a new ServiceLoader scan with the thread context class loader, so
        // repeated calls get newly created provider instances.
        ServiceLoader.load(target).iterator().forEachRemaining(result::add);
        // More than one provider counts as ambiguous and throws. With no provider, get(0) on the
        // empty list throws IndexOutOfBoundsException rather than returning null.
        if (result.size() > 1) {
            throw new AmbiguousFactoryException(result, target, result, Collections.emptyMap());
        } else {
            return result.get(0);
        }
    }



}
