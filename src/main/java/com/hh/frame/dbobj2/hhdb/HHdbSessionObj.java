/*
 * Builds DDL for PostgreSQL-style objects other than tables by querying system catalogs named from
 * prefix, such as prefix + "_proc", so one path serves each product's catalog. getCreateSql routes
 * by objEnum to one builder per kind and hands other kinds to HHdbTable. Functions and triggers
 * share getFunctionDef. queryRow returns null when no row matches: the view and type builders
 * report that as a SQLException, and getFunctionSql reads it as "not an aggregate".
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.dbobj2.hhdb.tab.HHdbTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.hhdb.HHdbSqlUtil.*;

/**
 * PostgreSQL/HHDB非表对象(函数、过程、触发器、序列、视图、物化视图、类型)的创建语句。
 * 返回的文本以分号结尾,可含多条语句(导入时整段执行),不带导出模式的模式名。
 */
public class HHdbSessionObj {
    private final Connection conn;
    private final String schema;
    private final String name;
    private final String oid;
    private final HHdbSessionEnum objEnum;
    private final HHdbPgsqlPrefixEnum prefix;

    /**
     * @param oid 函数、过程、触发器为*_proc.oid(触发器是触发器函数),视图、物化视图、序列为*_class.oid,类型按名称查找
     */
    public HHdbSessionObj(Connection conn, String schema, String name, String oid, HHdbSessionEnum objEnum, HHdbPgsqlPrefixEnum prefix) {
        this.conn = conn;
        this.schema = schema;
        this.name = name;
        this.oid = oid;
        this.objEnum = objEnum;
        this.prefix = prefix;
    }

    public String getCreateSql() throws SQLException {
        switch (objEnum) {
            case function:
            case procedure:
                // 关闭函数体校验,函数间或对后导入视图的引用不受导入顺序影响
                return "SET check_function_bodies = false;\n" + getFunctionSql();
            case trigger:
                return getTriggerSql();
            case view:
            case mview:
                return getViewSql();
            case sequence:
                return getSequenceSql();
            case type:
                return getTypeSql();
            default:
                // Any other kind is treated as a table.
                return new HHdbTable(conn, schema, name, prefix).getCreateSql();
        }
    }

    /**
     * A subquery that yields the export schema's oid, with the schema name embedded as a SQL
     * literal.
     */
    private String nspOidSql() {
        return "(select oid from " + prefix + "_namespace where nspname = " + literal(schema) + ")";
    }

    /**
     * Parsing to long means only a number is concatenated into the catalog queries; a non-numeric
     * oid throws NumberFormatException.
     */
    private long oidNum() {
        return Long.parseLong(oid.trim());
    }

    /**
     * 函数或过程;聚合函数由*_aggregate生成,前面带上本模式的状态转换函数和最终函数(CREATE OR REPLACE),与导入顺序无关
     */
    private String getFunctionSql() throws SQLException {
        // Looks for an aggregate under this oid. aggtransfn::text gives the function name, and a
        // zero aggfinalfn becomes NULL, so no FINALFUNC is written.
        Map<String, String> agg = queryRow(conn, "select " + prefix + "_get_function_identity_arguments(a.aggfnoid) as args, "
                + "a.aggtransfn::text as sfunc, format_type(a.aggtranstype, null) as stype, "
                + "case when a.aggfinalfn::oid <> 0 then a.aggfinalfn::text end as ffunc, a.agginitval as initval from "
                + prefix + "_aggregate a where a.aggfnoid = " + oidNum());
        if (agg != null) {
            StringBuilder sb = new StringBuilder();
            // Transition and final functions in the export schema are emitted first, in oid order;
            // those in other schemas are not emitted.
            for (Map<String, String> func : query(conn, "select p.oid from " + prefix + "_aggregate a join " + prefix + "_proc p on p.oid in "
                    + "(a.aggtransfn::oid, a.aggfinalfn::oid) where a.aggfnoid = " + oidNum() + " and p.pronamespace = " + nspOidSql() + " order by p.oid")) {
                sb.append(getFunctionDef(Long.parseLong(func.get("oid")))).append("\n");
            }
            // Example: args integer, sfunc f, stype bigint, no final function and initval 0 give
            // CREATE AGGREGATE name(integer) with SFUNC = f, STYPE = bigint and INITCOND as a
            // literal of 0.
            sb.append("CREATE AGGREGATE " + quote(name) + "(" + agg.get("args") + ") (\n");
            sb.append("    SFUNC = ").append(agg.get("sfunc")).append(",\n    STYPE = ").append(agg.get("stype"));
            if (agg.get("ffunc") != null) {
                sb.append(",\n    FINALFUNC = ").append(agg.get("ffunc"));
            }
            if (agg.get("initval") != null) {
                sb.append(",\n    INITCOND = ").append(literal(agg.get("initval")));
            }
            return sb.append("\n);").toString();
        }
        return getFunctionDef(oidNum());
    }

