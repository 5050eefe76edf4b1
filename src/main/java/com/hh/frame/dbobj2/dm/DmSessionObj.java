/*
 * Rebuilds the CREATE statement for one named non-table DM object from dictionary views.
 * getCreateSql dispatches on the enum. PL/SQL units are read from all_source, cut to spec or body
 * with BODY_HEAD, then rewritten by plUnit and normalizeHead into a CREATE OR REPLACE head without
 * the exported schema's qualifier. Views, materialized views, logs, sequences and synonyms are
 * assembled from their dictionary rows. The owner and name literals are built once in the
 * constructor and reused by every query, and a missing object yields null.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.dm.tab.DmTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 达梦非表对象(函数、过程、触发器、包、类型、视图、物化视图及其日志、序列、同义词)的创建语句,
 * 对导出模式本身不加模式名;对象不存在时返回null
 */
public class DmSessionObj {
    // 包体/类型体的头部,用于从包含规范和体的源码中切分
    private static final Pattern BODY_HEAD = Pattern.compile(
            "^[ \\t]*(CREATE\\s+(OR\\s+REPLACE\\s+)?)?((NON)?EDITIONABLE\\s+)?(PACKAGE|TYPE|CLASS)\\s+BODY\\b",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Anchored at the start without MULTILINE, so it only tells whether stored text already begins
     * as a full CREATE statement rather than a bare query.
     */
    private static final Pattern CREATE_HEAD = Pattern.compile("^\\s*CREATE\\s", Pattern.CASE_INSENSITIVE);
    // 单独一行的"/"
    private static final Pattern SLASH_LINE = Pattern.compile("(?m)^[ \\t]*/[ \\t]*$");

    private final Connection conn;
    private final String schema;
    private final DmSessionEnum objEnum;
    private final String name;
    /**
     * owner and objName hold the schema and object name already turned into SQL literals, ready to
     * be concatenated after "=" in each dictionary query.
     */
    private final String owner;
    private final String objName;

    public DmSessionObj(Connection conn, String schema, DmSessionEnum objEnum, String name) {
        this.conn = conn;
        this.schema = schema;
        this.objEnum = objEnum;
        this.name = name;
        this.owner = SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, schema);
        this.objName = SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, name);
    }

    /**
     * Callers must handle null for a missing object; the kind regex passed to plUnit lets
     * normalizeHead recognise both spellings where DM has two, such as TYPE and CLASS.
     */
    public String getCreateSql() throws SQLException {
        switch (objEnum) {
            case function:
            case procedure:
            case trigger:
                // The type list is a quoted literal such as 'FUNCTION', placed inside in(...).
                return plUnit(getSource("'" + objEnum.getDbType() + "'"), objEnum.getDbType());
            case pack:
                // A package's all_source rows can hold spec and body together, so cutSpec keeps
                // only the text before the body head.
                return plUnit(cutSpec(getSource("'PACKAGE'")), "PACKAGE");
            case packbody:
                return plUnit(getBody("'PACKAGE'", "'PACKAGE BODY'"), "PACKAGE\\s+BODY");
            case type:
                // Both TYPE and CLASS are queried, and both heads are accepted when normalizing.
                return plUnit(cutSpec(getSource("'TYPE','CLASS'")), "TYPE|CLASS");
            case typebody:
                return plUnit(getBody("'TYPE','CLASS'", "'TYPE BODY','CLASS BODY'"), "(?:TYPE|CLASS)\\s+BODY");
            case view:
                return getViewSql();
            case mview:
                return getMviewSql();
            case mviewlog:
                return getMviewLogSql();
            case sequence:
                return getSequenceSql();
            case synonym:
                return getSynonymSql();
            default:
                return new DmTable(conn, schema, name).getCreateSql();
        }
    }

    /**
     * ALL_SOURCE中指定类型的源码,按行号拼接
     */
    private String getSource(String types) throws SQLException {
        List<String> lines = SqlQueryUtil.selectOneColumn(conn, "select text from all_source where owner=" + owner
                + " and name=" + objName + " and type in(" + types + ") order by line");
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            sb.append(line);
            // A newline is added only to lines that lack one, so rows that already end in a
            // newline are not doubled; null rows are skipped.
            if (!line.endsWith("\n")) {
                sb.append("\n");
            }
        }
        // Returns an empty string, not null, when no rows match; callers test it with isBlank.
        return sb.toString();
    }

    /**
     * 规范部分:源码中若同时含有体,截去体
     */
    private String cutSpec(String text) {
        Matcher m = BODY_HEAD.matcher(text);
        // The m.start() > 0 check keeps a text that itself starts with a body head whole, instead
        // of cutting it to an empty spec.
        if (m.find() && m.start() > 0) {
            return text.substring(0, m.start());
        }
        return text;
    }

    /**
     * 体部分:先按体的类型查,没有时从规范类型的源码中找体的头部
     */
    private String getBody(String specTypes, String bodyTypes) throws SQLException {
        // Body rows stored under the body type take priority; only when they are blank is the spec
        // source searched for an embedded body.
        String text = getSource(bodyTypes);
        if (StringUtils.isNotBlank(text)) {
            return text;
        }
        text = getSource(specTypes);
        Matcher m = BODY_HEAD.matcher(text);
        // Null when neither path finds a body, which plUnit then returns as null.
        return m.find() ? text.substring(m.start()) : null;
    }

    /**
     * PL/SQL单元:统一为CREATE OR REPLACE开头,去掉导出模式的限定,以END...;结尾
     */
    private String plUnit(String text, String kindRegex) {
        // Blank source means the object has no rows in all_source.
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // The kind regex is wrapped in a non-capturing group so an alternation like TYPE|CLASS
        // stays inside group 1 of the head pattern.
        String sql = normalizeHead(text, "(?:" + kindRegex + ")", "CREATE OR REPLACE ");
        // clean has already removed "/" lines and trailing whitespace, so this checks the real
        // last character and adds a semicolon only when it is missing.
        if (!sql.endsWith(";")) {
            sql += ";";
        }
        return sql;
    }

    /**
     * 把[CREATE [OR REPLACE]] 类型 [模式.]名称 的头部改写为 前缀+类型+名称,并去掉文本中"模式".的限定
     */
    private String normalizeHead(String text, String kindRegex, String prefix) {
        String sql = clean(text);
        // The pattern takes optional CREATE [OR REPLACE], optional EDITIONABLE or NONEDITIONABLE,
        // the kind as group 1, and an optional quoted or bare schema qualifier. Pattern.quote
        // makes the schema match literally. With schema S, 'create package body "S".P1 is' becomes
        // 'CREATE OR REPLACE PACKAGE BODY P1 is'.
        Pattern head = Pattern.compile("^\\s*(?:CREATE\\s+(?:OR\\s+REPLACE\\s+)?)?(?:(?:NON)?EDITIONABLE\\s+)?(" + kindRegex
                + ")\\s+(?:(?:\"" + Pattern.quote(schema) + "\"|" + Pattern.quote(schema) + ")\\s*\\.\\s*)?",
                Pattern.CASE_INSENSITIVE);
        Matcher m = head.matcher(sql);
        // Text with no recognisable head comes back cleaned but otherwise unchanged.
        if (m.find()) {
            sql = prefix + m.group(1).toUpperCase().replaceAll("\\s+", " ") + " " + sql.substring(m.end());
        }
        return sql;
    }

    /**
     * 去掉单独一行的"/"和首尾空白,去掉"模式".的限定
     */
    private String clean(String text) {
        // Only the quoted form is unqualified here: "S"."T1" becomes "T1", while a bare S.T1
        // inside the body stays as written.
        return SLASH_LINE.matcher(text).replaceAll("").trim().replace("\"" + schema + "\".\"", "\"");
    }

    private String getViewSql() throws SQLException {
        String text = getViewText();
        if (StringUtils.isBlank(text)) {
            return null;
        }
        if (CREATE_HEAD.matcher(text).find()) {
            // 达梦保存的是完整的建视图语句
            return normalizeHead(text, "(?:(?:NO)?FORCE\\s+)?VIEW", "CREATE OR REPLACE ");
        }
        // Otherwise the text is just the query, so the column list is rebuilt in column_id order;
        // an empty result leaves out the parentheses.
        List<String> cols = SqlQueryUtil.selectOneColumn(conn, "select column_name from all_tab_columns where owner="
                + owner + " and table_name=" + objName + " order by column_id");
        StringBuilder sb = new StringBuilder("CREATE OR REPLACE VIEW ").append(quote(name));
        if (!cols.isEmpty()) {
            sb.append("(").append(joinNames(cols)).append(")");
        }
        sb.append(" AS\n").append(clean(text));
        return sb.toString();
    }

    private String getViewText() throws SQLException {
        List<String> list = SqlQueryUtil.selectOneColumn(conn, "select text from all_views where owner=" + owner
                + " and view_name=" + objName);
        // Only the first row is used, and null signals that no such view exists.
        return list.isEmpty() ? null : list.get(0);
    }

    private String getMviewSql() throws SQLException {
        List<Map<String, String>> list = SqlQueryUtil.selectStrMapList(conn, "select * from user_mviews where schid=("
                + DmObjSqlUtil.getSchIdSql(schema) + ") and mview_name=" + objName);
        if (list.isEmpty()) {
            return null;
        }
        Map<String, String> mv = list.get(0);
        // Falls back to the all_views text when the query column is blank.
        String text = mv.get("query");
        if (StringUtils.isBlank(text)) {
            text = getViewText();
        }
        if (StringUtils.isBlank(text)) {
            return null;
        }
        if (CREATE_HEAD.matcher(text).find()) {
            // The prefix is plain CREATE because this builder writes materialized views without OR
            // REPLACE.
            return normalizeHead(text, "MATERIALIZED\\s+VIEW", "CREATE ");
        }
        StringBuilder sb = new StringBuilder("CREATE MATERIALIZED VIEW ").append(quote(name));
        String buildMode = mv.get("build_mode");
        // Only the two recognised build modes are written; any other value leaves the clause out.
        if ("IMMEDIATE".equalsIgnoreCase(buildMode) || "DEFERRED".equalsIgnoreCase(buildMode)) {
            sb.append(" BUILD ").append(buildMode.toUpperCase());
        }
        String method = mv.get("refresh_method");
        String mode = mv.get("refresh_mode");
        // NEVER gives NEVER REFRESH with no ON clause. Method FAST with mode COMMIT gives REFRESH
        // FAST ON COMMIT, while an unrecognised mode drops the ON part.
        if ("NEVER".equalsIgnoreCase(method)) {
            sb.append(" NEVER REFRESH");
        } else if (StringUtils.isNotBlank(method)) {
            sb.append(" REFRESH ").append(method.toUpperCase());
            if ("DEMAND".equalsIgnoreCase(mode) || "COMMIT".equalsIgnoreCase(mode)) {
                sb.append(" ON ").append(mode.toUpperCase());
            }
        }
        sb.append(" AS\n").append(clean(text));
        return sb.toString();
    }

    /**
     * 物化视图日志:name为日志表名,按其主表生成CREATE MATERIALIZED VIEW LOG ON 主表
     */
    private String getMviewLogSql() throws SQLException {
        // name is matched against log_name, so this branch expects the log table's name and builds
        // the statement on its master table.
        List<String> masters = SqlQueryUtil.selectOneColumn(conn, "select master_name from ("
                + DmObjSqlUtil.getMlogSql(schema) + ") a where log_name=" + objName);
        if (masters.isEmpty()) {
            return null;
        }
        String master = masters.get(0);
        String masterName = SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, master);
        List<String> pkCols = SqlQueryUtil.selectOneColumn(conn, "select c.column_name from all_constraints k,all_cons_columns c"
                + " where k.owner=" + owner + " and k.table_name=" + masterName + " and k.constraint_type='P'"
                + " and c.owner=k.owner and c.constraint_name=k.constraint_name order by c.position");
        // 日志表中与主表同名的非主键列即为日志记录的过滤列
        List<String> cols = SqlQueryUtil.selectOneColumn(conn, "select m.column_name from all_tab_columns l,all_tab_columns m"
                + " where l.owner=" + owner + " and l.table_name=" + objName + " and m.owner=l.owner and m.table_name="
                + masterName + " and m.column_name=l.column_name order by m.column_id");
        // Removing the key columns leaves the filter columns. A master with key ID and columns A
        // and B, all mirrored in the log, gives the list A,B.
        cols.removeAll(pkCols);
        StringBuilder sb = new StringBuilder("CREATE MATERIALIZED VIEW LOG ON ").append(quote(master)).append(" WITH ROWID");
        // WITH ROWID is always written; PRIMARY KEY is added only when the master has a primary
        // key.
        if (!pkCols.isEmpty()) {
            sb.append(", PRIMARY KEY");
        }
        if (!cols.isEmpty()) {
            sb.append(" (").append(joinNames(cols)).append(")");
        }
        return sb.toString();
    }

    private String getSequenceSql() throws SQLException {
        List<Map<String, String>> list = SqlQueryUtil.selectStrMapList(conn, "select * from all_sequences where sequence_owner="
                + owner + " and sequence_name=" + objName);
        if (list.isEmpty()) {
            return null;
        }
        Map<String, String> seq = list.get(0);
        StringBuilder sb = new StringBuilder("CREATE SEQUENCE ").append(quote(name));
        // START WITH uses last_number from all_sequences, so the new sequence begins at the
        // recorded position rather than at its original start.
        sb.append(" START WITH ").append(seq.get("last_number"));
        sb.append(" INCREMENT BY ").append(seq.get("increment_by"));
        sb.append(" MINVALUE ").append(seq.get("min_value"));
        sb.append(" MAXVALUE ").append(seq.get("max_value"));
        sb.append("Y".equalsIgnoreCase(seq.get("cycle_flag")) ? " CYCLE" : " NOCYCLE");
        String cache = seq.get("cache_size");
        // A missing cache_size or a value of at most 1, such as "0" or "1", becomes NOCACHE, while
        // "20" gives CACHE 20. Double.parseDouble throws NumberFormatException on non-numeric
        // text.
        if (cache == null || Double.parseDouble(cache.trim()) <= 1) {
            sb.append(" NOCACHE");
        } else {
            sb.append(" CACHE ").append(cache.trim());
        }
        sb.append("Y".equalsIgnoreCase(seq.get("order_flag")) ? " ORDER" : " NOORDER");
        return sb.toString();
    }

    private String getSynonymSql() throws SQLException {
        List<Map<String, String>> list = SqlQueryUtil.selectStrMapList(conn, "select * from all_synonyms where owner="
                + owner + " and synonym_name=" + objName);
        if (list.isEmpty()) {
            return null;
        }
        Map<String, String> syn = list.get(0);
        StringBuilder sb = new StringBuilder("CREATE OR REPLACE SYNONYM ").append(quote(name)).append(" FOR ");
        String tabOwner = syn.get("table_owner");
        // The target owner is written only when it differs from the exported schema, so
        // same-schema targets stay unqualified.
        if (StringUtils.isNotBlank(tabOwner) && !tabOwner.equals(schema)) {
            sb.append(quote(tabOwner)).append(".");
        }
        sb.append(quote(syn.get("table_name")));
        // A db_link is appended after @ without quoting.
        if (StringUtils.isNotBlank(syn.get("db_link"))) {
            sb.append("@").append(syn.get("db_link"));
        }
        return sb.toString();
    }

    private static String quote(String name) {
        return SqlStrUtil.dealDoubleQuote(DBTypeEnum.dm, name);
    }

    /**
     * Each name goes through quote and is joined with a comma and no spaces, keeping list order.
     */
    private static String joinNames(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(quote(n));
        }
        return sb.toString();
    }
}
