package com.netease.sloth.flink.sql.api.table;

import java.util.List;

import org.apache.calcite.sql.SqlNode;

/**
 * A script split into the statements kept as text and the parsed DDL nodes.
 */
public class SqlDdlAndOthers {

    private final List<String> dmls;
    private final List<SqlNode> sqlNodes;

    /**
     * Both lists are kept as given, not copied: dmls as statement text, sqlNodes as parsed DDL.
     */
    public SqlDdlAndOthers(List<String> dmls, List<SqlNode> sqlNodes) {
        this.dmls = dmls;
        this.sqlNodes = sqlNodes;
    }

    public List<String> getDmls() {
        return dmls;
    }

    public List<SqlNode> getSqlNodes() {
        return sqlNodes;
    }
}
