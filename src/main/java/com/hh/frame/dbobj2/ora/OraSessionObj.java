/*
 * Produces the create statement for one Oracle schema object named by type and name. getCreateSql
 * dispatches on OraSessionEnum to a builder that reads ALL_ dictionary views through OraDictUtil
 * and reports a missing object with the notFound message. Most builders finish with cleanText so
 * that lone slash lines cannot split the script. Tables are delegated to OraTable, while user,
 * role and privilege raise SQLException.
 */
package com.hh.frame.dbobj2.ora;

import com.hh.frame.dbobj2.ora.tab.OraTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static com.hh.frame.dbobj2.ora.OraDictUtil.literal;
import static com.hh.frame.dbobj2.ora.OraDictUtil.quote;

/**
 * oracle非表对象的创建语句,一个对象一条语句,不含只有"/"的行
 * <ul>
 * <li>函数、过程、包、包体、类型、类型体、触发器: "CREATE OR REPLACE " + all_source的源码,以END...;结尾,
 * 去掉对象名(及触发器ON子句)前的导出模式名;</li>
 * <li>视图: CREATE OR REPLACE FORCE VIEW,源自all_views;</li>
 * <li>物化视图: CREATE MATERIALIZED VIEW,源自all_mviews;物化视图日志: 源自all_mview_logs(名称为主表名);</li>
 * <li>序列: 从last_number开始;12c标识列的系统序列(ISEQ$$_)随表创建,返回空串;</li>
 * <li>同义词、数据库链接(密码无法取得,使用默认密码dba$123);</li>
 * <li>定时任务: 数字名称为DBMS_JOB任务,其它为DBMS_SCHEDULER任务,生成匿名块。</li>
 * </ul>
 * 返回的语句中属于导出模式的对象名不带模式名。
 */
public class OraSessionObj {
    /** 数据库链接的默认密码 */
    private static final String DBLINK_PASSWORD = "dba$123";
    /**
     * This group becomes group 2, inside the prefix group 1. PACKAGE BODY and TYPE BODY come
     * before PACKAGE and TYPE in the alternation, so the two-word form is tried first.
     */
    private static final String KEYWORDS = "(FUNCTION|PROCEDURE|PACKAGE\\s+BODY|PACKAGE|TYPE\\s+BODY|TYPE|TRIGGER)";

    private final Connection conn;
    private final String schema;
    private final OraSessionEnum type;
    private final String name;

    public OraSessionObj(Connection conn, String schema, OraSessionEnum type, String name) {
        this.conn = conn;
        this.schema = schema;
        this.type = type;
        this.name = name;
    }

    /**
     * 创建语句,不为null
     */
    public String getCreateSql() throws SQLException {
        switch (type) {
            case function:
            case procedure:
            case pack:
            case packbody:
            case type:
            case typebody:
            case trigger:
                return getSourceSql();
            case view:
                return getViewSql();
            case mview:
                return getMViewSql();
            case mviewlog:
                return getMViewLogSql();
            case sequence:
                return getSequenceSql();
            case synonym:
                return getSynonymSql();
            case dblink:
                return getDbLinkSql();
            case job:
                // A name made only of digits is treated as a DBMS_JOB number, the form OraSession
                // lists; any other name is read as a DBMS_SCHEDULER job.
                return name.matches("\\d+") ? getDbmsJobSql() : getSchedulerJobSql();
            case table:
                return new OraTable(conn, schema, name).getCreateSql();
            default:
                throw new SQLException(type.getDesc() + "不是模式下的对象,不能生成创建语句");
        }
    }

    private String notFound() {
        return type.getDesc() + schema + "." + name + "不存在";
    }

