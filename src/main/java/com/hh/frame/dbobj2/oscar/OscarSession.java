/*
 * Lists the object names of one Oscar schema by catalog query. getSubObjNames chooses a query for
 * each OscarSessionEnum value. Most of these queries filter on the schema's namespace oid through
 * an inlined subquery, but dblinks filter on current_user and jobs on schema_user. relSql and
 * procSql build the shared relation-kind and procedure queries. getAllFunction returns the
 * schema's functions together with their argument type oids.
 */
package com.hh.frame.dbobj2.oscar;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.oscar.OscarObjSqlUtil.literal;

/**
 * 神通(Oscar)模式下各类对象的名称列表
 */
public class OscarSession {
    private final Connection conn;
    private final String schema;

    public OscarSession(Connection conn, String schema) {
        this.conn = conn;
        this.schema = schema;
    }

    /**
     * 指定类型的对象名;物化视图日志为其主表名,定时任务为任务号
     */
    public LinkedHashSet<String> getSubObjNames(OscarSessionEnum objType) throws SQLException {
        // The schema is embedded as a quoted literal inside a scalar subquery that most of the
        // cases below reuse.
        String nsp = "(select oid from sys_namespace where nspname = " + literal(schema) + ")";
        String sql;
        switch (objType) {
            case table:
                // Tables take three relkind codes, while each other relation kind uses one code.
                sql = relSql(nsp, "'r','f','s'");
                break;
            case view:
                sql = relSql(nsp, "'v'");
                break;
            case mview:
                sql = relSql(nsp, "'m'");
                break;
            case sequence:
                sql = relSql(nsp, "'S'");
                break;
            case synonym:
                sql = relSql(nsp, "'y'");
                break;
            case mviewlog:
                // Returns master table names rather than log names, found through
                // sys_mlogs.mlogoid on relations of kind 'l'.
                sql = "select m.mastername from sys_mlogs m join sys_class c on c.oid = m.mlogoid where c.relnamespace = " + nsp
                        + " and c.relkind = 'l' order by m.mastername";
                break;
            case function:
                sql = procSql(nsp, "p.proisfunc = 1");
                break;
            case procedure:
                // Procedures whose names start with the literal text Trig_ are excluded, because
                // the escape makes the underscore literal.
                sql = procSql(nsp, "p.proisfunc = 0 and p.proname not like 'Trig\\_%' escape '\\'");
                break;
            case trigger:
                // Triggers are found through their procedure; this LIKE has no escape, so its
                // underscore matches any one character.
                sql = "select t.tgname from sys_proc p join sys_language lng on lng.oid = p.prolang join sys_trigger t on t.tgfoid = p.oid "
                        + "where lng.lanname not in ('c','internal') and p.pronamespace = " + nsp
                        + " and p.proname like 'Trig_%' and p.proisfunc = 0 order by t.tgname";
                break;
            case type:
                sql = "select typname from sys_type where typnamespace = " + nsp + " and typtype != 'b' order by typname";
                break;
            case typebody:
                // distinct is needed because the join can give one row for each sys_source row of
                // the same type.
                sql = "select distinct d.typname from sys_type d join sys_source s on s.oid = d.oid where s.type = 'TYPEBODY' "
                        + "and d.typnamespace = " + nsp + " and d.typtype != 'b' order by d.typname";
                break;
            case pack:
                sql = "select distinct pack_name from sys_package where schema = " + nsp + " order by pack_name";
                break;
            case packbody:
                sql = "select distinct p.pack_name from sys_package p join sys_source s on s.oid = p.packid "
                        + "where s.type = 'PACKAGEBODY' and p.schema = " + nsp + " order by p.pack_name";
                break;
            case dblink:
                // Uses the connecting user rather than the schema, so the same links are listed
                // whatever schema was given.
                sql = "select db_link from sys_dblinks where owner = current_user order by db_link";
                break;
            case job:
                // Returns the job numbers of jobs whose schema_user equals the schema, read from
                // the stagent schema.
                sql = "select job from stagent.sys_jobs where schema_user = " + literal(schema) + " order by job";
                break;
            // Every current constant has a case above, so only a constant without one reaches this
            // point.
            default:
                throw new IllegalArgumentException("不支持的对象类型:" + objType);
        }
        // The LinkedHashSet keeps the ORDER BY order and drops repeated names.
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql));
    }

    /**
     * 模式下的函数,键name(函数名)、proargtypes(以空格分隔的参数类型oid)
     */
    public List<Map<String, Object>> getAllFunction() throws SQLException {
        // Overloaded functions give one entry each under the same name; proargtypes is trimmed,
        // and a null becomes an empty string.
        String sql = "select p.proname as name, p.proargtypes from sys_proc p join sys_language lng on lng.oid = p.prolang "
                + "where lng.lanname not in ('c','internal') and p.proisfunc = 1 "
                + "and p.pronamespace = (select oid from sys_namespace where nspname = " + literal(schema) + ") order by p.proname";
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, sql)) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", row.get("name"));
            map.put("proargtypes", row.get("proargtypes") == null ? "" : row.get("proargtypes").trim());
            list.add(map);
        }
        return list;
    }

    private static String relSql(String nsp, String relkinds) {
        return "select relname from sys_class where relnamespace = " + nsp + " and relkind in (" + relkinds + ") order by relname";
    }

    private static String procSql(String nsp, String cond) {
        return "select distinct p.proname from sys_proc p join sys_language lng on lng.oid = p.prolang "
                + "where lng.lanname not in ('c','internal') and p.pronamespace = " + nsp + " and " + cond + " order by p.proname";
    }
}
