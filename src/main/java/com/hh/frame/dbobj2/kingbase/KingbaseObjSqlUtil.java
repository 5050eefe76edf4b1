/*
 * Helpers for Kingbase DDL export. They quote literals and identifiers and find a schema's oid by
 * name. They also edit generated definitions: removing the exported schema, swapping the
 * referenced table of a foreign key, or adding a final semicolon.
 */
package com.hh.frame.dbobj2.kingbase;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.util.DictQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kingbase数据字典(sys_开头的系统表)查询与DDL文本处理工具
 */
public class KingbaseObjSqlUtil {

    /**
     * 模式的oid(sys_namespace.oid),模式不存在时抛出SQLException
     */
    public static String getSchemaId(Connection conn, String schema) throws SQLException {
        List<String> ids = SqlQueryUtil.selectOneColumn(conn,
                "select oid from sys_namespace where nspname = " + literal(schema));
        if (ids.isEmpty()) {
            throw new SQLException("模式不存在:" + schema);
        }
        return ids.get(0);
    }

    /**
     * SQL字符串常量
     */
    public static String literal(String value) {
        return SqlStrUtil.dealSingleQuote(DBTypeEnum.kingbase, value);
    }

    /**
     * 加双引号的标识符,内部双引号加倍
     */
    public static String quote(String name) {
        // Example: a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * 逗号分隔的字符串常量列表,用于in (...)
     */
    public static String literalList(List<String> values) {
        return DictQueryUtil.literalList(DBTypeEnum.kingbase, values);
    }

    /**
     * 去掉sys_get_*def等函数生成的文本中导出模式的限定前缀(schema. 或 "schema."),
     * 使对象建到导入连接的模式下
     */
    public static String stripSchema(String sql, String schema) {
        if (sql == null || schema == null || schema.isEmpty()) {
            return sql;
        }
        String quoted = Pattern.quote(quote(schema));
        // The bare form is removed too, case-insensitively, but only when the schema is a plain
        // identifier; a name such as My Sch is removed only in quoted form. Example with schema
        // s1: "s1".t and S1.t become t, while x.s1.t is kept because of the dot before it.
        String alt = schema.matches("[A-Za-z_][A-Za-z0-9_$]*") ? "|(?i:" + Pattern.quote(schema) + ")" : "";
        return Pattern.compile("(?<![\\w\"$.])(?:" + quoted + alt + ")\\.(?=[\\w\"])").matcher(sql).replaceAll("");
    }

    /**
     * 把外键定义中REFERENCES后面的表名换成指定的表名
     */
    public static String replaceRefTable(String fkDef, String refTable) {
        Matcher m = Pattern.compile("\\bREFERENCES\\s+").matcher(fkDef);
        if (!m.find()) {
            return fkDef;
        }
        int start = m.end();
        int i = start;
        // Scans the referenced name up to whitespace or an opening parenthesis. Inside double
        // quotes it jumps to the closing quote, passing over doubled quotes. Example: REFERENCES
        // "a""b".t (id) with refTable x gives REFERENCES x (id).
        while (i < fkDef.length() && fkDef.charAt(i) != '(' && !Character.isWhitespace(fkDef.charAt(i))) {
            if (fkDef.charAt(i) == '"') {
                i = fkDef.indexOf('"', i + 1);
                while (i + 1 < fkDef.length() && fkDef.charAt(i + 1) == '"') {
                    i = fkDef.indexOf('"', i + 2);
                }
            }
            i++;
        }
        return fkDef.substring(0, start) + refTable + fkDef.substring(i);
    }

    /**
     * 语句末尾补分号
     */
    public static String endSem(String sql) {
        // Surrounding whitespace is trimmed first, so a definition ending in a semicolon and a
        // newline gets no second semicolon.
        String s = sql.trim();
        return s.endsWith(";") ? s : s + ";";
    }
}
