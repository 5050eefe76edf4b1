/*
 * Builds a CREATE TABLE statement and reads the table description for one SQL Server table.
 * getCreateSql takes its column definitions from SqlTabUtil.getColumnDefs, keyed by schema and
 * table name, and getComment reads the MS_Description extended property of the table itself.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * SQL Server表:建表语句(不含主键、唯一、外键、检查约束和索引)和表注释(MS_Description)
 */
public class SqlTable {
    private final Connection conn;
    private final String schema;
    private final String tableName;

    public SqlTable(Connection conn, String schema, String tableName) {
        this.conn = conn;
        this.schema = SqlTabUtil.getSchema(schema);
        this.tableName = tableName;
    }

    /**
     * CREATE TABLE [t] (...),不带分号,不加模式名;保留标识列、计算列、排序规则、默认值约束和非空
     */
    public String getCreateSql() throws SQLException {
        // schema is passed twice: once as the exported schema whose alias types stay unqualified,
        // and once as the first OBJ_ID_SQL parameter.
        List<String> cols = SqlTabUtil.getColumnDefs(conn, schema, SqlTabUtil.OBJ_ID_SQL, schema, tableName);
        // A table that is not found makes the object-id subquery return NULL, so no column rows
        // come back; that empty list is treated as a missing table.
        if (cols.isEmpty()) {
            throw new SQLException("表" + schema + "." + tableName + "不存在");
        }
        return "CREATE TABLE " + SqlTabUtil.quote(tableName) + " (\n    " + String.join(",\n    ", cols) + "\n)";
    }

    /**
     * 表注释,没有时返回null
     */
    public String getComment() throws SQLException {
        // class 1 with minor_id 0 selects a property on the object itself rather than on one of
        // its columns.
        String sql = "SELECT CAST(ep.value AS nvarchar(max)) AS cmt FROM sys.extended_properties ep "
                + "WHERE ep.class = 1 AND ep.minor_id = 0 AND ep.name = 'MS_Description' AND ep.major_id = " + SqlTabUtil.OBJ_ID_SQL;
        List<Map<String, String>> rows = SqlTabUtil.query(conn, sql, schema, tableName);
        return rows.isEmpty() ? null : rows.get(0).get("cmt");
    }
}
