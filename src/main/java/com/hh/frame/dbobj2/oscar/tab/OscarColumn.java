/*
 * Reads the column comments of one Oscar table. It first resolves the table id through
 * OscarObjSqlUtil. It then joins sys_attribute with sys_description on that id and the column
 * number, so the result maps column names to comments in column order.
 */
package com.hh.frame.dbobj2.oscar.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.oscar.OscarObjSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.hh.frame.dbobj2.oscar.OscarObjSqlUtil.literal;

/**
 * 神通(Oscar)表的列注释
 */
public class OscarColumn {
    private final Connection conn;
    private final String schema;
    private final String tableName;

    public OscarColumn(Connection conn, String schema, String tableName) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
    }

    /**
     * 列名 -> 注释,按列顺序,只含有注释的列
     */
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        String tableId = OscarObjSqlUtil.getTableId(conn, schema, tableName);
        // attnum > 0 leaves out system columns; the inner join drops columns without a
        // description, so they are absent from the map rather than mapped to null.
        String sql = "select a.attname, d.description from sys_attribute a join sys_description d "
                + "on d.objoid = a.attrelid and d.objsubid = a.attnum where a.attrelid = " + literal(tableId)
                + " and a.attnum > 0 order by a.attnum";
        // The LinkedHashMap keeps the attnum order of the query; a table with no column comments
        // yields an empty map.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, sql)) {
            map.put(row.get("attname"), row.get("description"));
        }
        return map;
    }
}
