/*
 * Collects the static dictionary helpers used to generate Oracle DDL. They cover parameterized
 * queries that return rows as string maps, identifier and literal quoting, and cleanup of lone
 * slash lines. Renderers turn rows from all_constraints and all_sequences into clause text, and
 * the clause helpers return strings with a leading or trailing space so callers can concatenate
 * them directly.
 */
package com.hh.frame.dbobj2.ora;

import com.hh.frame.dbobj2.util.DictQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * oracle数据字典查询及生成DDL的公共方法(dbobj2.ora及dbobj2.ora.tab共用)
 */
public class OraDictUtil {
    /** 只有一个"/"的行,导入时会被当作语句分隔符 */
    private static final Pattern SLASH_LINE = Pattern.compile("(?m)^/$");

    /**
     * 带参数查询,每行一个Map,键为小写列名,值按列顺序用getString读取(LONG列也可以)
     */
    public static List<Map<String, String>> query(Connection conn, String sql, Object... params) throws SQLException {
        return DictQueryUtil.query(false, conn, sql, params);
    }

    /**
     * 带参数查询第一列
     */
    public static List<String> queryCol(Connection conn, String sql, Object... params) throws SQLException {
        List<String> list = new ArrayList<>();
        for (Map<String, String> row : query(conn, sql, params)) {
            // Takes the first value of each row, relying on the row map iterating in column order
            // as query documents.
            list.add(row.values().iterator().next());
        }
        return list;
    }

    /**
     * 查询一行,没有数据时抛出SQLException
     */
    public static Map<String, String> queryRow(Connection conn, String notFoundMsg, String sql, Object... params) throws SQLException {
        List<Map<String, String>> list = query(conn, sql, params);
        if (list.isEmpty()) {
            throw new SQLException(notFoundMsg);
        }
        return list.get(0);
    }

    /**
     * 加双引号
     */
    public static String quote(String name) {
        return "\"" + name + "\"";
    }

    /**
     * 对象名:属于导出模式的不带模式名,属于其它用户的带模式名
     */
    public static String qualify(String owner, String name, String schema) {
        // The comparison is exact and case-sensitive. qualify("APP","T","APP") gives "T",
        // qualify("OTHER","T","APP") gives "OTHER"."T", and a null owner also gives the bare
        // quoted name.
        if (owner == null || owner.equals(schema)) {
            return quote(name);
        }
        return quote(owner) + "." + quote(name);
    }

    /**
     * 逗号分隔的带引号列名
     */
    public static String quoteJoin(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(quote(name));
        }
        return sb.toString();
    }

    /**
     * SQL字符串常量
     */
    public static String literal(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * 去掉末尾空白,并把只有"/"的行改为" /",避免导入时被拆成两条语句
     */
    public static String cleanText(String text) {
        // Trailing whitespace is removed first, then every line that is exactly / gets a leading
        // space, so a text whose last line is just / ends with a line of space and slash.
        return SLASH_LINE.matcher(text.stripTrailing()).replaceAll(" /");
    }

    /**
     * 是否为非空约束:oracle把NOT NULL存为只含一列、条件为"列" IS NOT NULL的检查约束
     */
    public static boolean isNotNullCheck(String searchCondition, String columnName) {
        return columnName != null && searchCondition != null
                && searchCondition.trim().equals(quote(columnName) + " IS NOT NULL");
    }

    /**
     * 查询表的检查约束(类型C),column_name列只在约束只含一列时有值;consName为null时查询全部
     */
    public static List<Map<String, String>> getCheckCons(Connection conn, String schema, String table, String consName) throws SQLException {
        String sql = "select c.constraint_name,c.search_condition,c.generated,c.status,c.validated,c.deferrable,c.deferred,"
                + " (select max(cc.column_name) from all_cons_columns cc where cc.owner=c.owner"
                + " and cc.constraint_name=c.constraint_name and cc.table_name=c.table_name having count(*)=1) column_name"
                + " from all_constraints c where c.owner=? and c.table_name=? and c.constraint_type='C'";
        // Without a name, every check constraint of the table is returned sorted by name; with a
        // name, only the matching constraint is returned.
        if (consName == null) {
            return query(conn, sql + " order by c.constraint_name", schema, table);
        }
        return query(conn, sql + " and c.constraint_name=?", schema, table, consName);
    }

    /**
     * 约束的延迟属性: DEFERRABLE [INITIALLY DEFERRED]
     */
    public static String deferrable(Map<String, String> cons) {
        if (!"DEFERRABLE".equals(cons.get("deferrable"))) {
            return "";
        }
        // The values carry a leading space so they can be appended straight after the constraint
        // body; anything other than DEFERRABLE yields an empty string.
        return "DEFERRED".equals(cons.get("deferred")) ? " DEFERRABLE INITIALLY DEFERRED" : " DEFERRABLE";
    }

    /**
     * 约束的启用状态:默认的ENABLE VALIDATE不输出
     */
    public static String enableState(Map<String, String> cons) {
        if ("DISABLED".equals(cons.get("status"))) {
            // DISABLED with VALIDATED gives DISABLE VALIDATE, other disabled states give DISABLE,
            // and enabled with NOT VALIDATED gives ENABLE NOVALIDATE. Everything else gives an
            // empty string.
            return "VALIDATED".equals(cons.get("validated")) ? " DISABLE VALIDATE" : " DISABLE";
        }
        return "NOT VALIDATED".equals(cons.get("validated")) ? " ENABLE NOVALIDATE" : "";
    }

    /**
     * 约束名子句:系统生成的名称(SYS_C...)不输出,由导入库重新生成,避免与导入库的系统名冲突
     */
    public static String consName(Map<String, String> cons) {
        if ("GENERATED NAME".equals(cons.get("generated"))) {
            return "";
        }
        // The trailing space lets the caller put the constraint body right after it.
        return "CONSTRAINT " + quote(cons.get("constraint_name")) + " ";
    }

    /**
     * 序列选项: START WITH last_number INCREMENT BY ... (all_sequences的一行)
     */
    public static String seqOptions(Map<String, String> seq) {
        StringBuilder sb = new StringBuilder();
        // Starting from last_number continues the sequence from the dictionary value rather than
        // from min_value; each option value is inserted as text, unchanged.
        sb.append("START WITH ").append(seq.get("last_number"));
        sb.append(" INCREMENT BY ").append(seq.get("increment_by"));
        sb.append(" MINVALUE ").append(seq.get("min_value"));
        sb.append(" MAXVALUE ").append(seq.get("max_value"));
        sb.append("Y".equals(seq.get("cycle_flag")) ? " CYCLE" : " NOCYCLE");
        // A cache_size of "0" becomes NOCACHE; any other value becomes CACHE n.
        sb.append("0".equals(seq.get("cache_size")) ? " NOCACHE" : " CACHE " + seq.get("cache_size"));
        sb.append("Y".equals(seq.get("order_flag")) ? " ORDER" : " NOORDER");
        return sb.toString();
    }
}