    /**
     * *_get_functiondef,去掉函数名前的导出模式名
     */
    private String getFunctionDef(long funcOid) throws SQLException {
        String def = queryRow(conn, "select " + prefix + "_get_functiondef(" + funcOid + ") as def").get("def");
        // The schema is passed in quoteIdent's form so stripSchema can match it as spelled in the
        // definition; both the FUNCTION and PROCEDURE headers are tried.
        String quotedSchema = quoteIdent(conn, schema);
        def = stripSchema(def, "FUNCTION ", quotedSchema);
        def = stripSchema(def, "PROCEDURE ", quotedSchema);
        // Each definition ends with a semicolon, so several can be concatenated into one script.
        return def.trim() + ";";
    }

    /**
     * 触发器函数及使用它的本模式表上的触发器
     */
    private String getTriggerSql() throws SQLException {
        // The trigger function comes first, so the triggers after it can refer to it.
        StringBuilder sb = new StringBuilder(getFunctionDef(oidNum()));
        String quotedSchema = quoteIdent(conn, schema);
        // Internal triggers are skipped and only tables in the export schema count; oid order
        // keeps the output stable.
        List<Map<String, String>> list = query(conn, "select " + prefix + "_get_triggerdef(t.oid) as def from " + prefix + "_trigger t join "
                + prefix + "_class c on c.oid = t.tgrelid where t.tgfoid = " + oidNum() + " and not t.tgisinternal and c.relnamespace = "
                + nspOidSql() + " order by t.oid");
        for (Map<String, String> row : list) {
            // The schema is stripped from the table after ON and from the function named after
            // FUNCTION or PROCEDURE.
            String def = stripSchema(row.get("def"), " ON ", quotedSchema);
            def = stripSchema(def, "FUNCTION ", quotedSchema);
            def = stripSchema(def, "PROCEDURE ", quotedSchema);
            sb.append("\n").append(def).append(";");
        }
        return sb.toString();
    }

    private String getViewSql() throws SQLException {
        Map<String, String> row = queryRow(conn, "select " + prefix + "_get_viewdef(c.oid) as def, array_to_string(c.reloptions, ', ') as opts, "
                + "c.relispopulated from " + prefix + "_class c where c.oid = " + oidNum());
        if (row == null) {
            throw new SQLException("视图" + name + "不存在");
        }
        String def = row.get("def").trim();
        // A trailing semicolon in the view definition is dropped so the appended one is not
        // doubled.
        if (def.endsWith(";")) {
            def = def.substring(0, def.length() - 1).trim();
        }
        // reloptions are joined as key=value pairs: {security_barrier=true} gives WITH
        // (security_barrier=true), and no options give nothing.
        String opts = row.get("opts") == null || row.get("opts").isEmpty() ? "" : " WITH (" + row.get("opts") + ")";
        if (objEnum == HHdbSessionEnum.view) {
            return "CREATE OR REPLACE VIEW " + quote(name) + opts + " AS\n" + def + ";";
        }
        // relispopulated decides WITH DATA or WITH NO DATA.
        return "CREATE MATERIALIZED VIEW " + quote(name) + opts + " AS\n" + def + "\nWITH " + (isTrue(row.get("relispopulated")) ? "" : "NO ") + "DATA;";
    }

    /**
     * 序列在导入数据后导入:普通序列IF NOT EXISTS创建(表结构中被缺省值引用的序列已随表创建)并恢复当前值;
     * 标识列的序列随表创建(导入时为BY DEFAULT以便导入数据),这里恢复GENERATED ALWAYS和当前值
     */
    private String getSequenceSql() throws SQLException {
        Map<String, String> info = getSeqInfo(conn, prefix, schema, oid.trim(), name);
        Map<String, String> identity = null;
        // The identity lookup runs only when the attribute catalog has an attidentity column.
        if (hasCatalogColumn(conn, prefix, "attribute", "attidentity")) {
            // An internal dependency (deptype 'i') on a column (refobjsubid > 0) ties the sequence
            // to an identity column.
            identity = queryRow(conn, "select c.relname, a.attname, a.attidentity from " + prefix + "_depend d join " + prefix
                    + "_class c on c.oid = d.refobjid join " + prefix + "_attribute a on a.attrelid = d.refobjid and a.attnum = d.refobjsubid "
                    + "where d.classid = " + catalogOidSql(prefix, "class") + " and d.objid = " + oidNum()
                    + " and d.deptype = 'i' and d.refobjsubid > 0");
        }
        StringBuilder sb = new StringBuilder();
        // A plain sequence is created only if absent. An ALWAYS identity column is switched back
        // to GENERATED ALWAYS. A BY DEFAULT identity gets only the value restore.
        if (identity == null) {
            sb.append("CREATE SEQUENCE IF NOT EXISTS ").append(quote(name)).append(" ").append(getSeqOptions(info, true)).append(";\n");
        } else if ("a".equals(identity.get("attidentity"))) {
            sb.append("ALTER TABLE ").append(quote(identity.get("relname"))).append(" ALTER COLUMN ")
                    .append(quote(identity.get("attname"))).append(" SET GENERATED ALWAYS;\n");
        }
        // The current-value restore is appended in every case.
        return sb.append(getSetvalSql(name, info)).toString();
    }

