package com.netease.sloth.flink.connector.filesystem.formats;

import org.apache.flink.formats.parquet.ParquetFileFormatFactory;

/**
 * Flink's parquet format under the identifier "parquet-easy", the format the catalog rewrites
 * "parquet" to. Its options take the "parquet-easy." prefix.
 */
public class ParquetEasyFileFormatFactory extends ParquetFileFormatFactory {

    /**
     * Must stay equal to the value HdfsCatalogObserver writes, or rewritten tables find no
     * matching format factory.
     */
    public static final String IDENTIFIER = "parquet-easy";

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }
}
