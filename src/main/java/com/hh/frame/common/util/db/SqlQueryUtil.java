/*
 * Runs a query on a caller-supplied connection and loads the whole result into memory. The result
 * comes back as first-column strings, rows of objects, or rows of strings keyed by column label.
 * Every method closes its Statement and ResultSet through try-with-resources; the connection stays
 * open.
 */
package com.hh.frame.common.util.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询工具,不提交事务
 */
public class SqlQueryUtil {

    /**
     * 查询结果行数
     */
    public static int getCountSql(Connection conn, String sql) throws SQLException {
        // Wraps the query as a derived table aliased t, so sql must be a bare SELECT with no
        // trailing semicolon. For example, "select * from emp" becomes "select count(*) from
        // (select * from emp) t".
        List<String> list = selectOneColumn(conn, "select count(*) from (" + sql + ") t");
        // The count is read as a string and parsed, so a count above Integer.MAX_VALUE throws
        // NumberFormatException.
        return list.isEmpty() ? 0 : Integer.parseInt(list.get(0));
    }

    /**
     * 每行一个Map,键为小写的列标签
     */
    public static List<Map<String, Object>> select(Connection conn, String sql) throws SQLException {
        List<Map<String, Object>> list = new ArrayList<>();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                // Labels are lowercased, so two columns that differ only in case collapse into one
                // key, and the later one wins. LinkedHashMap keeps select-list order.
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                list.add(row);
            }
        }
        return list;
    }

    /**
     * 第一列的值,没有数据返回空列表
     */
    public static List<String> selectOneColumn(Connection conn, String sql) throws SQLException {
        List<String> list = new ArrayList<>();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                // Only column 1 is read. A SQL NULL becomes a null element rather than a skipped
                // row.
                list.add(rs.getString(1));
            }
        }
        return list;
    }

    /**
     * 每行一个Map,键为小写的列标签,值为字符串
     */
    public static List<Map<String, String>> selectStrMapList(Connection conn, String sql) throws SQLException {
        // Lowercase keys let callers look up fields such as "log_mode" whatever case the driver
        // reports labels in.
        return selectStrMapList(false, conn, sql);
    }

    /**
     * @param upperKey true时键为大写的列标签,否则为小写
     */
    public static List<Map<String, String>> selectStrMapList(boolean upperKey, Connection conn, String sql) throws SQLException {
        List<Map<String, String>> list = new ArrayList<>();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String label = md.getColumnLabel(i);
                    // For example, label LOG_MODE becomes "log_mode" by default, or "LOG_MODE"
                    // when upperKey is true.
                    row.put(upperKey ? label.toUpperCase() : label.toLowerCase(), rs.getString(i));
                }
                list.add(row);
            }
        }
        return list;
    }
}