    /**
     * 复合类型、枚举、范围、域和伪(shell)类型
     */
    private String getTypeSql() throws SQLException {
        // The type is found by name within the export schema, with the name bound as a parameter.
        Map<String, String> type = queryRow(conn, "select t.oid, t.typtype, t.typrelid, format_type(t.typbasetype, t.typtypmod) as basetype, "
                + "t.typnotnull, t.typdefault from " + prefix + "_type t where t.typname = ? and t.typnamespace = " + nspOidSql(), name);
        if (type == null) {
            throw new SQLException("类型" + name + "不存在");
        }
        String typOid = type.get("oid");
        StringBuilder sb = new StringBuilder();
        // typtype c is composite, e enum, r range and d domain; any other code, base types
        // included, gets only a shell CREATE TYPE.
        switch (type.get("typtype")) {
            case "c":
                sb.append("CREATE TYPE ").append(quote(name)).append(" AS (");
                // attnum > 0 skips system columns and dropped columns are left out, so only live
                // attributes appear, in attnum order.
                List<Map<String, String>> attrs = query(conn, "select a.attname, format_type(a.atttypid, a.atttypmod) as typ, "
                        + collateSql(prefix, "a", schema) + " as coll from " + prefix + "_attribute a where a.attrelid = "
                        + Long.parseLong(type.get("typrelid")) + " and a.attnum > 0 and not a.attisdropped order by a.attnum");
                for (int i = 0; i < attrs.size(); i++) {
                    Map<String, String> attr = attrs.get(i);
                    sb.append(i == 0 ? "\n    " : ",\n    ").append(quote(attr.get("attname"))).append(" ").append(attr.get("typ"));
                    // The collation fragment is added only when collateSql produced one.
                    if (attr.get("coll") != null) {
                        sb.append(attr.get("coll"));
                    }
                }
                return sb.append("\n);").toString();
            case "e":
                sb.append("CREATE TYPE ").append(quote(name)).append(" AS ENUM (");
                // Labels are listed in enumsortorder, so the new enum keeps the original ordering.
                List<Map<String, String>> labels = query(conn, "select enumlabel from " + prefix + "_enum where enumtypid = "
                        + typOid + " order by enumsortorder");
                for (int i = 0; i < labels.size(); i++) {
                    sb.append(i == 0 ? "" : ", ").append(literal(labels.get(i).get("enumlabel")));
                }
                return sb.append(");").toString();
            case "r":
                // A zero rngsubdiff becomes NULL, which leaves out SUBTYPE_DIFF.
                Map<String, String> rng = queryRow(conn, "select format_type(r.rngsubtype, null) as subtype, "
                        + "case when r.rngsubdiff::oid <> 0 then r.rngsubdiff::text end as subdiff from " + prefix
                        + "_range r where r.rngtypid = " + typOid);
                sb.append("CREATE TYPE ").append(quote(name)).append(" AS RANGE (SUBTYPE = ").append(rng.get("subtype"));
                if (rng.get("subdiff") != null) {
                    sb.append(", SUBTYPE_DIFF = ").append(rng.get("subdiff"));
                }
                return sb.append(");").toString();
            case "d":
                // format_type with typtypmod keeps the base type's modifier, e.g. varchar(20)
                // rather than varchar.
                sb.append("CREATE DOMAIN ").append(quote(name)).append(" AS ").append(type.get("basetype"));
                if (type.get("typdefault") != null) {
                    sb.append(" DEFAULT ").append(type.get("typdefault"));
                }
                if (isTrue(type.get("typnotnull"))) {
                    sb.append(" NOT NULL");
                }
                // Only CHECK constraints (contype 'c') are copied, each appended by name in oid
                // order.
                List<Map<String, String>> cons = query(conn, "select conname, " + prefix + "_get_constraintdef(oid) as def from "
                        + prefix + "_constraint where contypid = " + typOid + " and contype = 'c' order by oid");
                for (Map<String, String> con : cons) {
                    sb.append("\n    CONSTRAINT ").append(quote(con.get("conname"))).append(" ").append(con.get("def"));
                }
                return sb.append(";").toString();
            default:
                // 伪类型:只有名称的shell类型
                return "CREATE TYPE " + quote(name) + ";";
        }
    }
}
