/*
 * Reads the column comments of one DB2 table into a map keyed by column name, in column-number
 * order.
 */
package com.hh.frame.dbobj2.db2.tab;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DB2表的列注释
 */
public class Db2Colum {
    private final Connection conn;
    private final String schema;
    private final String tableName;

    public Db2Colum(Connection conn, String schema, String tableName) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
    }

    /**
     * 列名 -> 注释(SYSCAT.COLUMNS.REMARKS,没有时为null),按COLNO排序
     */
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Map<String, String> row : Db2ConUtil.query(conn, "SELECT COLNAME, REMARKS FROM SYSCAT.COLUMNS WHERE TABSCHEMA = ? AND TABNAME = ? ORDER BY COLNO",
                schema, tableName)) {
            // The LinkedHashMap keeps the ORDER BY COLNO sequence for callers that iterate the
            // map.
            map.put(row.get("COLNAME"), row.get("REMARKS"));
        }
        return map;
    }
}
