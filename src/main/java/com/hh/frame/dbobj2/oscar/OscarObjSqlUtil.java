/*
 * Static helpers that query Oscar's sys_ catalog tables, using SQL built from quoted literals, and
 * that rewrite DDL text. getTableId and getColumnNames turn a table name into its oid and column
 * numbers into names. toColumnList combines these to print key column lists. stripSchema,
 * firstValue and endSem tidy the source text that OscarSessionObj reads.
 */
package com.hh.frame.dbobj2.oscar;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.util.DictQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 神通(Oscar)数据字典(sys_开头的系统表)查询与DDL文本处理工具
 */
public class OscarObjSqlUtil {

    /**
     * 类型oid对应的类型名(sys_type.typname)
     */
    public static String getTypeByOid(Connection conn, int oid) throws SQLException {
        // oid is an int, so it is concatenated directly, and an empty result is raised as
        // SQLException.
        List<String> list = SqlQueryUtil.selectOneColumn(conn, "select typname from sys_type where oid = " + oid);
        if (list.isEmpty()) {
            throw new SQLException("类型不存在,oid:" + oid);
        }
        return list.get(0);
    }

    /**
     * SQL字符串常量
     */
    public static String literal(String value) {
        return SqlStrUtil.dealSingleQuote(DBTypeEnum.oscar, value);
    }

    /**
     * 加双引号的标识符,内部双引号加倍
     */
    public static String quote(String name) {
        // For example, a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * 逗号分隔的字符串常量列表,用于in (...)
     */
    public static String literalList(List<String> values) {
        return DictQueryUtil.literalList(DBTypeEnum.oscar, values);
    }

    /**
     * 表的oid,表不存在时抛出SQLException
     */
    public static String getTableId(Connection conn, String schema, String table) throws SQLException {
        List<String> ids = SqlQueryUtil.selectOneColumn(conn, "select c.oid from sys_class c join sys_namespace n on n.oid = c.relnamespace "
                + "where n.nspname = " + literal(schema) + " and c.relname = " + literal(table));
        if (ids.isEmpty()) {
            throw new SQLException("表不存在:" + schema + "." + table);
        }
        return ids.get(0);
    }

    /**
     * 表的列号 -> 列名
     */
    public static Map<Integer, String> getColumnNames(Connection conn, String tableId) throws SQLException {
        Map<Integer, String> map = new HashMap<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn,
                "select attnum, attname from sys_attribute where attrelid = " + literal(tableId) + " and attnum > 0")) {
            map.put(Integer.parseInt(row.get("attnum")), row.get("attname"));
        }
        return map;
    }

    /**
     * 把int2vector("1 2")或数组("{1,2}")形式的列号列表转成加引号的列名列表:"a", "b"
     */
    public static String toColumnList(String attnums, Map<Integer, String> colNames) throws SQLException {
        List<String> cols = new ArrayList<>();
        // Braces become spaces, then the text is split on whitespace or commas, so {1,2} and 1 2
        // both give 1 and 2. A number with no entry, such as 0, raises SQLException, and an empty
        // or non-numeric item fails in Integer.parseInt.
        for (String n : attnums.replaceAll("[{}]", " ").trim().split("[\\s,]+")) {
            String col = colNames.get(Integer.parseInt(n));
            if (col == null) {
                throw new SQLException("不支持表达式列:" + attnums);
            }
            cols.add(quote(col));
        }
        return String.join(", ", cols);
    }

    /**
     * 去掉文本中导出模式的限定前缀(schema. 或 "schema.")
     */
    public static String stripSchema(String sql, String schema) {
        if (sql == null || schema == null || schema.isEmpty()) {
            return sql;
        }
        // A schema shaped like a plain identifier is also matched unquoted and case-insensitively;
        // otherwise only the double-quoted form is removed.
        String alt = schema.matches("[A-Za-z_][A-Za-z0-9_$]*") ? "|(?i:" + Pattern.quote(schema) + ")" : "";
        // The lookbehind skips a prefix that directly follows a word character, quote, $ or dot,
        // and the lookahead requires an identifier character or quote next. With schema S1, S1.T
        // and "S1"."U" become T and "U", while XS1.T is unchanged.
        return sql.replaceAll("(?<![\\w\"$.])(?:" + Pattern.quote(quote(schema)) + alt + ")\\.(?=[\\w\"])", "");
    }

    /**
     * 取一行中第一个存在且非空的列值
     */
    public static String firstValue(Map<String, String> row, String... keys) {
        for (String k : keys) {
            if (row.get(k) != null) {
                return row.get(k);
            }
        }
        return null;
    }

    /**
     * 语句末尾补分号
     */
    public static String endSem(String sql) {
        // The text is trimmed first, so "x; " becomes "x;" and "x" becomes "x;".
        String s = sql.trim();
        return s.endsWith(";") ? s : s + ";";
    }
}