    /**
     * PL/SQL对象: CREATE OR REPLACE + all_source源码
     */
    private String getSourceSql() throws SQLException {
        List<String> lines = OraDictUtil.queryCol(conn, "select text from all_source where owner=? and name=? and type=? order by line",
                schema, name, type.getDbType());
        if (lines.isEmpty()) {
            throw new SQLException(notFound());
        }
        StringBuilder sb = new StringBuilder();
        // Rows are appended with no separator, so line breaks come only from the text values
        // themselves; null text rows are skipped.
        for (String line : lines) {
            if (line != null) {
                sb.append(line);
            }
        }
        // Only the first match is replaced, and ^ is not multiline, so the schema is removed only
        // right after the leading keyword. With schema APP, PROCEDURE app.p IS becomes PROCEDURE p
        // IS, while owner prefixes inside the body stay.
        String schemaExpr = schemaRegex();
        // 源码首行形如 PROCEDURE "SCOTT"."P" 或 procedure scott.p,去掉导出模式名
        String text = Pattern.compile("^(\\s*" + KEYWORDS + "\\s+)" + schemaExpr + "\\s*\\.\\s*", Pattern.CASE_INSENSITIVE)
                .matcher(sb.toString()).replaceFirst("$1");
        // For a trigger, the first ON followed by the schema and a dot anywhere in the text loses
        // the schema, so AFTER INSERT ON app.t becomes AFTER INSERT ON t.
        if (type == OraSessionEnum.trigger) {
            // 触发器头部的 ON scott.t
            text = Pattern.compile("(\\bON\\s+)" + schemaExpr + "\\s*\\.\\s*", Pattern.CASE_INSENSITIVE).matcher(text).replaceFirst("$1");
        }
        return OraDictUtil.cleanText("CREATE OR REPLACE " + text);
    }

    /**
     * 匹配导出模式名的正则:带引号时区分大小写,不带引号时不区分
     */
    private String schemaRegex() {
        String regex = "(?-i:\"" + Pattern.quote(schema) + "\")";
        // The quoted form is always matched case-sensitively. An uppercase plain-identifier schema
        // also gets an unquoted alternative, which the caller's CASE_INSENSITIVE flag lets match
        // app or App. The lookahead stops APP from matching the start of APPX, and a mixed-case
        // schema such as My is matched only as "My".
        if (schema.matches("[A-Z][A-Z0-9_$#]*")) {
            regex += "|" + Pattern.quote(schema) + "(?![A-Za-z0-9_$#])";
        }
        return "(?:" + regex + ")";
    }

    /**
     * 视图: CREATE OR REPLACE FORCE VIEW "V" ("A",...) AS 查询 [WITH READ ONLY|WITH CHECK OPTION]
     */
    private String getViewSql() throws SQLException {
        Map<String, String> view = OraDictUtil.queryRow(conn, notFound(), "select text from all_views where owner=? and view_name=?", schema, name);
        List<String> cols = OraDictUtil.queryCol(conn, "select column_name from all_tab_columns where owner=? and table_name=? order by column_id",
                schema, name);
        // FORCE lets the view be created even when its base objects do not exist yet.
        StringBuilder sb = new StringBuilder("CREATE OR REPLACE FORCE VIEW ").append(quote(name));
        // The column list comes from all_tab_columns in column_id order and is omitted when the
        // view has no rows there.
        if (!cols.isEmpty()) {
            sb.append(" (").append(OraDictUtil.quoteJoin(cols)).append(")");
        }
        sb.append(" AS\n").append(view.get("text").trim());
        // all_views.text不含WITH READ ONLY/WITH CHECK OPTION,它们是类型为O/V的约束
        for (Map<String, String> cons : OraDictUtil.query(conn, "select constraint_name,constraint_type,generated from all_constraints"
                + " where owner=? and table_name=? and constraint_type in ('O','V')", schema, name)) {
            sb.append("O".equals(cons.get("constraint_type")) ? " WITH READ ONLY" : " WITH CHECK OPTION");
            // System-generated constraint names are omitted so the importing database assigns its
            // own.
            if (!"GENERATED NAME".equals(cons.get("generated"))) {
                sb.append(" CONSTRAINT ").append(quote(cons.get("constraint_name")));
            }
        }
        return OraDictUtil.cleanText(sb.toString());
    }

