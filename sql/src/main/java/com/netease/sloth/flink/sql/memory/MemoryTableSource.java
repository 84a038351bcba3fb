package com.netease.sloth.flink.sql.memory;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.source.RichSourceFunction;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.RuntimeConverter;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.connector.source.SourceFunctionProvider;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.types.Row;

/**
 * Bounded, insert-only scan over the rows stored in {@link MemoryStore} for one table; the rows are
 * read when the job runs, and a table with no stored rows reads as empty.
 */
public class MemoryTableSource implements ScanTableSource {

    private final String tableName;
    private final DataType producedDataType;

    public MemoryTableSource(String tableName, DataType producedDataType) {
        this.tableName = tableName;
        this.producedDataType = producedDataType;
    }

    @Override
    public ChangelogMode getChangelogMode() {
        // The planner treats every row from this source as an insert.
        return ChangelogMode.insertOnly();
    }

    @Override
    public ScanRuntimeProvider getScanRuntimeProvider(ScanContext context) {
        DataStructureConverter converter = context.createDataStructureConverter(producedDataType);
        // true marks the source as bounded, so a job that reads only memory tables finishes once
        // the stored rows are emitted.
        return SourceFunctionProvider.of(new MemorySourceFunction(tableName, converter), true);
    }

    @Override
    public DynamicTableSource copy() {
        return new MemoryTableSource(tableName, producedDataType);
    }

    @Override
    public String asSummaryString() {
        return "MemoryTableSource(" + tableName + ")";
    }

    /**
     * Non-parallel, so each stored row is emitted once.
     */
    private static class MemorySourceFunction extends RichSourceFunction<RowData> {

        private static final long serialVersionUID = 1L;

        private final String tableName;
        private final DataStructureConverter converter;
        private volatile boolean running = true;

        MemorySourceFunction(String tableName, DataStructureConverter converter) {
            this.tableName = tableName;
            this.converter = converter;
        }

        @Override
        public void open(Configuration parameters) throws Exception {
            // toInternal needs the converter opened first, with the task's user-code class loader.
            converter.open(RuntimeConverter.Context.create(getRuntimeContext().getUserCodeClassLoader()));
        }

        @Override
        public void run(SourceContext<RowData> ctx) {
            // MemoryStore.get returns a copy, so rows added to the table while this runs are not
            // emitted.
            for (Row row : MemoryStore.get(tableName)) {
                // Checked once per row, so cancel stops emission between rows rather than after
                // the whole table.
                if (!running) {
                    return;
                }
                // Emits under the checkpoint lock, which a SourceFunction needs so that records
                // and checkpoints do not interleave.
                synchronized (ctx.getCheckpointLock()) {
                    ctx.collect((RowData) converter.toInternal(row));
                }
            }
        }

        @Override
        public void cancel() {
            running = false;
        }
    }
}
