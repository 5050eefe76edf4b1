/*
 * Reads the column comments of a SQL Server table from MS_Description extended properties,
 * resolving the table through SqlTabUtil.OBJ_ID_SQL with schema and table name as parameters.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SQL Server表的列注释(MS_Description)
 */
public class SqlColum {
    private final Connection conn;
    private final String schema;
    private final String tableName;

    public SqlColum(Connection conn, String schema, String tableName) {
        this.conn = conn;
        this.schema = SqlTabUtil.getSchema(schema);
        this.tableName = tableName;
    }

    /**
     * 列名 -> 注释(没有注释为null),按column_id排序
     */
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        // The LEFT JOIN keeps every column, so a column without a comment maps to null. class 1
        // limits properties to objects and columns, minor_id picks the column, and the cast turns
        // the sql_variant value into text.
        String sql = "SELECT c.name, CAST(ep.value AS nvarchar(max)) AS cmt FROM sys.columns c "
                + "LEFT JOIN sys.extended_properties ep ON ep.class = 1 AND ep.major_id = c.object_id "
                + "AND ep.minor_id = c.column_id AND ep.name = 'MS_Description' "
                + "WHERE c.object_id = " + SqlTabUtil.OBJ_ID_SQL + " ORDER BY c.column_id";
        // LinkedHashMap preserves column_id order.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Map<String, String> row : SqlTabUtil.query(conn, sql, schema, tableName)) {
            map.put(row.get("name"), row.get("cmt"));
        }
        return map;
    }
}