    /**
     * 物化视图: CREATE MATERIALIZED VIEW "M" BUILD ...|ON PREBUILT TABLE REFRESH ... AS 查询
     */
    private String getMViewSql() throws SQLException {
        Map<String, String> mv = OraDictUtil.queryRow(conn, notFound(), "select container_name,query,updatable,rewrite_enabled,"
                + "refresh_mode,refresh_method,build_mode from all_mviews where owner=? and mview_name=?", schema, name);
        StringBuilder sb = new StringBuilder("CREATE MATERIALIZED VIEW ").append(quote(name));
        // Any build_mode other than PREBUILT is written after BUILD exactly as read.
        if ("PREBUILT".equals(mv.get("build_mode"))) {
            sb.append(" ON PREBUILT TABLE");
        } else {
            sb.append(" BUILD ").append(mv.get("build_mode"));
        }
        String mode = mv.get("refresh_mode");
        // NEVER in either the method or the mode column gives NEVER REFRESH, which also skips NEXT
        // and WITH ROWID.
        if ("NEVER".equals(mv.get("refresh_method")) || "NEVER".equals(mode)) {
            sb.append(" NEVER REFRESH");
        } else {
            sb.append(" REFRESH ").append(mv.get("refresh_method")).append(" ON ").append(mode);
            if ("DEMAND".equals(mode)) {
                // 自动刷新的间隔(刷新组任务),首次刷新时间由导入时的sysdate和NEXT计算
                for (String interval : OraDictUtil.queryCol(conn, "select interval from all_refresh_children where owner=? and name=?",
                        schema, name)) {
                    // Only the first interval that is non-blank and not the text null is used, and
                    // no START WITH is written.
                    if (interval != null && !interval.trim().isEmpty() && !"null".equalsIgnoreCase(interval.trim())) {
                        sb.append(" NEXT ").append(interval.trim());
                        break;
                    }
                }
            }
            // ROWID物化视图的容器表有隐藏列M_ROW$$
            if (!OraDictUtil.queryCol(conn, "select column_name from all_tab_cols where owner=? and table_name=? and column_name='M_ROW$$'",
                    schema, mv.get("container_name")).isEmpty()) {
                // all_tab_cols is queried because, unlike all_tab_columns, it also lists hidden
                // columns such as M_ROW$$.
                sb.append(" WITH ROWID");
            }
        }
        if ("Y".equals(mv.get("updatable"))) {
            sb.append(" FOR UPDATE");
        }
        if ("Y".equals(mv.get("rewrite_enabled"))) {
            sb.append(" ENABLE QUERY REWRITE");
        }
        sb.append(" AS\n").append(mv.get("query").trim());
        return OraDictUtil.cleanText(sb.toString());
    }

    /**
     * 物化视图日志(name为主表名): CREATE MATERIALIZED VIEW LOG ON "T" WITH PRIMARY KEY, ROWID, SEQUENCE ("C") INCLUDING NEW VALUES
     */
    private String getMViewLogSql() throws SQLException {
        Map<String, String> log = OraDictUtil.queryRow(conn, notFound(), "select log_table,rowids,primary_key,object_id,sequence,"
                + "include_new_values from all_mview_logs where log_owner=? and master=?", schema, name);
        List<String> withs = new ArrayList<>();
        // WITH options are collected in the order OBJECT ID, PRIMARY KEY, ROWID, SEQUENCE, each
        // one only when its dictionary column is YES.
        if ("YES".equals(log.get("object_id"))) {
            withs.add("OBJECT ID");
        }
        if ("YES".equals(log.get("primary_key"))) {
            withs.add("PRIMARY KEY");
        }
        if ("YES".equals(log.get("rowids"))) {
            withs.add("ROWID");
        }
        if ("YES".equals(log.get("sequence"))) {
            withs.add("SEQUENCE");
        }
        // 过滤列:日志表中除系统列(以$$结尾)和主键列之外的列
        List<String> pkCols = OraDictUtil.queryCol(conn, "select cc.column_name from all_constraints c,all_cons_columns cc"
                + " where c.owner=? and c.table_name=? and c.constraint_type='P' and cc.owner=c.owner"
                + " and cc.constraint_name=c.constraint_name and cc.table_name=c.table_name", schema, name);
        List<String> filterCols = new ArrayList<>();
        for (String col : OraDictUtil.queryCol(conn, "select column_name from all_tab_columns where owner=? and table_name=?"
                + " order by column_id", schema, log.get("log_table"))) {
            // Log columns starting with SYS_NC are dropped as well. Example: a log table with ID
            // (the master's primary key), C and SNAPTIME$$ keeps only C.
            if (!col.endsWith("$$") && !col.startsWith("SYS_NC") && !pkCols.contains(col)) {
                filterCols.add(col);
            }
        }
        StringBuilder sb = new StringBuilder("CREATE MATERIALIZED VIEW LOG ON ").append(quote(name));
        // With filter columns but no options, WITH is followed directly by the column list.
        // PRIMARY KEY and SEQUENCE with column C give WITH PRIMARY KEY, SEQUENCE ("C").
        if (!withs.isEmpty() || !filterCols.isEmpty()) {
            sb.append(" WITH ").append(String.join(", ", withs));
            if (!filterCols.isEmpty()) {
                sb.append(" (").append(OraDictUtil.quoteJoin(filterCols)).append(")");
            }
        }
        if ("YES".equals(log.get("include_new_values"))) {
            sb.append(" INCLUDING NEW VALUES");
        }
        return sb.toString();
    }

