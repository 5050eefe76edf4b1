/*
 * Lists a Hive database's tables by running show tables and removing every name that show views
 * returns, keeping the first listing's order.
 */
package com.hh.frame.dbobj2.hive;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;

/**
 * Hive库下的对象名称列表
 */
public class HiveSession {
    private final Connection conn;
    private final String schema;

    public HiveSession(Connection conn, String schema) {
        this.conn = conn;
        this.schema = schema;
    }

    /**
     * 表名(show tables 去掉 show views 列出的视图)
     */
    public LinkedHashSet<String> getSubObjNames(HiveSessionEnum objType) throws SQLException {
        // A null or blank schema uses the current database; otherwise backticks are doubled and
        // the name is backtick-quoted.
        String in = schema == null || schema.trim().isEmpty() ? "" : " in `" + schema.replace("`", "``") + "`";
        LinkedHashSet<String> names = new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, "show tables" + in));
        names.removeAll(SqlQueryUtil.selectOneColumn(conn, "show views" + in));
        return names;
    }
}
