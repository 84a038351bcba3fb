package com.netease.sloth.flink.sql.memory;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.RuntimeConverter;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.sink.SinkFunctionProvider;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.types.Row;

/**
 * Accepts every kind of change and appends each one, with its RowKind, to {@link MemoryStore}
 * under the table name. All parallel instances write to the same store.
 */
public class MemoryTableSink implements DynamicTableSink {

    private final String tableName;
    private final DataType consumedDataType;

    public MemoryTableSink(String tableName, DataType consumedDataType) {
        this.tableName = tableName;
        this.consumedDataType = consumedDataType;
    }

    @Override
    public ChangelogMode getChangelogMode(ChangelogMode requestedMode) {
        // Every change kind is accepted, so updates and deletes arrive as separate stored rows
        // with their RowKind, not as a merged result.
        return ChangelogMode.all();
    }

    @Override
    public SinkRuntimeProvider getSinkRuntimeProvider(Context context) {
        DataStructureConverter converter = context.createDataStructureConverter(consumedDataType);
        // The converter is created during planning and shipped inside the function, so it must be
        // opened on each task before use.
        return SinkFunctionProvider.of(new MemorySinkFunction(tableName, converter));
    }

    @Override
    public DynamicTableSink copy() {
        return new MemoryTableSink(tableName, consumedDataType);
    }

    @Override
    public String asSummaryString() {
        return "MemoryTableSink(" + tableName + ")";
    }

    private static class MemorySinkFunction extends RichSinkFunction<RowData> {

        private static final long serialVersionUID = 1L;

        private final String tableName;
        private final DataStructureConverter converter;

        MemorySinkFunction(String tableName, DataStructureConverter converter) {
            this.tableName = tableName;
            this.converter = converter;
        }

        @Override
        public void open(Configuration parameters) throws Exception {
            // Opened with the task's user-code class loader so that the conversion classes resolve
            // on the worker.
            converter.open(RuntimeConverter.Context.create(getRuntimeContext().getUserCodeClassLoader()));
        }

        @Override
        public void invoke(RowData value, Context context) {
            Row row = (Row) converter.toExternal(value);
            // Sets the kind from the internal row so the stored row keeps it; readers depend on it
            // to tell inserts from retractions.
            row.setKind(value.getRowKind());
            // MemoryStore is static, so rows reach only readers in this same JVM, as in a local
            // run.
            MemoryStore.add(tableName, row);
        }
    }
}
