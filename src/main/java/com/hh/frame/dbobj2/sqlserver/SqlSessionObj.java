/*
 * Scripts one non-table SQL Server object as a single CREATE statement without the export schema
 * name. getCreateSql dispatches on SqlSessionEnum. Module objects take their text from
 * sys.sql_modules, and regular expressions remove the schema prefix. Sequences, synonyms and
 * user-defined types are rebuilt from their catalog views. Every query runs through
 * SqlTabUtil.query with the normalised schema and object name as parameters, and each builder
 * returns null when no row is found.
 */
package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.dbobj2.sqlserver.tab.SqlTabUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * SQL Server非表对象(函数、过程、触发器、视图、规则、默认值、序列、同义词、自定义类型)的创建语句,
 * 每个对象一条T-SQL语句,不加导出模式的模式名;对象不存在或无定义(加密、CLR)时返回null
 */
public class SqlSessionObj {
    // 模块定义开头(可有注释)的CREATE头
    private static final String HEAD = "^(\\s*(?:(?:--[^\\n]*\\n|/\\*.*?\\*/)\\s*)*CREATE\\s+(?:OR\\s+ALTER\\s+)?"
            + "(?:PROCEDURE|PROC|FUNCTION|VIEW|TRIGGER|RULE|DEFAULT)\\s+";
    /**
     * NAME matches one identifier: bracketed with ]] allowed inside, double-quoted, or a bare run
     * of characters other than whitespace, [, " and (.
     */
    private static final String NAME = "(?:\\[(?:[^\\]]|\\]\\])*\\]|\"[^\"]*\"|[^\\s\\[\"(]+)";

    private final Connection conn;
    private final String schema;
    private final SqlSessionEnum objEnum;
    private final String name;

    public SqlSessionObj(Connection conn, String schema, SqlSessionEnum objEnum, String name) {
        this.conn = conn;
        // The schema is normalised once here and then used for every query and every
        // schema-stripping pattern.
        this.schema = SqlTabUtil.getSchema(schema);
        this.objEnum = objEnum;
        this.name = name;
    }

    public String getCreateSql() throws SQLException {
        switch (objEnum) {
            case function:
                // Covers scalar, inline table-valued and multi-statement table-valued functions.
                return getModule("'FN','IF','TF'");
            case procedure:
                return getModule("'P'");
            case trigger:
                return getModule("'TR'");
            case view:
                return getModule("'V'");
            case rule:
                return getModule("'R'");
            case def:
                return getModule("'D'");
            case sequence:
                return getSequence();
            case synonym:
                return getSynonym();
            case type:
                return getType();
            default:
                // table and any other constant not handled above give null.
                return null;
        }
    }

    /**
     * sys.sql_modules中的定义,去掉CREATE头(及触发器ON子句)中的导出模式名
     */
    private String getModule(String types) throws SQLException {
        String sql = "SELECT m.definition FROM sys.sql_modules m JOIN sys.objects o ON o.object_id = m.object_id "
                + "WHERE o.schema_id = SCHEMA_ID(?) AND o.name = ? AND o.type IN (" + types + ")";
        List<Map<String, String>> rows = SqlTabUtil.query(conn, sql, schema, name);
        // A missing object and a null definition both give null; the latter covers modules whose
        // text is not stored.
        if (rows.isEmpty() || rows.get(0).get("definition") == null) {
            return null;
        }
        // schemaReg matches the export schema written bracketed (with ] doubled), double-quoted or
        // bare, followed by a dot with optional spaces, so each spelling is stripped.
        String schemaReg = "(?:\\[" + Pattern.quote(schema.replace("]", "]]")) + "\\]|\"" + Pattern.quote(schema) + "\"|"
                + Pattern.quote(schema) + ")\\s*\\.\\s*";
        int flags = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
        // HEAD opens capture group 1 and this ) closes it, so replaceFirst keeps the header and
        // drops only the schema prefix: CREATE PROCEDURE [dbo].[p] with schema dbo becomes CREATE
        // PROCEDURE [p]. Because HEAD is anchored with ^, only a header at the start, after
        // optional comments, is touched.
        String text = Pattern.compile(HEAD + ")" + schemaReg, flags).matcher(rows.get(0).get("definition")).replaceFirst("$1");
        if (objEnum == SqlSessionEnum.trigger) {
            // The second pass runs on the already stripped text, so NAME has to match only the
            // bare trigger name before ON. It then removes the schema from the target table,
            // turning CREATE TRIGGER [tr] ON dbo.t into CREATE TRIGGER [tr] ON t.
            text = Pattern.compile(HEAD + NAME + "\\s+ON\\s+)" + schemaReg, flags).matcher(text).replaceFirst("$1");
        }
        // Trimming removes surrounding whitespace, including leading blank lines kept by the
        // header group.
        return text.trim();
    }