    /**
     * 序列: CREATE SEQUENCE "S" START WITH last_number ...
     */
    private String getSequenceSql() throws SQLException {
        if (name.startsWith("ISEQ$$_")) {
            // 12c标识列的系统序列,随表的标识列创建
            return "";
        }
        // to_char turns last_number, min_value and max_value into text inside the query before
        // they reach seqOptions.
        Map<String, String> seq = OraDictUtil.queryRow(conn, notFound(), "select to_char(last_number) last_number,increment_by,to_char(min_value) min_value,to_char(max_value) max_value,"
                + "cycle_flag,cache_size,order_flag from all_sequences where sequence_owner=? and sequence_name=?", schema, name);
        return "CREATE SEQUENCE " + quote(name) + " " + OraDictUtil.seqOptions(seq);
    }

    /**
     * 同义词: CREATE OR REPLACE SYNONYM "S" FOR ["OWNER".]"OBJ"[@link]
     */
    private String getSynonymSql() throws SQLException {
        Map<String, String> syn = OraDictUtil.queryRow(conn, notFound(), "select table_owner,table_name,db_link from all_synonyms"
                + " where owner=? and synonym_name=?", schema, name);
        String owner = syn.get("table_owner");
        String dbLink = syn.get("db_link");
        StringBuilder sb = new StringBuilder("CREATE OR REPLACE SYNONYM ").append(quote(name)).append(" FOR ");
        // Examples with schema APP: owner APP, table T and no link give FOR "T"; owner OTHER gives
        // FOR "OTHER"."T"; owner APP with link L gives FOR "APP"."T"@L.
        if (dbLink != null && owner != null) {
            // 远程对象的用户名是远程库的,不能省略
            sb.append(quote(owner)).append(".").append(quote(syn.get("table_name")));
        } else {
            sb.append(OraDictUtil.qualify(owner, syn.get("table_name"), schema));
        }
        if (dbLink != null) {
            // The link name is appended as stored, without quotes.
            sb.append("@").append(dbLink);
        }
        return sb.toString();
    }

    /**
     * 数据库链接: CREATE DATABASE LINK 名称 CONNECT TO "U" IDENTIFIED BY "默认密码" USING '连接串'
     */
    private String getDbLinkSql() throws SQLException {
        Map<String, String> link = OraDictUtil.queryRow(conn, notFound(), "select username,host from all_db_links where owner=? and db_link=?",
                schema, name);
        StringBuilder sb = new StringBuilder("CREATE DATABASE LINK ");
        // Names made of uppercase letters, digits, _, $, #, dots and @ are written bare, and all
        // other names are quoted, so a link name with lowercase letters keeps its case.
        sb.append(name.matches("[A-Z][A-Z0-9_$#.@]*") ? name : quote(name));
        // CONNECT TO is written only for links stored with a user name, and the password is always
        // the DBLINK_PASSWORD constant.
        if (link.get("username") != null) {
            // 原密码无法从数据字典取得
            sb.append(" CONNECT TO ").append(quote(link.get("username"))).append(" IDENTIFIED BY ").append(quote(DBLINK_PASSWORD));
        }
        if (link.get("host") != null) {
            sb.append(" USING ").append(literal(link.get("host")));
        }
        return sb.toString();
    }

    /**
     * DBMS_JOB任务: 用dbms_job.submit重新提交(任务号由导入库分配)
     */
    private String getDbmsJobSql() throws SQLException {
        Map<String, String> job = OraDictUtil.queryRow(conn, notFound(), "select what,interval,"
                + "to_char(next_date,'yyyy-mm-dd hh24:mi:ss') next_date,broken from all_jobs where job=to_number(?)", name);
        // dbms_job.submit returns the new job number in v_job, which the broken call reuses.
        StringBuilder sb = new StringBuilder("declare\n  v_job number;\nbegin\n");
        sb.append("  dbms_job.submit(v_job, ").append(literal(job.get("what"))).append(", ");
        // A null next_date becomes sysdate. Otherwise the formatted value is parsed back with the
        // same yyyy-mm-dd hh24:mi:ss mask, and a null interval is passed as the text null.
        sb.append(job.get("next_date") == null ? "sysdate" : "to_date('" + job.get("next_date") + "','yyyy-mm-dd hh24:mi:ss')");
        sb.append(", ").append(literal(job.get("interval") == null ? "null" : job.get("interval"))).append(");\n");
        if ("Y".equals(job.get("broken"))) {
            sb.append("  dbms_job.broken(v_job, true);\n");
        }
        // dbms_job.submit is transactional, so the block commits to make the job take effect.
        sb.append("  commit;\nend;");
        return OraDictUtil.cleanText(sb.toString());
    }

