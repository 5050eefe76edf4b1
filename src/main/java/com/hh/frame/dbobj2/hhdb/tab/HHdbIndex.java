/*
 * Builds one CREATE INDEX statement per requested index name of a table. Each definition is read
 * with the prefixed catalog functions and tables. The exported schema is removed before the table
 * name, and ON ONLY is reduced to ON. IF NOT EXISTS is added when the index is attached to a
 * parent index.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.hhdb.HHdbSqlUtil.*;

/**
 * PostgreSQL/HHDB表的索引:*_get_indexdef去掉表名前的导出模式名,不带分号。
 * 分区表的索引去掉ON ONLY,创建时递归到各分区并挂接已有的同定义索引;分区上属于父索引的子索引加IF NOT EXISTS
 * (先导入父索引时已自动创建同名子索引)
 */
public class HHdbIndex {
    private final Connection conn;
    private final String schema;
    private final String tableName;
    private final List<String> indexNames;
    private final HHdbPgsqlPrefixEnum prefix;

    public HHdbIndex(Connection conn, String schema, String tableName, List<String> indexNames, HHdbPgsqlPrefixEnum prefix) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
        this.indexNames = indexNames;
        this.prefix = prefix;
    }

    /**
     * 每个索引名一条CREATE INDEX语句,顺序与构造时的索引名相同
     */
    public List<String> getCreateSqls() throws SQLException {
        List<String> list = new ArrayList<>();
        String quotedSchema = quoteIdent(conn, schema);
        for (String name : indexNames) {
            // Index, table and namespace are matched by schema, table and index name, bound in
            // that order. inh is true when the index appears as a child in the inherits catalog.
            Map<String, String> row = queryRow(conn, "select " + prefix + "_get_indexdef(i.indexrelid) as def, exists(select 1 from " + prefix
                    + "_inherits h where h.inhrelid = i.indexrelid) as inh from " + prefix + "_index i join " + prefix
                    + "_class ci on ci.oid = i.indexrelid join " + prefix + "_class c on c.oid = i.indrelid join " + prefix
                    + "_namespace n on n.oid = ci.relnamespace where n.nspname = ? and c.relname = ? and ci.relname = ?", schema, tableName, name);
            if (row == null) {
                throw new SQLException("表" + tableName + "的索引" + name + "不存在");
            }
            // stripSchema is given the text that comes before the table name. After ' ON ' the
            // next word of an ON ONLY definition is ONLY, so that form needs its own pass before
            // the plain ' ON ' one.
            String def = stripSchema(row.get("def"), " ON ONLY ", quotedSchema);
            def = stripSchema(def, " ON ", quotedSchema).replaceFirst(" ON ONLY ", " ON ");
            if (isTrue(row.get("inh"))) {
                // $1 keeps the optional UNIQUE, so CREATE UNIQUE INDEX ix ON t (a) becomes CREATE
                // UNIQUE INDEX IF NOT EXISTS ix ON t (a).
                def = def.replaceFirst("^CREATE (UNIQUE )?INDEX ", "CREATE $1INDEX IF NOT EXISTS ");
            }
            list.add(def);
        }
        return list;
    }
}
