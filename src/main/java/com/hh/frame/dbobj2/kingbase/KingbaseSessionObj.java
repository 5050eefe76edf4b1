/*
 * Produces the CREATE statement for one non-table object in a Kingbase schema. A builder is chosen
 * by object type, and definitions are read from catalog functions and tables by the object's oid.
 * Text passes through stripSchema so objects are created in the importing connection's schema, and
 * each statement ends with a semicolon. Failed lookups throw SQLException, mostly through one,
 * while an unsupported type or an empty package source yields an empty string. Any other type is
 * delegated to KingbaseTable.
 */
package com.hh.frame.dbobj2.kingbase;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseTable;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil.endSem;
import static com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil.literal;
import static com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil.quote;
import static com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil.stripSchema;

/**
 * Kingbase非表对象(函数、过程、触发器、视图、物化视图、类型、序列、同义词、包)的创建语句,以分号结尾,不带导出模式的限定
 */
public class KingbaseSessionObj {
    private final Connection conn;
    private final String schema;
    private final String name;
    private final String oid;
    private final KingbaseSessionEnum objType;

    /**
     * @param oid 函数/过程为sys_proc.oid,触发器为sys_trigger.oid,视图/物化视图/序列为sys_class.oid,
     *            复合类型为sys_class.oid,其它类型为sys_type.oid,同义词/包为各自系统表的oid
     */
    public KingbaseSessionObj(Connection conn, String schema, String name, String oid, KingbaseSessionEnum objType) {
        this.conn = conn;
        this.schema = schema;
        this.name = name;
        this.oid = oid;
        this.objType = objType;
    }

    /**
     * Views use CREATE OR REPLACE while materialized views use plain CREATE; both wrap the
     * schema-stripped sys_get_viewdef text.
     */
    public String getCreateSql() throws SQLException {
        switch (objType) {
            case function:
            case procedure:
                return getRoutineSql();
            case trigger:
                return getTriggerSql();
            case view:
                return "CREATE OR REPLACE VIEW " + quote(name) + " AS\n" + endSem(stripSchema(viewDef(), schema));
            case mview:
                return "CREATE MATERIALIZED VIEW " + quote(name) + " AS\n" + endSem(stripSchema(viewDef(), schema));
            case sequence:
                return getSequenceSql();
            case type:
                return getTypeSql();
            case synonym:
                return getSynonymSql();
            case pack:
            case packbody:
                return getPackageSql();
            default:
                return endSem(new KingbaseTable(conn, schema, name).getCreateSql());
        }
    }

    /**
     * 函数/过程:sys_get_functiondef,只去掉头部(AS之前)的模式限定
     */
    private String getRoutineSql() throws SQLException {
        // The oid is passed to sys_get_functiondef as a string literal.
        String def = one("select sys_get_functiondef(" + literal(oid) + ")");
        // Only the header before the first newline followed by AS is stripped, and the body text
        // is left unchanged. Without that marker the split falls at the first newline, or at the
        // end when there is none.
        int bodyIdx = def.indexOf("\nAS ");
        if (bodyIdx < 0) {
            bodyIdx = def.indexOf('\n') < 0 ? def.length() : def.indexOf('\n');
        }
        return endSem(stripSchema(def.substring(0, bodyIdx), schema) + def.substring(bodyIdx));
    }

    /**
     * 触发器:sys_get_triggerdef,按oid找不到时按名称在模式下的表中查找
     */
    private String getTriggerSql() throws SQLException {
        // Looks the trigger up by oid first. If that finds nothing, it searches by name among the
        // schema's tables and uses the first match.
        List<String> defs = SqlQueryUtil.selectOneColumn(conn, "select sys_get_triggerdef(t.oid) from sys_trigger t where t.oid = " + literal(oid));
        if (defs.isEmpty()) {
            defs = SqlQueryUtil.selectOneColumn(conn, "select sys_get_triggerdef(t.oid) from sys_trigger t join sys_class c on c.oid = t.tgrelid "
                    + "join sys_namespace n on n.oid = c.relnamespace where n.nspname = " + literal(schema) + " and t.tgname = " + literal(name));
        }
        if (defs.isEmpty()) {
            throw new SQLException("触发器不存在:" + name);
        }
        return endSem(stripSchema(defs.get(0), schema));
    }

    private String viewDef() throws SQLException {
        return one("select sys_get_viewdef(" + literal(oid) + ")");
    }

