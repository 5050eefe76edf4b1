/*
 * Shared helpers for generating DB2 DDL from the SYSCAT catalog views. query routes catalog reads
 * through DictQueryUtil and returns each row as a map of strings. The quote overloads build
 * double-quoted identifiers, getTypeSql spells a column type, and getIdentityInfo reads the
 * settings of an identity column. getKeyCols and getEnforcedSql look up one constraint by name.
 * Db2CK and Db2FK call them per statement, and getKeyAlterSqls uses them for primary and unique
 * keys.
 */
package com.hh.frame.dbobj2.db2.tab;

import com.hh.frame.dbobj2.util.DictQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * DB2表对象的公共工具:参数化查询、"X"标识符、列类型的拼写、标识列属性和约束的附加子句
 */
public class Db2ConUtil {

    /**
     * 标识列的属性,键为大写的START、INCREMENT、MINVALUE、MAXVALUE、CYCLE(Y/N)、CACHE、ORDER(Y/N),值非空;
     * START取下一个缓存块的首值,导入数据后重建标识列不会产生重复值
     */
    public static Map<String, Object> getIdentityInfo(Connection conn, String schema, String tableName, String colName) throws SQLException {
        List<Map<String, String>> rows = query(conn, "SELECT * FROM SYSCAT.COLIDENTATTRIBUTES WHERE TABSCHEMA = ? AND TABNAME = ? AND COLNAME = ?",
                schema, tableName, colName);
        // No matching row means the column is not an identity column, and the call fails rather
        // than returning an empty map.
        if (rows.isEmpty()) {
            throw new SQLException("列" + tableName + "." + colName + "不是标识列");
        }
        Map<String, String> row = rows.get(0);
        Map<String, Object> map = new HashMap<>();
        // NEXTCACHEFIRSTVALUE wins when it is present. For example, a column started at 1 whose
        // next cache block begins at 41 gets START 41, so the regenerated DDL continues after the
        // values already handed out.
        map.put("START", StringUtils.isNotBlank(row.get("NEXTCACHEFIRSTVALUE")) ? row.get("NEXTCACHEFIRSTVALUE").trim() : row.get("START").trim());
        for (String key : new String[]{"INCREMENT", "MINVALUE", "MAXVALUE", "CYCLE", "CACHE", "ORDER"}) {
            map.put(key, row.get(key).trim());
        }
        return map;
    }

    /**
     * 加双引号的标识符
     */
    public static String quote(String name) {
        // Surrounding spaces are trimmed first, and embedded double quotes are doubled, so a"b
        // becomes "a""b".
        return "\"" + name.trim().replace("\"", "\"\"") + "\"";
    }

    /**
     * 对象名,不在导出模式下时加模式名
     */
    public static String quote(String objSchema, String name, String schema) {
        // For example, objSchema "SALES " with schema "SALES" gives just "T", while with schema
        // "HR" it gives "SALES"."T". A null objSchema also drops the prefix.
        return objSchema == null || objSchema.trim().equals(schema) ? quote(name) : quote(objSchema) + "." + quote(name);
    }

    /**
     * 参数化查询,每行一个Map,键为大写的列标签,值为字符串
     */
    public static List<Map<String, String>> query(Connection conn, String sql, Object... params) throws SQLException {
        // Every catalog read in these DB2 classes goes through this one method.
        return DictQueryUtil.query(true, conn, sql, params);
    }

