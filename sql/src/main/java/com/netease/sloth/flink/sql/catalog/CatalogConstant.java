/*
 * Gathers the keys and Flink ConfigOptions that the catalog code shares. Plain string constants
 * name properties and defaults for the catalog, database and user. Typed options cover four
 * things: passing the serialized execution context to catalogs, lazy catalog instancing, ignoring
 * catalog creation errors, and duplicate CDC events.
 */
package com.netease.sloth.flink.sql.catalog;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.description.Description;

public class CatalogConstant {
    public static final String DB = "db";
    public static final String CREATOR = "creator";
    public static final String MEM_DB_NAME = "mem";
    /**
     * The property keys that name the default catalog and the default database.
     */
    public static final String DEFAULT_CATALOG = "sloth.catalog.default";
    public static final String DEFAULT_DB = "sloth.db.default";
    public static final String CATALOG_USER = "user";
    public static final String CATALOG_USER_DEFAULT = "sloth";
    /**
     * The execution context travels inside the Configuration as one serialized string, so any
     * catalog that receives the Configuration can rebuild it.
     */
    public static final ConfigOption<String> SLOTH_EXECUTION_CONTEXT_OPTIONS = ConfigOptions
            .key("sloth.execution.context")
            .stringType()
            .defaultValue("")
            .withDescription(Description.builder()
                    .text("Spread sloth execute env context to every catalog(e.g. SlothCatalog, e.g. KuduCatalog)."+
                            "Use SlothSerializationUtil util serialize SlothExecutionContext to String and put into Configuration.")
                    .build());

    /**
     * BaseCatalogManagerBuilder reads this option. With true, the default, only catalogs named in
     * the SQL text are registered. With false, every metahub datasource is registered up front.
     */
    public static final ConfigOption<Boolean> LAZY_INSTANCE_CATALOG = ConfigOptions
            .key("catalog.lazy-instance.enabled")
            .booleanType()
            .defaultValue(true)
            .withDescription(
                    Description.builder()
                            .text("是否在TableEnv构造之前初始化好所有catalog，并注册到CatalogManager中。\n"+
                                    "否则在TableEnv.sqlUpdate时判断初始化catalog，首先只初始化流表默认catalog。")
                            .build());

    /**
     * Kept as a separate constant so that the option key and the SET hint in its description use
     * the same string.
     */
    public static final String IGNORE_INSTANCE_CATALOG_EXCEPTION_KEY="ignore.instance-catalog-exception";

    public static final ConfigOption<Boolean> IGNORE_INSTANCE_CATALOG_EXCEPTION = ConfigOptions.
            key(IGNORE_INSTANCE_CATALOG_EXCEPTION_KEY)
            .booleanType()
            .defaultValue(false)
            .withDescription(
                    Description.builder()
                            .text(
                                    String.format("是否忽略初始化Flink Catalog时的异常，" +
                                            "Set '%s'='true';",IGNORE_INSTANCE_CATALOG_EXCEPTION_KEY))
                            .build());

    //cdc 数据源配置了主键，需要设置
    public static final String TABLE_EXEC_SOURCE_CDC_EVENTS_DUPLICATE_KEY = "table.exec.source.cdc-events-duplicate";

    /**
     * Shares its key with Flink's own table.exec.source.cdc-events-duplicate execution option and,
     * like that option, defaults to false.
     */
    public static final ConfigOption<Boolean> TABLE_EXEC_SOURCE_CDC_EVENTS_DUPLICATE =
            ConfigOptions.key(TABLE_EXEC_SOURCE_CDC_EVENTS_DUPLICATE_KEY)
                    .booleanType()
                    .defaultValue(false)
                    .withDescription(Description.builder()
                            .text(String.format("CDC数据源配置了主键，需要设置" +
                                            "Set '%s'='true';",
                                    TABLE_EXEC_SOURCE_CDC_EVENTS_DUPLICATE_KEY))
                            .build());

}
