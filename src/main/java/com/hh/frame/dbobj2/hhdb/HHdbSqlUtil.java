/*
 * Provides static helpers for the PostgreSQL-family exporters: quoting, parameterized dictionary
 * queries, catalog-column probes for version differences, and sequence inspection and DDL.
 * getSeqInfo fills a map whose keys getSeqOptions and getSetvalSql read. Catalog names join the
 * prefix enum and a catalog name with an underscore.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.dbobj2.util.DictQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * PostgreSQL/HHDB数据字典查询的公共方法。
 * 系统表和pg_开头的系统函数按前缀(pg/hh)拼接,format_type、quote_ident等不带pg_的函数两者同名。
 * 生成的DDL不带导出模式名,依赖会话search_path为导出模式(ConnUtil.getConn已切换),
 * 此时*_get_*def只对其它模式的对象加模式名。
 */
public class HHdbSqlUtil {

    /**
     * 双引号标识符
     */
    public static String quote(String name) {
        // Embedded double quotes are doubled, e.g. a"b becomes "a""b"; quoting is unconditional,
        // so the name's case is always preserved.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * 单引号字符串常量
     */
    public static String literal(String str) {
        return "'" + str.replace("'", "''") + "'";
    }

    /**
     * 带参数查询,每行一个Map,键为小写列名,值为字符串
     */
    public static List<Map<String, String>> query(Connection conn, String sql, Object... params) throws SQLException {
        return DictQueryUtil.query(false, conn, sql, params);
    }

    /**
     * 查询第一行,没有数据返回null
     */
    public static Map<String, String> queryRow(Connection conn, String sql, Object... params) throws SQLException {
        List<Map<String, String>> list = query(conn, sql, params);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 系统表(如pg_attribute)是否有某列,用于兼容不同版本
     */
    public static boolean hasCatalogColumn(Connection conn, HHdbPgsqlPrefixEnum prefix, String catalog, String column) throws SQLException {
        // Table and column names are bound as parameters and dropped columns don't count; e.g.
        // catalog proc and column prokind check the prefix's proc catalog.
        return queryRow(conn, "select 1 from " + prefix + "_attribute a join " + prefix + "_class c on c.oid = a.attrelid "
                + "where c.relname = ? and c.oid < 16384 and a.attname = ? and not a.attisdropped", prefix + "_" + catalog, column) != null;
    }

    /**
     * 系统表的oid,用于pg_depend.classid
     */
    public static String catalogOidSql(HHdbPgsqlPrefixEnum prefix, String catalog) {
        return "(select oid from " + prefix + "_class where relname = '" + prefix + "_" + catalog + "' and oid < 16384)";
    }

    /**
     * 模式名按quote_ident规则加引号后的形式,用于去掉*_get_*def强制加上的模式名
     */
    public static String quoteIdent(Connection conn, String name) throws SQLException {
        // Uses the server's quote_ident, so a simple lower-case name stays bare and a mixed-case
        // one gets double quotes, matching the server's own quoting.
        return queryRow(conn, "select quote_ident(?) as q", name).get("q");
    }

    /**
     * 把text中第一个"keyword 模式名."去掉模式名
     */
    public static String stripSchema(String text, String keyword, String quotedSchema) {
        String str = keyword + quotedSchema + ".";
        int idx = text.indexOf(str);
        if (idx < 0) {
            return text;
        }
        // Only the first occurrence is rewritten, e.g. text 'ON public.t' with keyword 'ON ' and
        // schema public gives 'ON t'; without a match the text is returned unchanged.
        return text.substring(0, idx) + keyword + text.substring(idx + str.length());
    }

    /**
     * 序列的属性和当前值:typ(10版本以下为null),start,increment,min,max,cache,cycle,last_value,is_called
     */
    public static Map<String, String> getSeqInfo(Connection conn, HHdbPgsqlPrefixEnum prefix, String schema, String seqOid, String seqName)
            throws SQLException {
        String seqRel = quote(schema) + "." + quote(seqName);
        Map<String, String> info;
        // Picks the source by whether the sequence catalog exists; the other branch selects typ as
        // null so both branches return the same keys.
        if (queryRow(conn, "select 1 from " + prefix + "_class where relname = ? and oid < 16384", prefix + "_sequence") != null) {
            info = queryRow(conn, "select format_type(s.seqtypid, null) as typ, s.seqstart as start, s.seqincrement as increment, "
                    + "s.seqmin as min, s.seqmax as max, s.seqcache as cache, s.seqcycle as cycle from " + prefix
                    + "_sequence s where s.seqrelid = " + Long.parseLong(seqOid));
            info.putAll(queryRow(conn, "select last_value, is_called from " + seqRel));
        } else {
            // 10版本以前序列属性保存在序列本身
            info = queryRow(conn, "select null as typ, start_value as start, increment_by as increment, min_value as min, max_value as max, "
                    + "cache_value as cache, is_cycled as cycle, last_value, is_called from " + seqRel);
        }
        return info;
    }

    /**
     * 序列选项: [AS 类型] INCREMENT BY .. MINVALUE .. MAXVALUE .. START WITH .. CACHE .. [NO ]CYCLE
     */
    public static String getSeqOptions(Map<String, String> info, boolean withType) {
        StringBuilder sb = new StringBuilder();
        // The older branch always has a null typ, so AS is skipped there even when withType is
        // true.
        if (withType && info.get("typ") != null) {
            sb.append("AS ").append(info.get("typ")).append(" ");
        }
        sb.append("INCREMENT BY ").append(info.get("increment"));
        sb.append(" MINVALUE ").append(info.get("min"));
        sb.append(" MAXVALUE ").append(info.get("max"));
        sb.append(" START WITH ").append(info.get("start"));
        sb.append(" CACHE ").append(info.get("cache"));
        // e.g. increment 1, min 1, max 100, start 1, cache 1 and cycle f give 'INCREMENT BY 1
        // MINVALUE 1 MAXVALUE 100 START WITH 1 CACHE 1 NO CYCLE'.
        sb.append(isTrue(info.get("cycle")) ? " CYCLE" : " NO CYCLE");
        return sb.toString();
    }

    /**
     * 恢复序列当前值的语句,带分号
     */
    public static String getSetvalSql(String seqName, Map<String, String> info) {
        // The name is quoted as an identifier and then as a literal, so Seq becomes '"Seq"'; with
        // last_value 42 and is_called t the result is SELECT setval('"Seq"', 42, true);
        return "SELECT setval(" + literal(quote(seqName)) + ", " + info.get("last_value") + ", "
                + (isTrue(info.get("is_called")) ? "true" : "false") + ");";
    }

    /**
     * 列的COLLATE子句表达式(与类型缺省排序规则相同时为null),alias为*_attribute的别名;导出模式内的排序规则不带模式名
     */
    public static String collateSql(HHdbPgsqlPrefixEnum prefix, String alias, String schema) {
        // The subquery finds no row, hence NULL, when the column's collation equals its type's
        // default; otherwise it yields ' COLLATE ' plus the name, schema-qualified only outside
        // the given schema.
        return "(select ' COLLATE ' || case when cn.nspname = " + literal(schema) + " then '' else quote_ident(cn.nspname) || '.' end"
                + " || quote_ident(co.collname) from " + prefix + "_collation co join " + prefix + "_namespace cn on cn.oid = co.collnamespace"
                + " join " + prefix + "_type ct on ct.oid = " + alias + ".atttypid"
                + " where co.oid = " + alias + ".attcollation and " + alias + ".attcollation <> ct.typcollation)";
    }

    /**
     * PG布尔值的字符串形式(t/true)
     */
    public static boolean isTrue(String value) {
        // Only lower-case t and true count; TRUE, 1 and null all give false.
        return "t".equals(value) || "true".equals(value);
    }
}
