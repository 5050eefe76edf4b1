/*
 * Reads the column comments of one Kingbase table from the sys_ catalog views. getCommentMap
 * returns them keyed by column name, in column order.
 */
package com.hh.frame.dbobj2.kingbase.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil.literal;

/**
 * Kingbase表的列注释
 */
public class KingbaseColumn {
    private final Connection conn;
    private final String schema;
    private final String tableName;

    public KingbaseColumn(Connection conn, String schema, String tableName) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
    }

    /**
     * 列名 -> 注释,按列顺序,只含有注释的列
     */
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        // The inner join on sys_description keeps only commented columns, and columns with attnum
        // <= 0 or marked dropped are excluded. An unknown table yields an empty map rather than an
        // error.
        String sql = "select a.attname, d.description from sys_class c "
                + "join sys_namespace n on n.oid = c.relnamespace "
                + "join sys_attribute a on a.attrelid = c.oid and a.attnum > 0 and not a.attisdropped "
                + "join sys_description d on d.objoid = c.oid and d.objsubid = a.attnum "
                + "where n.nspname = " + literal(schema) + " and c.relname = " + literal(tableName) + " order by a.attnum";
        // LinkedHashMap keeps the attnum order produced by the query.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, sql)) {
            map.put(row.get("attname"), row.get("description"));
        }
        return map;
    }
}
