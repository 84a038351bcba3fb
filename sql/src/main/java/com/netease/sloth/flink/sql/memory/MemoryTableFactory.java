package com.netease.sloth.flink.sql.memory;

import java.util.Collections;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;

/**
 * Answers 'connector'='memory': tables whose rows live in {@link MemoryStore} under the
 * 'table.name' option, as set up for debug runs.
 */
public class MemoryTableFactory implements DynamicTableSourceFactory, DynamicTableSinkFactory {

    /**
     * Must equal the value of the table's 'connector' option for this factory to be chosen.
     */
    private static final String IDENTIFIER = "memory";

    /**
     * Required, so a table that lacks this option fails validate() before any source or sink is
     * created.
     */
    private static final ConfigOption<String> TABLE_NAME = ConfigOptions
            .key(Constant.TABLE_NAME)
            .stringType()
            .noDefaultValue()
            .withDescription("Name under which the table's rows are kept in MemoryStore.");

    @Override
    public DynamicTableSource createDynamicTableSource(Context context) {
        FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
        // Because optionalOptions is empty, any option other than the connector and the table name
        // is rejected here.
        helper.validate();
        // Only physical columns are used, so computed and metadata columns are not part of the
        // rows read from the store.
        return new MemoryTableSource(helper.getOptions().get(TABLE_NAME),
                context.getCatalogTable().getResolvedSchema().toPhysicalRowDataType());
    }

    @Override
    public DynamicTableSink createDynamicTableSink(Context context) {
        FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
        helper.validate();
        return new MemoryTableSink(helper.getOptions().get(TABLE_NAME),
                context.getCatalogTable().getResolvedSchema().toPhysicalRowDataType());
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        return Collections.singleton(TABLE_NAME);
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        return Collections.emptySet();
    }
}
