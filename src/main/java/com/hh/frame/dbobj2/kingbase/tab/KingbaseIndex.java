/*
 * Fetches sys_get_indexdef text for named indexes of one Kingbase table in a single query. Each
 * statement is passed through stripSchema with the table's schema and returned in the caller's
 * name order.
 */
package com.hh.frame.dbobj2.kingbase.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil.literal;

/**
 * Kingbase表的索引:sys_get_indexdef生成的CREATE INDEX语句,去掉模式限定
 */
public class KingbaseIndex {
    private final Connection conn;
    private final String schema;
    private final String tableName;
    private final List<String> indexNames;

    public KingbaseIndex(Connection conn, String schema, String tableName, List<String> indexNames) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
        // A null list becomes empty, and getCreateSqls then returns without querying.
        this.indexNames = indexNames == null ? new ArrayList<>() : indexNames;
    }

    /**
     * 每个索引名一条建索引语句,不带分号,顺序与构造时的索引名相同
     */
    public List<String> getCreateSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        if (indexNames.isEmpty()) {
            return sqls;
        }
        // Indexes are matched by relname only within the given schema and table, so an index name
        // belonging to another table is treated as missing.
        String sql = "select ci.relname, sys_get_indexdef(i.indexrelid) as def from sys_index i "
                + "join sys_class ci on ci.oid = i.indexrelid join sys_class c on c.oid = i.indrelid "
                + "join sys_namespace n on n.oid = c.relnamespace "
                + "where n.nspname = " + literal(schema) + " and c.relname = " + literal(tableName)
                + " and ci.relname in (" + KingbaseObjSqlUtil.literalList(indexNames) + ")";
        Map<String, String> defs = new HashMap<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, sql)) {
            // Map keys are untrimmed catalog names, so a requested name must match exactly,
            // including case.
            defs.put(row.get("relname"), row.get("def"));
        }
        // Order follows indexNames. A missing name throws SQLException, and a repeated name gives
        // a repeated statement.
        for (String name : indexNames) {
            if (!defs.containsKey(name)) {
                throw new SQLException("索引不存在:" + tableName + "." + name);
            }
            sqls.add(KingbaseObjSqlUtil.stripSchema(defs.get(name), schema));
        }
        return sqls;
    }
}
