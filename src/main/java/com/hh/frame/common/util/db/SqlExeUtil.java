/*
 * Runs SQL as plain Statements on a connection the caller supplies; the caller controls the
 * transaction.
 */
package com.hh.frame.common.util.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * SQL执行工具,不提交也不回滚
 */
public class SqlExeUtil {

    /**
     * 原样执行一条语句,返回影响行数(非DML返回-1)
     */
    public static int executeUpdate(Connection conn, String sql) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // With escape processing off, JDBC {...} escape syntax reaches the database unchanged,
            // so braces inside statement text are not rewritten.
            stmt.setEscapeProcessing(false);
            boolean isQuery = stmt.execute(sql);
            // If the first result is a ResultSet, -1 is returned without reading the rows.
            return isQuery ? -1 : stmt.getUpdateCount();
        }
    }

    /**
     * 依次执行每条语句,出错即抛出
     */
    public static void batchExecute(Connection conn, List<String> sqls) throws SQLException {
        // Stops at the first failing statement; the statements before it are not undone here.
        for (String sql : sqls) {
            executeUpdate(conn, sql);
        }
    }
}