    /**
     * 数据类型的拼写,如VARCHAR(20)、DECIMAL(10,2)、CHAR(8) FOR BIT DATA、"S"."T"
     *
     * @param codepage    字符类型代码页为0时是FOR BIT DATA
     * @param stringUnits 字符串单位,CODEUNITS32时长度取unitsLength
     * @param schema      导出的模式,该模式下的自定义类型不加模式名
     */
    public static String getTypeSql(String typeSchema, String typeName, String length, String scale, String codepage,
                                     String stringUnits, String unitsLength, String schema) {
        String name = typeName.trim();
        // Any type outside SYSIBM is treated as user-defined and is written as a name only, with
        // no length.
        if (typeSchema != null && !"SYSIBM".equals(typeSchema.trim())) {
            return quote(typeSchema, name, schema);
        }
        String len = length;
        // For example, VARCHAR with stringUnits CODEUNITS32 and unitsLength 10 becomes VARCHAR(10
        // CODEUNITS32). Otherwise the plain length is used.
        if ("CODEUNITS32".equals(StringUtils.trim(stringUnits)) && StringUtils.isNotBlank(unitsLength)) {
            len = unitsLength.trim() + " CODEUNITS32";
        }
        // The suffix is computed for every type, but only CHARACTER, VARCHAR and LONG VARCHAR
        // below append it.
        String bit = "0".equals(StringUtils.trim(codepage)) ? " FOR BIT DATA" : "";
        switch (name) {
            case "CHARACTER":
                return "CHAR(" + len + ")" + bit;
            case "VARCHAR":
                return "VARCHAR(" + len + ")" + bit;
            case "LONG VARCHAR":
                return name + bit;
            case "GRAPHIC":
            case "VARGRAPHIC":
            case "CLOB":
            case "DBCLOB":
                return name + "(" + len + ")";
            case "BINARY":
            case "VARBINARY":
            case "BLOB":
                // Binary types always use the byte length, never the code-unit form.
                return name + "(" + length + ")";
            case "DECIMAL":
                return "DECIMAL(" + length + "," + scale + ")";
            case "TIMESTAMP":
                return "TIMESTAMP(" + scale + ")";
            case "DECFLOAT":
                // A stored length of 8 gives DECFLOAT(16), and any other length gives
                // DECFLOAT(34).
                return "DECFLOAT(" + ("8".equals(StringUtils.trim(length)) ? "16" : "34") + ")";
            default:
                // Types without size options, such as INTEGER or DATE, are returned as the bare
                // name.
                return name;
        }
    }

    /**
     * 约束的附加子句:未强制执行的信息约束加NOT ENFORCED及是否用于查询优化
     */
    static String getEnforcedSql(Connection conn, String schema, String tableName, String constName) throws SQLException {
        List<Map<String, String>> rows = query(conn, "SELECT ENFORCED, ENABLEQUERYOPT FROM SYSCAT.TABCONST WHERE TABSCHEMA = ? AND TABNAME = ? AND CONSTNAME = ?",
                schema, tableName, constName);
        // A missing row, or any ENFORCED value other than N, yields an empty suffix, so enforced
        // constraints keep the default.
        if (rows.isEmpty() || !"N".equals(rows.get(0).get("ENFORCED"))) {
            return "";
        }
        // For example, ENFORCED N with ENABLEQUERYOPT Y gives " NOT ENFORCED ENABLE QUERY
        // OPTIMIZATION".
        return " NOT ENFORCED" + ("Y".equals(rows.get(0).get("ENABLEQUERYOPT")) ? " ENABLE QUERY OPTIMIZATION" : " DISABLE QUERY OPTIMIZATION");
    }

    /**
     * 约束的列,按COLSEQ排序,如"A","B"
     */
    static String getKeyCols(Connection conn, String schema, String tableName, String constName) throws SQLException {
        List<String> cols = new ArrayList<>();
        for (Map<String, String> row : query(conn, "SELECT COLNAME FROM SYSCAT.KEYCOLUSE WHERE TABSCHEMA = ? AND TABNAME = ? AND CONSTNAME = ? ORDER BY COLSEQ",
                schema, tableName, constName)) {
            cols.add(quote(row.get("COLNAME")));
        }
        // An unknown constraint yields an empty string, not an error.
        return String.join(",", cols);
    }

    /**
     * 主键/唯一约束的ALTER语句,每个名称一条
     *
     * @param type SYSCAT.TABCONST.TYPE:P或U
     */
    static List<String> getKeyAlterSqls(Connection conn, String schema, String tableName, List<String> names, String type) throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String name : names) {
            // The TYPE filter makes a unique constraint fail when it is requested as P, and a
            // primary key fail when it is requested as U.
            if (query(conn, "SELECT 1 FROM SYSCAT.TABCONST WHERE TABSCHEMA = ? AND TABNAME = ? AND CONSTNAME = ? AND TYPE = ?",
                    schema, tableName, name, type).isEmpty()) {
                throw new SQLException("表" + tableName + "上不存在约束" + name);
            }
            // Any type other than P is written as UNIQUE.
            sqls.add("ALTER TABLE " + quote(tableName) + " ADD CONSTRAINT " + quote(name) + ("P".equals(type) ? " PRIMARY KEY (" : " UNIQUE (")
                    + getKeyCols(conn, schema, tableName, name) + ")" + getEnforcedSql(conn, schema, tableName, name));
        }
        return sqls;
    }
}
