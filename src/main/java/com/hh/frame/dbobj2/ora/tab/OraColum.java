/*
 * Reads the column comments of one Oracle table from the dictionary views into an ordered map.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.dbobj2.ora.OraDictUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * oracle表的列注释
 */
public class OraColum {
    private final Connection conn;
    private final String schema;
    private final String tableName;

    public OraColum(Connection conn, String schema, String tableName) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
    }

    /**
     * 列名->注释(没有注释的列值为null),按column_id排序
     */
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // The left join keeps columns that have no all_col_comments row and gives them a null
        // value; ordering by column_id and inserting into a LinkedHashMap makes iteration follow
        // the table's column order.
        for (Map<String, String> row : OraDictUtil.query(conn, "select c.column_name,m.comments from all_tab_columns c"
                + " left join all_col_comments m on m.owner=c.owner and m.table_name=c.table_name and m.column_name=c.column_name"
                + " where c.owner=? and c.table_name=? order by c.column_id", schema, tableName)) {
            map.put(row.get("column_name"), row.get("comments"));
        }
        return map;
    }
}