    /**
     * DBMS_SCHEDULER任务: dbms_scheduler.create_job,参数值,启用
     */
    private String getSchedulerJobSql() throws SQLException {
        // The mask includes fractional seconds and the time zone region, so start_date and
        // end_date go out through to_char and come back through to_timestamp_tz with the same
        // format.
        String tsFmt = "yyyy-mm-dd hh24:mi:ss.ff tzr";
        Map<String, String> job = OraDictUtil.queryRow(conn, notFound(), "select job_type,job_action,number_of_arguments,"
                + "program_owner,program_name,schedule_owner,schedule_name,to_char(start_date,'" + tsFmt + "') start_date,"
                + "repeat_interval,to_char(end_date,'" + tsFmt + "') end_date,job_class,enabled,auto_drop,comments"
                + " from all_scheduler_jobs where owner=? and job_name=?", schema, name);
        // The name is double-quoted inside a string literal, so J1 gives '"J1"', and the same text
        // names the job in every later call of the block.
        String jobName = literal(quote(name));
        List<String> params = new ArrayList<>();
        params.add("job_name => " + jobName);
        // A job that uses a program gets program_name qualified by its owner; otherwise its type,
        // action and argument count are written inline.
        if (job.get("program_name") != null) {
            params.add("program_name => " + literal(OraDictUtil.qualify(job.get("program_owner"), job.get("program_name"), schema)));
        } else {
            params.add("job_type => " + literal(job.get("job_type")));
            params.add("job_action => " + literal(job.get("job_action")));
            params.add("number_of_arguments => " + job.get("number_of_arguments"));
        }
        // A named schedule replaces start_date, repeat_interval and end_date, and each of those
        // three is written only when it is non-null.
        if (job.get("schedule_name") != null) {
            params.add("schedule_name => " + literal(OraDictUtil.qualify(job.get("schedule_owner"), job.get("schedule_name"), schema)));
        } else {
            if (job.get("start_date") != null) {
                params.add("start_date => to_timestamp_tz('" + job.get("start_date") + "','" + tsFmt + "')");
            }
            if (job.get("repeat_interval") != null) {
                params.add("repeat_interval => " + literal(job.get("repeat_interval")));
            }
            if (job.get("end_date") != null) {
                params.add("end_date => to_timestamp_tz('" + job.get("end_date") + "','" + tsFmt + "')");
            }
        }
        if (job.get("job_class") != null && !"DEFAULT_JOB_CLASS".equals(job.get("job_class"))) {
            params.add("job_class => " + literal(job.get("job_class")));
        }
        // The job is always created disabled so its argument values can be set first; enable is
        // called at the end only when the source job was enabled.
        params.add("enabled => false");
        params.add("auto_drop => " + ("TRUE".equals(job.get("auto_drop")) ? "true" : "false"));
        if (job.get("comments") != null) {
            params.add("comments => " + literal(job.get("comments")));
        }
        StringBuilder sb = new StringBuilder("begin\n  dbms_scheduler.create_job(").append(String.join(",\n    ", params)).append(");\n");
        for (Map<String, String> arg : OraDictUtil.query(conn, "select argument_position,value from all_scheduler_job_args"
                + " where owner=? and job_name=? order by argument_position", schema, name)) {
            // Arguments are set in argument_position order, and a null value is written as null
            // rather than as a string literal.
            sb.append("  dbms_scheduler.set_job_argument_value(").append(jobName).append(", ").append(arg.get("argument_position"))
                    .append(", ").append(arg.get("value") == null ? "null" : literal(arg.get("value"))).append(");\n");
        }
        if ("TRUE".equals(job.get("enabled"))) {
            sb.append("  dbms_scheduler.enable(").append(jobName).append(");\n");
        }
        sb.append("end;");
        return OraDictUtil.cleanText(sb.toString());
    }
}