    /**
     * CREATE SEQUENCE,起始值为下一个未用的值,避免导入后产生重复值
     */
    private String getSequence() throws SQLException {
        // SQL Server 2017(14)起才有last_used_value,可区分从未取过值的序列
        boolean hasLastUsed = conn.getMetaData().getDatabaseMajorVersion() >= 14;
        // Numeric values are cast to varchar(40) so BigDecimal receives exact text at any
        // precision; last_used_value is selected only when the server version has it.
        String sql = "SELECT TYPE_NAME(sq.user_type_id) AS type_name, CAST(t.is_user_defined AS int) AS is_user_defined, "
                + "SCHEMA_NAME(t.schema_id) AS type_schema, sq.precision, CAST(sq.start_value AS varchar(40)) AS start_value, "
                + "CAST(sq.increment AS varchar(40)) AS increment, CAST(sq.minimum_value AS varchar(40)) AS minimum_value, "
                + "CAST(sq.maximum_value AS varchar(40)) AS maximum_value, CAST(sq.is_cycling AS int) AS is_cycling, "
                + "CAST(sq.is_cached AS int) AS is_cached, sq.cache_size, CAST(sq.current_value AS varchar(40)) AS current_value"
                + (hasLastUsed ? ", CAST(sq.last_used_value AS varchar(40)) AS last_used_value" : "")
                + " FROM sys.sequences sq JOIN sys.types t ON t.user_type_id = sq.user_type_id WHERE sq.schema_id = SCHEMA_ID(?) AND sq.name = ?";
        List<Map<String, String>> rows = SqlTabUtil.query(conn, sql, schema, name);
        // A missing sequence gives null.
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, String> sq = rows.get(0);
        String type;
        // A user-defined base type is quoted and qualified with its schema, unless that schema
        // matches the export schema, ignoring case.
        if ("1".equals(sq.get("is_user_defined"))) {
            type = (sq.get("type_schema").equalsIgnoreCase(schema) ? "" : SqlTabUtil.quote(sq.get("type_schema")) + ".") + SqlTabUtil.quote(sq.get("type_name"));
        } else if ("decimal".equals(sq.get("type_name")) || "numeric".equals(sq.get("type_name"))) {
            // decimal and numeric get the sequence precision with scale 0, so precision 18 yields
            // decimal(18,0); other system types are written bare.
            type = sq.get("type_name") + "(" + sq.get("precision") + ",0)";
        } else {
            type = sq.get("type_name");
        }
        BigDecimal current = new BigDecimal(sq.get("current_value"));
        BigDecimal increment = new BigDecimal(sq.get("increment"));
        BigDecimal min = new BigDecimal(sq.get("minimum_value"));
        BigDecimal max = new BigDecimal(sq.get("maximum_value"));
        // start defaults to current_value, which is kept as is when the sequence was never used on
        // a server that reports last_used_value.
        BigDecimal start = current;
        // current_value是最后取出的值,从未取值时为起始值
        if (!hasLastUsed || sq.get("last_used_value") != null) {
            // When the sequence has been used, or last_used_value is unavailable, the candidate is
            // current plus increment: current 10, increment 5 and range 1 to 100 give START WITH
            // 15.
            BigDecimal next = current.add(increment);
            if (next.compareTo(min) >= 0 && next.compareTo(max) <= 0) {
                start = next;
            } else if ("1".equals(sq.get("is_cycling"))) {
                // Past the range, a cycling sequence wraps to min when ascending or to max when
                // descending: current 98, increment 5, min 1 and max 100 restart at 1. A
                // non-cycling one keeps current_value.
                start = increment.signum() > 0 ? min : max;
            }
        }
        StringBuilder sb = new StringBuilder("CREATE SEQUENCE ").append(SqlTabUtil.quote(name)).append(" AS ").append(type);
        // toPlainString avoids exponent notation for very large or small values.
        sb.append(" START WITH ").append(start.toPlainString()).append(" INCREMENT BY ").append(increment.toPlainString());
        sb.append(" MINVALUE ").append(min.toPlainString()).append(" MAXVALUE ").append(max.toPlainString());
        sb.append("1".equals(sq.get("is_cycling")) ? " CYCLE" : " NO CYCLE");
        // is_cached other than 1 writes NO CACHE; a cached sequence with null cache_size writes a
        // bare CACHE.
        if (!"1".equals(sq.get("is_cached"))) {
            sb.append(" NO CACHE");
        } else {
            sb.append(" CACHE").append(sq.get("cache_size") == null ? "" : " " + sq.get("cache_size"));
        }
        return sb.toString();
    }

