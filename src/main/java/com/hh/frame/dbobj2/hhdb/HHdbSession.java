/*
 * Returns the names of one object kind in a schema, in oid order, by building a catalog query per
 * kind and collecting its name column. Relation kinds share relSql with a relkind filter. Routine
 * kinds share one proc query whose extra condition depends on the kind and on whether prokind
 * exists.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;

import static com.hh.frame.dbobj2.hhdb.HHdbSqlUtil.*;

/**
 * PostgreSQL/HHDB模式下各类对象的名称列表
 */
public class HHdbSession {
    private final Connection conn;
    private final String schema;
    private final HHdbPgsqlPrefixEnum prefix;

    public HHdbSession(Connection conn, String schema, HHdbPgsqlPrefixEnum prefix) {
        this.conn = conn;
        this.schema = schema;
        this.prefix = prefix;
    }

    /**
     * 对象名称,按oid排序。function为全部非过程的函数(含触发器函数、聚合函数),trigger为触发器函数
     */
    public LinkedHashSet<String> getSubObjNames(HHdbSessionEnum objEnum) throws SQLException {
        // The schema is spliced in through literal, which doubles single quotes, e.g. o'x becomes
        // 'o''x'.
        String nsp = "(select oid from " + prefix + "_namespace where nspname = " + literal(schema) + ")";
        String sql;
        switch (objEnum) {
            case table:
                // Tables cover ordinary (r) and partitioned (p) relations.
                sql = relSql(nsp, "'r', 'p'");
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
            case type:
                // Composite types count only when their relation has relkind c, which leaves out
                // the row types that tables carry.
                sql = "select t.typname as name from " + prefix + "_type t left join " + prefix + "_class c on c.oid = t.typrelid "
                        + "where t.typnamespace = " + nsp + " and (t.typtype in ('d', 'e', 'r', 'p') or (t.typtype = 'c' and c.relkind = 'c')) order by t.oid";
                break;
            default:
                String procSql = "select p.proname as name from " + prefix + "_proc p join " + prefix + "_type rt on rt.oid = p.prorettype"
                        + " where p.pronamespace = " + nsp;
                boolean hasProkind = hasCatalogColumn(conn, prefix, "proc", "prokind");
                if (objEnum == HHdbSessionEnum.procedure) {
                    // Without prokind procedures can't be told apart, so an empty set is returned
                    // without a query.
                    if (!hasProkind) {
                        return new LinkedHashSet<>();
                    }
                    sql = procSql + " and p.prokind = 'p'";
                } else if (objEnum == HHdbSessionEnum.trigger) {
                    // Trigger functions are matched by return type name and also appear in the
                    // function list.
                    sql = procSql + " and rt.typname = 'trigger'";
                } else {
                    sql = procSql + (hasProkind ? " and p.prokind <> 'p'" : "");
                }
                sql += " order by p.oid";
                break;
        }
        // Overloads sharing a name collapse into one entry; insertion order keeps the oid order.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (Map<String, String> row : query(conn, sql)) {
            set.add(row.get("name"));
        }
        return set;
    }

    private String relSql(String nsp, String relkinds) {
        return "select relname as name from " + prefix + "_class where relnamespace = " + nsp + " and relkind in (" + relkinds + ") order by oid";
    }
}
