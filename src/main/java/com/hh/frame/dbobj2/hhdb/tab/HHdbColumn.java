/*
 * Maps each live column of one table to its comment, in column order, with a single catalog query
 * keyed by schema and table name.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.hh.frame.dbobj2.hhdb.HHdbSqlUtil.*;

/**
 * PostgreSQL/HHDB表的列注释
 */
public class HHdbColumn {
    private final Connection conn;
    private final String schema;
    private final String tableName;
    private final HHdbPgsqlPrefixEnum prefix;

    public HHdbColumn(Connection conn, String schema, String tableName, HHdbPgsqlPrefixEnum prefix) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
        this.prefix = prefix;
    }

    /**
     * 列名到注释(没有注释为null),按列顺序
     */
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // The left join keeps uncommented columns with a null value; classoid limits matches to
        // comments on relations, attnum > 0 skips system columns and attisdropped skips dropped
        // ones.
        for (Map<String, String> row : query(conn, "select a.attname, d.description from " + prefix + "_attribute a join " + prefix
                + "_class c on c.oid = a.attrelid join " + prefix + "_namespace n on n.oid = c.relnamespace left join " + prefix
                + "_description d on d.objoid = a.attrelid and d.objsubid = a.attnum and d.classoid = " + catalogOidSql(prefix, "class")
                + " where n.nspname = ? and c.relname = ? and a.attnum > 0 and not a.attisdropped order by a.attnum", schema, tableName)) {
            // The map keeps insertion order, so the attnum ordering of the query carries through
            // to callers.
            map.put(row.get("attname"), row.get("description"));
        }
        return map;
    }
}
