/*
 * Builds one ADD CONSTRAINT ... UNIQUE KEY statement per name in names, using MysqlPk's STATISTICS
 * lookup and column joining. The index type and comment are then read from the first column row
 * and appended.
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
 * MySQL/MariaDB表的唯一键:ALTER TABLE `t` ADD CONSTRAINT `u` UNIQUE KEY `u` (`a`(长度),...) USING 类型 [COMMENT '..'],不带分号
 */
public class MysqlUK extends AbsKey {

    public MysqlUK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> list = new ArrayList<>();
        for (String name : names) {
            List<Map<String, String>> cols = MysqlPk.getIndexColumns(conn, schema, tableName, name);
            StringBuilder sb = new StringBuilder("ALTER TABLE " + quote(tableName) + " ADD CONSTRAINT " + quote(name) + " UNIQUE KEY "
                    + quote(name) + " (" + MysqlPk.joinColumns(cols) + ")");
            String indexType = cols.get(0).get("INDEX_TYPE");
            // Only BTREE and HASH are written as USING; any other INDEX_TYPE value is left out of
            // the statement.
            if ("BTREE".equalsIgnoreCase(indexType) || "HASH".equalsIgnoreCase(indexType)) {
                sb.append(" USING ").append(indexType);
            }
            String comment = cols.get(0).get("INDEX_COMMENT");
            if (comment != null && !comment.isEmpty()) {
                // Backslashes and single quotes are doubled inside the quoted literal, so it's
                // becomes 'it''s' and a\b becomes 'a\\b'.
                sb.append(" COMMENT '").append(comment.replace("\\", "\\\\").replace("'", "''")).append("'");
            }
            list.add(sb.toString());
        }
        return list;
    }
}
