/*
 * Builds ADD PRIMARY KEY statements for MySQL/MariaDB tables from information_schema.STATISTICS.
 * getIndexColumns fetches one index's column rows in key order and fails when there are none.
 * joinColumns turns those rows into a backquoted column list with prefix lengths. getAlterSqls
 * combines the two for each name inherited from AbsKey, and MysqlUK reuses both static helpers.
 */
package com.hh.frame.dbobj2.mysql.tab;

import com.hh.frame.dbobj2.base.AbsKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.mysql.MysqlSqlUtil.*;

/**
 * MySQL/MariaDB表的主键(名称为PRIMARY):ALTER TABLE `t` ADD PRIMARY KEY (`a`,`b`(长度)),不带分号
 */
public class MysqlPk extends AbsKey {

    public MysqlPk(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> list = new ArrayList<>();
        // Each entry in names produces one statement and is looked up as an index name, so a name
        // missing from STATISTICS aborts the whole list with the SQLException from
        // getIndexColumns.
        for (String name : names) {
            List<Map<String, String>> cols = getIndexColumns(conn, schema, tableName, name);
            list.add("ALTER TABLE " + quote(tableName) + " ADD PRIMARY KEY (" + joinColumns(cols) + ")");
        }
        return list;
    }

    /**
     * 索引的列(STATISTICS),按列顺序,没有时抛出异常
     */
    static List<Map<String, String>> getIndexColumns(Connection conn, String schema, String tableName, String indexName) throws SQLException {
        List<Map<String, String>> cols = query(conn, "select COLUMN_NAME, SUB_PART, INDEX_TYPE, INDEX_COMMENT from information_schema.STATISTICS "
                + "where TABLE_SCHEMA = ? and TABLE_NAME = ? and INDEX_NAME = ? order by SEQ_IN_INDEX", schema, tableName, indexName);
        if (cols.isEmpty()) {
            throw new SQLException("表" + tableName + "的" + indexName + "不存在");
        }
        return cols;
    }

    /**
     * `列`(前缀长度),...
     */
    static String joinColumns(List<Map<String, String>> cols) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> col : cols) {
            sb.append(sb.length() == 0 ? "" : ",").append(quote(col.get("COLUMN_NAME")));
            // SUB_PART is non-null only for a prefix-indexed column, so rows a (null) and b ("10")
            // give `a`,`b`(10).
            if (col.get("SUB_PART") != null) {
                sb.append("(").append(col.get("SUB_PART")).append(")");
            }
        }
        return sb.toString();
    }
}
