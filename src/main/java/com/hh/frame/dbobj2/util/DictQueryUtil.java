/*
 * Runs parameterised data-dictionary queries and builds quoted literal lists for the dbobj2
 * classes. query binds each parameter by position, executes the statement, and copies every row
 * into an insertion-ordered map keyed by column label. The statement and result set are closed by
 * try-with-resources even when reading fails.
 */
package com.hh.frame.dbobj2.util;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据字典查询工具,各数据库的dbobj2类共用
 */
public class DictQueryUtil {

    /**
     * 带参数查询,每行一个Map,键为列名(upperKey为true时大写,否则小写),值按列顺序用getString读取
     */
    public static List<Map<String, String>> query(boolean upperKey, Connection conn, String sql, Object... params) throws SQLException {
        List<Map<String, String>> list = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1, so params[0] fills the first placeholder.
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    // LinkedHashMap keeps column order. If two labels differ only in case, the
                    // later column overwrites the earlier one.
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String label = md.getColumnLabel(i);
                        // Every value is read with getString, so SQL NULL becomes null and numbers
                        // or bits become text.
                        row.put(upperKey ? label.toUpperCase() : label.toLowerCase(), rs.getString(i));
                    }
                    list.add(row);
                }
            }
        }
        return list;
    }

    /**
     * 逗号分隔的字符串常量列表,用于in (...)
     */
    public static String literalList(DBTypeEnum dbType, List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            // A comma is added before every value except the first, so an empty list yields an
            // empty string.
            sb.append(sb.length() > 0 ? "," : "").append(SqlStrUtil.dealSingleQuote(dbType, v));
        }
        return sb.toString();
    }
}
