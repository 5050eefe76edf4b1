/*
 * Lists the names of one kind of object in a Kingbase schema. It builds a catalog query for the
 * requested KingbaseSessionEnum value and returns the query's single column as an ordered set.
 * getAllFunction and getAllTrigger reuse PROC_SQL and triggerSql to return full rows instead of
 * names, so both paths apply the same language and internal-trigger filters.
 */
package com.hh.frame.dbobj2.kingbase;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil.literal;

/**
 * Kingbase模式下各类对象的名称列表
 */
public class KingbaseSession {
    /** 模式下的非内部、非C语言函数与过程 */
    private static final String PROC_SQL = "select p.protype, p.proname, oidvectortypes(p.proargtypes) as paramters "
            + "from sys_proc p join sys_namespace n on n.oid = p.pronamespace left join sys_language l on l.oid = p.prolang "
            + "where n.nspname = %s and lower(l.lanname) not in ('internal','c') order by p.proname";

    private final Connection conn;
    private final String schema;

    public KingbaseSession(Connection conn, String schema) {
        this.conn = conn;
        this.schema = schema;
    }

    /**
     * 指定类型的对象名,按名称排序
     */
    public LinkedHashSet<String> getSubObjNames(KingbaseSessionEnum objType) throws SQLException {
        // The schema is embedded in each query as a quoted literal, not bound as a parameter.
        String schemaLiteral = literal(schema);
        String sql;
        switch (objType) {
            case table:
                // Tables cover the relkind codes r and p; the other relation kinds use one code
                // each.
                sql = relSql(schemaLiteral, "'r','p'");
                break;
            case view:
                sql = relSql(schemaLiteral, "'v'");
                break;
            case mview:
                sql = relSql(schemaLiteral, "'m'");
                break;
            case sequence:
                sql = relSql(schemaLiteral, "'S'");
                break;
            case type:
                // 复合类型(不含表的行类型)、域、枚举与范围类型
                sql = "select t.typname from sys_type t join sys_namespace n on n.oid = t.typnamespace "
                        + "left join sys_class c on c.oid = t.typrelid where n.nspname = " + schemaLiteral
                        + " and (t.typtype in ('d','e','r') or (t.typtype = 'c' and c.relkind = 'c')) order by t.typname";
                break;
            case function:
            case procedure:
                // The routine query is wrapped as a subquery so its language filter still applies,
                // and the outer query then filters on protype f or p.
                sql = "select proname from (" + String.format(PROC_SQL, schemaLiteral) + ") a where protype = "
                        + (objType == KingbaseSessionEnum.function ? "'f'" : "'p'") + " order by proname";
                break;
            case trigger:
                // Only the trigger_name column of the shared trigger query is kept.
                sql = "select trigger_name from (" + triggerSql(schemaLiteral) + ") a";
                break;
            case synonym:
                sql = "select y.synname from sys_synonym y join sys_namespace n on n.oid = y.synnamespace where n.nspname = " + schemaLiteral
                        + " order by y.synname";
                break;
            case pack:
            case packbody:
                // For package bodies, only packages whose body source is not null are listed.
                sql = "select k.pkgname from sys_package k join sys_namespace n on n.oid = k.pkgnamespace where n.nspname = " + schemaLiteral
                        + (objType == KingbaseSessionEnum.packbody ? " and k.pkgbodysrc is not null" : "") + " order by k.pkgname";
                break;
            default:
                // Kinds not handled here raise IllegalArgumentException.
                throw new IllegalArgumentException("不支持的对象类型:" + objType);
        }
        // LinkedHashSet keeps the query order and drops repeated names, so overloads that share a
        // proname appear once.
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql));
    }

    /**
     * 函数与过程,键protype(f/p)、proname、paramters(参数类型列表)
     */
    public List<Map<String, String>> getAllFunction() throws SQLException {
        // PROC_SQL has one %s placeholder, filled with the schema literal.
        return SqlQueryUtil.selectStrMapList(conn, String.format(PROC_SQL, literal(schema)));
    }

    /**
     * 非内部触发器,键trigger_name、table_name
     */
    public List<Map<String, String>> getAllTrigger() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, triggerSql(literal(schema)));
    }

    private static String relSql(String schemaLiteral, String relkinds) {
        return "select c.relname from sys_class c join sys_namespace n on n.oid = c.relnamespace where n.nspname = "
                + schemaLiteral + " and c.relkind in (" + relkinds + ") order by c.relname";
    }

    private static String triggerSql(String schemaLiteral) {
        // Internal triggers (tgisinternal) are excluded; each row pairs the trigger name with the
        // table it is defined on.
        return "select t.tgname as trigger_name, c.relname as table_name from sys_trigger t join sys_class c on c.oid = t.tgrelid "
                + "join sys_namespace n on n.oid = c.relnamespace where n.nspname = " + schemaLiteral
                + " and not t.tgisinternal order by t.tgname";
    }
}
