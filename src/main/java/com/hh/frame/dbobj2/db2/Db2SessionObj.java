/*
 * Produces the CREATE statement of one DB2 object other than a table, read from the SYSCAT catalog
 * views. getCreateSql picks a builder by objEnum. Routines and triggers reuse the stored
 * definition text, cleaned by stripSchema so the header no longer names the export schema. Views,
 * sequences, aliases, types and usage lists use stored text or statements built column by column.
 * Each query binds schema and name through Db2ConUtil.query, whose rows map column names to
 * strings.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.dbobj2.db2.tab.Db2ConUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * DB2非表对象(函数、过程、方法、触发器、视图、序列、别名、类型、使用列表)的创建语句,
 * 每个对象一条语句,不加导出模式的模式名;对象不存在时返回null
 */
public class Db2SessionObj {
    // 定义文本开头(可有注释)的CREATE头
    private static final String HEAD = "^(\\s*(?:(?:--[^\\n]*\\n|/\\*.*?\\*/)\\s*)*CREATE\\s+(?:OR\\s+REPLACE\\s+)?"
            + "(?:PROCEDURE|FUNCTION|(?:SPECIFIC\\s+)?METHOD|TRIGGER|VIEW|(?:SUMMARY\\s+)?TABLE)\\s+";
    /**
     * Matches one identifier: a double-quoted name with "" as an escaped quote, or an unquoted run
     * up to whitespace, a quote or '('. HEAD leaves capture group 1 open; each use in stripSchema
     * closes it with ')' where the kept prefix ends.
     */
    private static final String NAME = "(?:\"(?:[^\"]|\"\")*\"|[^\\s\"(]+)";
    private static final Pattern CREATE = Pattern.compile("^\\s*(?:(?:--[^\\n]*\\n|/\\*.*?\\*/)\\s*)*CREATE\\s", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Connection conn;
    private final String schema;
    private final Db2SessionEnum objEnum;
    private final String name;

    /**
     * @param name 函数、过程、方法为SPECIFICNAME,其他为对象名
     */
    public Db2SessionObj(Connection conn, String schema, Db2SessionEnum objEnum, String name) {
        this.conn = conn;
        this.schema = schema;
        this.objEnum = objEnum;
        this.name = name;
    }

    public String getCreateSql() throws SQLException {
        switch (objEnum) {
            case function:
            case procedure:
            case method:
                // Routines are looked up by SPECIFICNAME, which stays unique even when overloaded
                // routines share a name.
                return stripSchema(getOne("SELECT TEXT FROM SYSCAT.ROUTINES WHERE ROUTINESCHEMA = ? AND SPECIFICNAME = ?"));
            case trigger:
                return stripSchema(getOne("SELECT TEXT FROM SYSCAT.TRIGGERS WHERE TRIGSCHEMA = ? AND TRIGNAME = ?"));
            case view:
                return getView();
            case sequence:
                return getSequence();
            case synonym:
                return getAlias();
            case type:
                return getType();
            case usage:
                return getUsageList();
            default:
                // Kinds without a builder here yield null.
                return null;
        }
    }

    /**
     * Returns the single selected column of the first row, or null when nothing matches; the SQL
     * must select exactly one column because the map's first value is taken.
     */
    private String getOne(String sql) throws SQLException {
        List<Map<String, String>> rows = Db2ConUtil.query(conn, sql, schema, name);
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    /**
     * 去掉CREATE头中对象名(及触发器ON子句中表名)的导出模式名
     */
    private String stripSchema(String text) {
        if (text == null) {
            return null;
        }
        // Matches the schema either as a quoted identifier, with inner quotes doubled, or bare,
        // then a dot with optional spaces; Pattern.quote keeps regex characters literal. For
        // schema APP it matches "APP". and app . alike, case-insensitively.
        String schemaReg = "(?:\"" + Pattern.quote(schema.replace("\"", "\"\"")) + "\"|" + Pattern.quote(schema) + ")\\s*\\.\\s*";
        int flags = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
        // Anchored at the start and replacing only the first match, so only the qualifier right
        // after the CREATE keyword is dropped: CREATE PROCEDURE "APP".P1(...) becomes CREATE
        // PROCEDURE P1(...).
        String sql = Pattern.compile(HEAD + ")" + schemaReg, flags).matcher(text).replaceFirst("$1");
        if (objEnum == Db2SessionEnum.trigger) {
            // Triggers also name a table. The lazy .*? stops at the first word ON after the
            // trigger name and drops an optional schema there, so CREATE TRIGGER T1 AFTER INSERT
            // ON APP.ORDERS keeps ON ORDERS.
            sql = Pattern.compile(HEAD + NAME + "\\s.*?\\bON\\s+)(?:" + schemaReg + ")?", flags).matcher(sql).replaceFirst("$1");
        }
        return sql.trim();
    }

    /**
     * 视图为SYSCAT.VIEWS.TEXT;物化查询表的文本若只有查询,补成CREATE TABLE ... AS (...) DATA INITIALLY DEFERRED REFRESH ...
     */
    private String getView() throws SQLException {
        // TABLES supplies TYPE and REFRESH, which tell a materialized query table from a plain
        // view.
        List<Map<String, String>> rows = Db2ConUtil.query(conn, "SELECT v.TEXT, t.TYPE, t.REFRESH FROM SYSCAT.VIEWS v JOIN SYSCAT.TABLES t "
                + "ON t.TABSCHEMA = v.VIEWSCHEMA AND t.TABNAME = v.VIEWNAME WHERE v.VIEWSCHEMA = ? AND v.VIEWNAME = ?", schema, name);
        if (rows.isEmpty() || rows.get(0).get("TEXT") == null) {
            return null;
        }
        Map<String, String> v = rows.get(0);
        String text = v.get("TEXT").trim();
        // TYPE 'S' is a materialized query table whose stored text may be just the query. It is
        // then rebuilt without schema stripping: SELECT C1 FROM T with REFRESH 'D' gives CREATE
        // TABLE <name> AS (SELECT C1 FROM T) DATA INITIALLY DEFERRED REFRESH DEFERRED.
        if ("S".equals(v.get("TYPE")) && !CREATE.matcher(text).find()) {
            return "CREATE TABLE " + Db2ConUtil.quote(name) + " AS (" + text + ") DATA INITIALLY DEFERRED REFRESH "
                    + ("I".equals(v.get("REFRESH")) ? "IMMEDIATE" : "DEFERRED");
        }
        return stripSchema(text);
    }

    /**
     * CREATE SEQUENCE,起始值取下一个缓存块的首值,导入后不会产生重复值
     */
    private String getSequence() throws SQLException {
        // SEQTYPE 'S' leaves sequence aliases (SEQTYPE 'A') to getAlias. The left join keeps the
        // row even when no data type matches DATATYPEID.
        List<Map<String, String>> rows = Db2ConUtil.query(conn, "SELECT s.*, d.TYPESCHEMA AS D_TYPESCHEMA, d.TYPENAME AS D_TYPENAME "
                + "FROM SYSCAT.SEQUENCES s LEFT JOIN SYSCAT.DATATYPES d ON d.TYPEID = s.DATATYPEID "
                + "WHERE s.SEQSCHEMA = ? AND s.SEQNAME = ? AND s.SEQTYPE = 'S'", schema, name);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, String> s = rows.get(0);
        String precision = s.get("PRECISION").trim();
        String type;
        // A user-defined type is schema-qualified, a built-in type other than DECIMAL keeps its
        // name, and built-in DECIMAL gets the sequence's precision with scale 0; the schema is
        // compared after trimming.
        if (s.get("D_TYPENAME") != null && !"SYSIBM".equals(s.get("D_TYPESCHEMA").trim())) {
            type = Db2ConUtil.quote(s.get("D_TYPESCHEMA"), s.get("D_TYPENAME"), schema);
        } else if (s.get("D_TYPENAME") != null && !"DECIMAL".equals(s.get("D_TYPENAME").trim())) {
            type = s.get("D_TYPENAME").trim();
        } else if (s.get("D_TYPENAME") != null) {
            type = "DECIMAL(" + precision + ",0)";
        } else {
            // Without a type row the type follows the precision: 5, 10 and 19 give SMALLINT,
            // INTEGER and BIGINT, and anything else, such as 31, gives DECIMAL(31,0).
            type = "5".equals(precision) ? "SMALLINT" : "10".equals(precision) ? "INTEGER" : "19".equals(precision) ? "BIGINT"
                    : "DECIMAL(" + precision + ",0)";
        }
        // NEXTCACHEFIRSTVALUE is used when present, so the new sequence resumes after values
        // already handed out; START is the fallback when it is blank or null.
        BigDecimal start = new BigDecimal(StringUtils.isNotBlank(s.get("NEXTCACHEFIRSTVALUE")) ? s.get("NEXTCACHEFIRSTVALUE").trim() : s.get("START").trim());
        BigDecimal increment = new BigDecimal(s.get("INCREMENT").trim());
        BigDecimal min = new BigDecimal(s.get("MINVALUE").trim());
        BigDecimal max = new BigDecimal(s.get("MAXVALUE").trim());
        boolean cycle = "Y".equals(s.get("CYCLE"));
        // A cycling sequence whose resume point lies outside its range wraps, upward to MINVALUE
        // and downward to MAXVALUE. MIN 1, MAX 100, INCREMENT 1 and next value 101 give START WITH
        // 1. Non-cycling sequences keep the start as read.
        if (cycle && (start.compareTo(max) > 0 || start.compareTo(min) < 0)) {
            start = increment.signum() > 0 ? min : max;
        }
        // A cache of 0 or 1 is written as NO CACHE.
        int cache = Integer.parseInt(s.get("CACHE").trim());
        // toPlainString keeps the numbers in the DDL free of exponent notation.
        return "CREATE SEQUENCE " + Db2ConUtil.quote(name) + " AS " + type + " START WITH " + start.toPlainString()
                + " INCREMENT BY " + increment.toPlainString() + " MINVALUE " + min.toPlainString() + " MAXVALUE " + max.toPlainString()
                + (cycle ? " CYCLE" : " NO CYCLE") + (cache > 1 ? " CACHE " + cache : " NO CACHE")
                + ("Y".equals(s.get("ORDER")) ? " ORDER" : " NO ORDER");
    }

    /**
     * CREATE ALIAS "A" FOR ["S".]"T",或序列别名CREATE ALIAS "A" FOR SEQUENCE ["S".]"Q"
     */
    private String getAlias() throws SQLException {
        // Table aliases (TABLES.TYPE 'A') are tried first, then sequence aliases; the result is
        // null when neither matches.
        List<Map<String, String>> rows = Db2ConUtil.query(conn, "SELECT BASE_TABSCHEMA, BASE_TABNAME FROM SYSCAT.TABLES "
                + "WHERE TABSCHEMA = ? AND TABNAME = ? AND TYPE = 'A'", schema, name);
        if (!rows.isEmpty()) {
            return "CREATE ALIAS " + Db2ConUtil.quote(name) + " FOR "
                    + Db2ConUtil.quote(rows.get(0).get("BASE_TABSCHEMA"), rows.get(0).get("BASE_TABNAME"), schema);
        }
        rows = Db2ConUtil.query(conn, "SELECT BASE_SEQSCHEMA, BASE_SEQNAME FROM SYSCAT.SEQUENCES "
                + "WHERE SEQSCHEMA = ? AND SEQNAME = ? AND SEQTYPE = 'A'", schema, name);
        if (!rows.isEmpty()) {
            return "CREATE ALIAS " + Db2ConUtil.quote(name) + " FOR SEQUENCE "
                    + Db2ConUtil.quote(rows.get(0).get("BASE_SEQSCHEMA"), rows.get(0).get("BASE_SEQNAME"), schema);
        }
        return null;
    }

    /**
     * 自定义类型:单值(distinct)、数组、关联数组、行、结构化、游标类型;模块中的类型返回null
     */
    private String getType() throws SQLException {
        // TYPEMODULENAME IS NULL leaves out types defined inside modules.
        List<Map<String, String>> rows = Db2ConUtil.query(conn, "SELECT * FROM SYSCAT.DATATYPES "
                + "WHERE TYPESCHEMA = ? AND TYPENAME = ? AND TYPEMODULENAME IS NULL", schema, name);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, String> t = rows.get(0);
        String head = "CREATE TYPE " + Db2ConUtil.quote(name);
        // Only types that have a source or element type get a spelled-out source; for the others
        // it stays null.
        String source = t.get("SOURCENAME") == null ? null : Db2ConUtil.getTypeSql(t.get("SOURCESCHEMA"), t.get("SOURCENAME"), t.get("LENGTH"),
                t.get("SCALE"), t.get("CODEPAGE"), t.get("TYPESTRINGUNITS"), t.get("STRINGUNITSLENGTH"), schema);
        // Codes used here are T distinct, A array, L associative array, C cursor, F row and R
        // structured; any other code returns null.
        switch (StringUtils.trim(t.get("METATYPE"))) {
            case "T":
                return head + " AS " + source;
            case "A":
                // A null ARRAY_LENGTH yields an empty ARRAY[] bracket.
                return head + " AS " + source + " ARRAY[" + StringUtils.trimToEmpty(t.get("ARRAY_LENGTH")) + "]";
            case "L":
                // The index is VARCHAR(n) when the index type is VARCHAR (length 20 gives
                // ARRAY[VARCHAR(20)]); any other index type is written as INTEGER.
                String index = "VARCHAR".equals(StringUtils.trim(t.get("ARRAYINDEXTYPENAME")))
                        ? "VARCHAR(" + t.get("ARRAYINDEXTYPELENGTH").trim() + ")" : "INTEGER";
                return head + " AS " + source + " ARRAY[" + index + "]";
            case "C":
                // A cursor type with no source row type is written as AS CURSOR.
                return head + " AS " + (source == null ? "" : source + " ") + "CURSOR";
            case "F":
                List<String> fields = new ArrayList<>();
                // Row fields come in ORDINAL order, each as its quoted name followed by its type
                // spelling.
                for (Map<String, String> f : Db2ConUtil.query(conn, "SELECT * FROM SYSCAT.ROWFIELDS WHERE TYPESCHEMA = ? AND TYPENAME = ? "
                        + "AND TYPEMODULENAME IS NULL ORDER BY ORDINAL", schema, name)) {
                    fields.add(Db2ConUtil.quote(f.get("FIELDNAME")) + " " + Db2ConUtil.getTypeSql(f.get("FIELDTYPESCHEMA"), f.get("FIELDTYPENAME"),
                            f.get("LENGTH"), f.get("SCALE"), f.get("CODEPAGE"), f.get("TYPESTRINGUNITS"), f.get("STRINGUNITSLENGTH"), schema));
                }
                return head + " AS ROW (" + String.join(", ", fields) + ")";
            case "R":
                return getStructuredType(head, t);
            default:
                return null;
        }
    }

    /**
     * 结构化类型:只含本类型定义的属性,方法规格不导出
     */
    private String getStructuredType(String head, Map<String, String> t) throws SQLException {
        StringBuilder sb = new StringBuilder(head);
        // The first supertype row, if there is one, becomes the UNDER clause.
        List<Map<String, String>> supers = Db2ConUtil.query(conn, "SELECT SUPER_SCHEMA, SUPER_NAME FROM SYSCAT.HIERARCHIES "
                + "WHERE METATYPE = 'U' AND SUB_SCHEMA = ? AND SUB_NAME = ?", schema, name);
        if (!supers.isEmpty()) {
            sb.append(" UNDER ").append(Db2ConUtil.quote(supers.get(0).get("SUPER_SCHEMA"), supers.get(0).get("SUPER_NAME"), schema));
        }
        List<String> attrs = new ArrayList<>();
        // The SOURCE_TYPE filter keeps only attributes this type declares itself; inherited ones
        // come back through UNDER.
        for (Map<String, String> a : Db2ConUtil.query(conn, "SELECT * FROM SYSCAT.ATTRIBUTES WHERE TYPESCHEMA = ? AND TYPENAME = ? "
                + "AND SOURCE_TYPESCHEMA = TYPESCHEMA AND SOURCE_TYPENAME = TYPENAME ORDER BY ORDINAL", schema, name)) {
            // REFERENCE attributes are written as REF(target type) instead of a built type
            // spelling.
            String type = "REFERENCE".equals(StringUtils.trim(a.get("ATTR_TYPENAME")))
                    ? "REF(" + Db2ConUtil.quote(a.get("TARGET_TYPESCHEMA"), a.get("TARGET_TYPENAME"), schema) + ")"
                    : Db2ConUtil.getTypeSql(a.get("ATTR_TYPESCHEMA"), a.get("ATTR_TYPENAME"), a.get("LENGTH"), a.get("SCALE"), a.get("CODEPAGE"),
                    a.get("TYPESTRINGUNITS"), a.get("STRINGUNITSLENGTH"), schema);
            attrs.add(Db2ConUtil.quote(a.get("ATTR_NAME")) + " " + type);
        }
        // A type with no attributes of its own gets no AS clause.
        if (!attrs.isEmpty()) {
            sb.append(" AS (").append(String.join(", ", attrs)).append(")");
        }
        sb.append("N".equals(t.get("INSTANTIABLE")) ? " NOT INSTANTIABLE" : " INSTANTIABLE");
        // NOT FINAL and MODE DB2SQL are written for every structured type, whatever the catalog
        // holds.
        sb.append(" NOT FINAL MODE DB2SQL");
        if ("Y".equals(t.get("WITH_FUNC_ACCESS"))) {
            sb.append(" WITH FUNCTION ACCESS");
        }
        return sb.toString();
    }

    /**
     * CREATE USAGE LIST "U" FOR TABLE|INDEX "O" LIST SIZE n WHEN FULL WRAP|DEACTIVATE ACTIVE|INACTIVE ON START DATABASE
     */
    private String getUsageList() throws SQLException {
        List<Map<String, String>> rows = Db2ConUtil.query(conn, "SELECT * FROM SYSCAT.USAGELISTS WHERE USAGELISTSCHEMA = ? AND USAGELISTNAME = ?",
                schema, name);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, String> u = rows.get(0);
        // OBJECTTYPE 'I' gives an index usage list; any other value is written as a table.
        StringBuilder sb = new StringBuilder("CREATE USAGE LIST ").append(Db2ConUtil.quote(name))
                .append("I".equals(u.get("OBJECTTYPE")) ? " FOR INDEX " : " FOR TABLE ")
                .append(Db2ConUtil.quote(u.get("OBJECTSCHEMA"), u.get("OBJECTNAME"), schema));
        // Each option is read under either of two column names, whichever the catalog has; a blank
        // value leaves its clause out.
        String size = first(u, "LISTSIZE", "LIST_SIZE");
        if (StringUtils.isNotBlank(size)) {
            sb.append(" LIST SIZE ").append(size.trim());
        }
        String whenFull = first(u, "WHENFULL", "WHEN_FULL");
        if (StringUtils.isNotBlank(whenFull)) {
            // Only 'D' means DEACTIVATE; any other value gives WRAP, just as only 'Y' below means
            // ACTIVE.
            sb.append(" WHEN FULL ").append("D".equals(whenFull.trim()) ? "DEACTIVATE" : "WRAP");
        }
        String autoStart = first(u, "AUTOSTART", "AUTO_START");
        if (StringUtils.isNotBlank(autoStart)) {
            sb.append("Y".equals(autoStart.trim()) ? " ACTIVE ON START DATABASE" : " INACTIVE ON START DATABASE");
        }
        return sb.toString();
    }

    /**
     * Returns the value of the first key that maps to non-null, or null; a key mapped to null
     * counts as absent.
     */
    private static String first(Map<String, String> map, String... keys) {
        for (String key : keys) {
            if (map.get(key) != null) {
                return map.get(key);
            }
        }
        return null;
    }
}