    /**
     * 序列:不存在时先建出(表的列默认值可能已建出同名序列),再按原属性与当前值修改
     */
    private String getSequenceSql() throws SQLException {
        // Attributes come from information_schema.sequences by schema and name; the fallback reads
        // the same columns from sys_sequence by oid.
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select start_value, minimum_value, maximum_value, increment, cycle_option "
                + "from information_schema.sequences where sequence_schema = " + literal(schema) + " and sequence_name = " + literal(name));
        if (rows.isEmpty()) {
            // 标识列的序列不在information_schema.sequences中
            rows = SqlQueryUtil.selectStrMapList(conn, "select seqstart as start_value, seqmin as minimum_value, seqmax as maximum_value, "
                    + "seqincrement as increment, case when seqcycle then 'YES' else 'NO' end as cycle_option from sys_sequence "
                    + "where seqrelid = " + literal(oid));
        }
        if (rows.isEmpty()) {
            throw new SQLException("序列不存在:" + name);
        }
        Map<String, String> seq = rows.get(0);
        // The current position is read from the sequence relation itself, taking its first row.
        Map<String, String> cur = SqlQueryUtil.selectStrMapList(conn,
                "select last_value, is_called from " + quote(schema) + "." + quote(name)).get(0);
        BigInteger inc = new BigInteger(seq.get("increment"));
        BigInteger min = new BigInteger(seq.get("minimum_value"));
        BigInteger max = new BigInteger(seq.get("maximum_value"));
        BigInteger next = new BigInteger(cur.get("last_value"));
        // When is_called is set, last_value has already been handed out, so the next value is
        // last_value plus the increment; otherwise last_value itself comes next. Both t and true
        // are accepted as the text form.
        if ("t".equals(cur.get("is_called")) || "true".equals(cur.get("is_called"))) {
            next = next.add(inc);
        }
        boolean cycle = "YES".equalsIgnoreCase(seq.get("cycle_option"));
        // A next value outside MINVALUE..MAXVALUE wraps to MINVALUE for an ascending cycling
        // sequence or MAXVALUE for a descending one; otherwise it falls back to last_value.
        // Example: with min 1, max 10, increment 1 and last_value 10 called, next 11 becomes 1
        // with CYCLE and 10 without.
        if (next.compareTo(min) < 0 || next.compareTo(max) > 0) {
            next = cycle ? (inc.signum() > 0 ? min : max) : new BigInteger(cur.get("last_value"));
        }
        // CREATE IF NOT EXISTS followed by ALTER gives the same attributes whether or not the
        // sequence already exists. START and RESTART both use the computed next value.
        return "CREATE SEQUENCE IF NOT EXISTS " + quote(name) + ";\n"
                + "ALTER SEQUENCE " + quote(name) + " INCREMENT BY " + inc + " MINVALUE " + min + " MAXVALUE " + max
                + " START WITH " + next + " RESTART WITH " + next + (cycle ? " CYCLE;" : " NO CYCLE;");
    }

    /**
     * 类型:复合类型、枚举、范围与域
     */
    private String getTypeSql() throws SQLException {
        // Matches the type by its own oid, or a composite type by the sys_class oid held in
        // typrelid. Rows are ordered by typtype, and only the first is used.
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select t.oid, t.typtype, t.typrelid, "
                + "format_type(t.typbasetype, t.typtypmod) as base_type, t.typnotnull, t.typdefault from sys_type t "
                + "join sys_namespace n on n.oid = t.typnamespace where n.nspname = " + literal(schema)
                + " and (t.oid = " + literal(oid) + " or (t.typrelid = " + literal(oid) + " and t.typtype = 'c')) order by t.typtype");
        if (rows.isEmpty()) {
            throw new SQLException("类型不存在:" + name);
        }
        Map<String, String> t = rows.get(0);
        StringBuilder sb = new StringBuilder();
        switch (t.get("typtype")) {
            case "c":
                sb.append("CREATE TYPE ").append(quote(name)).append(" AS (");
                // Columns with a positive attnum that are not dropped are written in attnum order.
                // Each type is formatted with its modifier and stripped of the schema.
                List<Map<String, String>> attrs = SqlQueryUtil.selectStrMapList(conn, "select a.attname, format_type(a.atttypid, a.atttypmod) as col_type "
                        + "from sys_attribute a where a.attrelid = " + literal(t.get("typrelid")) + " and a.attnum > 0 and not a.attisdropped order by a.attnum");
                for (int i = 0; i < attrs.size(); i++) {
                    sb.append(i == 0 ? "\n    " : ",\n    ").append(quote(attrs.get(i).get("attname"))).append(" ")
                            .append(stripSchema(attrs.get(i).get("col_type"), schema));
                }
                return sb.append("\n);").toString();
            case "e":
                // Labels follow enumsortorder and are written as string literals.
                List<String> labels = SqlQueryUtil.selectOneColumn(conn,
                        "select enumlabel from sys_enum where enumtypid = " + literal(t.get("oid")) + " order by enumsortorder");
                sb.append("CREATE TYPE ").append(quote(name)).append(" AS ENUM (");
                for (int i = 0; i < labels.size(); i++) {
                    sb.append(i == 0 ? "" : ", ").append(literal(labels.get(i)));
                }
                return sb.append(");").toString();
            case "r":
                // Only the subtype is exported; no other range options are read.
                String sub = one("select format_type(rngsubtype, null) from sys_range where rngtypid = " + literal(t.get("oid")));
                return "CREATE TYPE " + quote(name) + " AS RANGE (SUBTYPE = " + stripSchema(sub, schema) + ");";
            case "d":
                // base_type already includes the type modifier from format_type. The default and
                // NOT NULL follow, then each domain constraint ordered by name.
                sb.append("CREATE DOMAIN ").append(quote(name)).append(" AS ").append(stripSchema(t.get("base_type"), schema));
                if (t.get("typdefault") != null) {
                    sb.append(" DEFAULT ").append(stripSchema(t.get("typdefault"), schema));
                }
                if ("t".equals(t.get("typnotnull")) || "true".equals(t.get("typnotnull"))) {
                    sb.append(" NOT NULL");
                }
                for (Map<String, String> ck : SqlQueryUtil.selectStrMapList(conn, "select conname, sys_get_constraintdef(oid) as def "
                        + "from sys_constraint where contypid = " + literal(t.get("oid")) + " order by conname")) {
                    sb.append("\n    CONSTRAINT ").append(quote(ck.get("conname"))).append(" ").append(stripSchema(ck.get("def"), schema));
                }
                return sb.append(";").toString();
            default:
                // 基本类型、伪类型等无法用SQL重建,不导出
                return "";
        }
    }

    /**
     * 同义词:sys_synonym中的引用对象
     */
    private String getSynonymSql() throws SQLException {
        // The row is read by column name: refobjnspname, refobjname and refdblinkname.
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select * from sys_synonym where oid = " + literal(oid));
        if (rows.isEmpty()) {
            throw new SQLException("同义词不存在:" + name);
        }
        Map<String, String> syn = rows.get(0);
        String refSchema = syn.get("refobjnspname");
        // The target schema is left out when it is null or equal to the exported schema; a
        // non-empty db link is appended after @.
        String target = (refSchema == null || refSchema.equals(schema) ? "" : quote(refSchema) + ".") + quote(syn.get("refobjname"));
        if (syn.get("refdblinkname") != null && !syn.get("refdblinkname").isEmpty()) {
            target += "@" + quote(syn.get("refdblinkname"));
        }
        return "CREATE OR REPLACE SYNONYM " + quote(name) + " FOR " + target + ";";
    }

    /**
     * 包头/包体:sys_package中保存的源码
     */
    private String getPackageSql() throws SQLException {
        boolean body = objType == KingbaseSessionEnum.packbody;
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select * from sys_package where oid = " + literal(oid));
        if (rows.isEmpty()) {
            throw new SQLException("包不存在:" + name);
        }
        // Picks the body or specification source; blank source yields an empty string and no
        // statement.
        String src = rows.get(0).get(body ? "pkgbodysrc" : "pkgspecsrc");
        if (src == null || src.trim().isEmpty()) {
            return "";
        }
        src = stripSchema(src.trim(), schema);
        // The comparison ignores case. Source that starts with create is kept, source that starts
        // with package gets CREATE OR REPLACE in front, and any other source is wrapped in a full
        // package header.
        String lower = src.toLowerCase();
        if (lower.startsWith("create")) {
            return endSem(src);
        } else if (lower.startsWith("package")) {
            return endSem("CREATE OR REPLACE " + src);
        }
        return endSem("CREATE OR REPLACE PACKAGE " + (body ? "BODY " : "") + quote(name) + " AS\n" + src);
    }

    private String one(String sql) throws SQLException {
        // Returns the first column of the first row. No row, or a null value, raises SQLException
        // with the type's description and the object name.
        List<String> list = SqlQueryUtil.selectOneColumn(conn, sql);
        if (list.isEmpty() || list.get(0) == null) {
            throw new SQLException(objType.getDesc() + "不存在:" + name);
        }
        return list.get(0);
    }
}