    /**
     * CREATE SYNONYM [s] FOR 基对象,基对象在导出模式的本库中时不加模式名
     */
    private String getSynonym() throws SQLException {
        // PARSENAME splits base_object_name into object, schema, database and server parts,
        // numbered 1 to 4 from the right; absent parts come back null.
        String sql = "SELECT sn.base_object_name, PARSENAME(sn.base_object_name, 1) AS obj, PARSENAME(sn.base_object_name, 2) AS sch, "
                + "PARSENAME(sn.base_object_name, 3) AS db, PARSENAME(sn.base_object_name, 4) AS srv "
                + "FROM sys.synonyms sn WHERE sn.schema_id = SCHEMA_ID(?) AND sn.name = ?";
        List<Map<String, String>> rows = SqlTabUtil.query(conn, sql, schema, name);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, String> sn = rows.get(0);
        String base = sn.get("base_object_name");
        // Only a two-part name in the export schema (ignoring case) is reduced to the quoted
        // object name, so [dbo].[t] with schema dbo becomes quoted t. One-part, three-part and
        // four-part names, and names in other schemas, stay verbatim.
        if (sn.get("db") == null && sn.get("srv") == null && schema.equalsIgnoreCase(sn.get("sch"))) {
            base = SqlTabUtil.quote(sn.get("obj"));
        }
        return "CREATE SYNONYM " + SqlTabUtil.quote(name) + " FOR " + base;
    }

    /**
     * 自定义类型:别名类型CREATE TYPE [t] FROM 基类型 [NOT] NULL,表类型CREATE TYPE [t] AS TABLE (...);CLR类型返回null
     */
    private String getType() throws SQLException {
        String sql = "SELECT TYPE_NAME(t.system_type_id) AS base_type, t.max_length, t.precision, t.scale, "
                + "CAST(t.is_nullable AS int) AS is_nullable, CAST(t.is_table_type AS int) AS is_table_type, "
                + "CAST(t.is_assembly_type AS int) AS is_assembly_type "
                + "FROM sys.types t WHERE t.is_user_defined = 1 AND t.schema_id = SCHEMA_ID(?) AND t.name = ?";
        List<Map<String, String>> rows = SqlTabUtil.query(conn, sql, schema, name);
        // No row or a CLR assembly type gives null.
        if (rows.isEmpty() || "1".equals(rows.get(0).get("is_assembly_type"))) {
            return null;
        }
        Map<String, String> t = rows.get(0);
        if (!"1".equals(t.get("is_table_type"))) {
            // An alias type is written from its base type, length, precision and scale through
            // SqlTabUtil.getTypeSql, followed by NULL or NOT NULL from is_nullable.
            return "CREATE TYPE " + SqlTabUtil.quote(name) + " FROM " + SqlTabUtil.getTypeSql(t.get("base_type"),
                    Integer.parseInt(t.get("max_length")), Integer.parseInt(t.get("precision")), Integer.parseInt(t.get("scale")))
                    + ("1".equals(t.get("is_nullable")) ? " NULL" : " NOT NULL");
        }
        // This subquery yields the object id behind the table type; each query that embeds it
        // binds schema and name again as its two parameters.
        String objIdSql = "(SELECT tt.type_table_object_id FROM sys.table_types tt WHERE tt.schema_id = SCHEMA_ID(?) AND tt.name = ?)";
        // Column definitions come first, then keys, then checks, all as items of one
        // comma-separated list.
        List<String> items = new ArrayList<>(SqlTabUtil.getColumnDefs(conn, schema, objIdSql, schema, name));
        // 表类型的约束只能写在定义中,且不能命名
        String keySql = "SELECT CAST(i.is_primary_key AS int) AS is_primary_key, i.type_desc, i.object_id, i.index_id FROM sys.indexes i "
                + "WHERE i.object_id = " + objIdSql + " AND (i.is_primary_key = 1 OR i.is_unique_constraint = 1) ORDER BY i.index_id";
        // Keys come in index_id order and checks in object_id order, so the output is the same
        // across runs.
        for (Map<String, String> key : SqlTabUtil.query(conn, keySql, schema, name)) {
            items.add(SqlTabUtil.getKeyBody(conn, key));
        }
        String ckSql = "SELECT cc.definition FROM sys.check_constraints cc WHERE cc.parent_object_id = " + objIdSql + " ORDER BY cc.object_id";
        for (Map<String, String> ck : SqlTabUtil.query(conn, ckSql, schema, name)) {
            // The stored definition is appended directly after CHECK, as SqlCK does.
            items.add("CHECK " + ck.get("definition"));
        }
        return "CREATE TYPE " + SqlTabUtil.quote(name) + " AS TABLE (\n    " + String.join(",\n    ", items) + "\n)";
    }
}
