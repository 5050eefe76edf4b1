/*
 * Builds the CREATE statement for one non-table Oscar object, with the export schema's qualifier
 * removed. getCreateSql dispatches on objType. Stored code comes from sys_source through sourceOf,
 * which orders and joins the rows and adds CREATE OR REPLACE when needed. Views, materialized
 * views, sequences, synonyms, dblinks and jobs are built from their own catalog rows. Any type
 * without a case, table included, is handed to OscarTable. The meaning of name and oid depends on
 * objType, as the constructor's javadoc lists.
 */
package com.hh.frame.dbobj2.oscar;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.oscar.tab.OscarTable;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.oscar.OscarObjSqlUtil.endSem;
import static com.hh.frame.dbobj2.oscar.OscarObjSqlUtil.firstValue;
import static com.hh.frame.dbobj2.oscar.OscarObjSqlUtil.literal;
import static com.hh.frame.dbobj2.oscar.OscarObjSqlUtil.quote;
import static com.hh.frame.dbobj2.oscar.OscarObjSqlUtil.stripSchema;

/**
 * 神通(Oscar)非表对象的创建语句,以分号结尾,不带导出模式的限定。
 * 过程、函数、触发器、包、类型的源码取自sys_source
 */
public class OscarSessionObj {
    private final Connection conn;
    private final String schema;
    private final String name;
    private final String oid;
    private final OscarSessionEnum objType;

    /**
     * @param name 对象名;物化视图日志为主表名,定时任务为任务号
     * @param oid  对象oid;包为packid,dblink为所有者,定时任务为任务号
     */
    public OscarSessionObj(Connection conn, String schema, String name, String oid, OscarSessionEnum objType) {
        this.conn = conn;
        this.schema = schema;
        this.name = name;
        this.oid = oid;
        this.objType = objType;
    }

    public String getCreateSql() throws SQLException {
        switch (objType) {
            case function:
                return source("'FUNCTION'", "FUNCTION");
            case procedure:
                return source("'PROCEDURE'", "PROCEDURE");
            case trigger:
                return getTriggerSql();
            case pack:
                return source("'PACKAGE'", "PACKAGE");
            case packbody:
                return source("'PACKAGEBODY'", "PACKAGE BODY");
            case type:
                return getTypeSql();
            case typebody:
                return source("'TYPEBODY'", "TYPE BODY");
            case view:
                return getViewSql();
            case mview:
                return getMviewSql();
            case sequence:
                return getSequenceSql();
            case synonym:
                return getSynonymSql();
            case dblink:
                return getDblinkSql();
            case mviewlog:
                // For this type, name holds the master table, so the statement needs no catalog
                // lookup.
                return "CREATE MATERIALIZED VIEW LOG ON " + quote(name) + ";";
            case job:
                return getJobSql();
            default:
                return new OscarTable(conn, schema, name).getCreateSql();
        }
    }

    /**
     * sys_source中的源码(按行号拼接),不以CREATE开头时补上CREATE OR REPLACE;没有源码时返回空串
     */
    private String source(String types, String keyword) throws SQLException {
        return sourceOf(oid, types, keyword);
    }

    private String sourceOf(String objOid, String types, String keyword) throws SQLException {
        // select * is used because the name of the text column is not fixed here; firstValue below
        // tries several candidates.
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn,
                "select * from sys_source where oid = " + literal(objOid) + " and type in (" + types + ")");
        if (rows.isEmpty()) {
            return "";
        }
        if (rows.get(0).containsKey("line")) {
            rows.sort(Comparator.comparingInt(r -> Integer.parseInt(r.get("line"))));
        }
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> row : rows) {
            String text = firstValue(row, "source", "text", "src", "body");
            sb.append(text == null ? "" : text);
        }
        String src = stripSchema(sb.toString().trim(), schema);
        String lower = src.toLowerCase();
        // There are three outcomes. Text that already starts with create is kept. Text that starts
        // with the keyword, such as FUNCTION f..., gets CREATE OR REPLACE in front. Anything else
        // is treated as a body and wrapped as CREATE OR REPLACE, the keyword, the quoted name and
        // AS. Rows whose text is all null give an empty src and the result ";".
        if (src.isEmpty() || lower.startsWith("create")) {
            return endSem(src);
        } else if (lower.startsWith(keyword.toLowerCase())) {
            return endSem("CREATE OR REPLACE " + src);
        }
        return endSem("CREATE OR REPLACE " + keyword + " " + quote(name) + " AS\n" + src);
    }

    /**
     * 触发器:源码按触发器oid或其触发过程(Trig_开头)的oid查找
     */
    private String getTriggerSql() throws SQLException {
        // Source is looked up first under the trigger's own oid, and the trigger function from
        // tgfoid is tried only when that gives the empty string.
        String sql = source("'TRIGGER'", "TRIGGER");
        if (sql.isEmpty()) {
            List<String> fun = SqlQueryUtil.selectOneColumn(conn, "select tgfoid from sys_trigger where oid = " + literal(oid));
            if (!fun.isEmpty()) {
                sql = sourceOf(fun.get(0), "'TRIGGER'", "TRIGGER");
            }
        }
        return sql;
    }

    /**
     * 类型:有源码用源码,否则复合类型由属性列拼出
     */
    private String getTypeSql() throws SQLException {
        String sql = source("'TYPE'", "TYPE");
        if (!sql.isEmpty()) {
            return sql;
        }
        List<Map<String, String>> types = SqlQueryUtil.selectStrMapList(conn, "select typtype, typrelid from sys_type where oid = " + literal(oid));
        // Without source, only composite types (typtype c) are rebuilt; any other type, or a
        // missing row, gives the empty string.
        if (types.isEmpty() || !"c".equals(types.get(0).get("typtype"))) {
            return "";
        }
        StringBuilder sb = new StringBuilder("CREATE TYPE " + quote(name) + " AS (");
        List<Map<String, String>> attrs = SqlQueryUtil.selectStrMapList(conn, "select a.attname, t.typname from sys_attribute a "
                + "join sys_type t on t.oid = a.atttypid where a.attrelid = " + literal(types.get(0).get("typrelid"))
                + " and a.attnum > 0 order by a.attnum");
        for (int i = 0; i < attrs.size(); i++) {
            // Each attribute goes on its own indented line as its quoted name plus typname,
            // comma-separated, in attnum order.
            sb.append(i == 0 ? "\n    " : ",\n    ").append(quote(attrs.get(i).get("attname"))).append(" ").append(attrs.get(i).get("typname"));
        }
        return sb.append("\n);").toString();
    }

    /**
     * 视图:sys_views.definition
     */
    private String getViewSql() throws SQLException {
        List<String> defs = SqlQueryUtil.selectOneColumn(conn, "select definition from sys_views where schemaname = "
                + literal(schema) + " and viewname = " + literal(name));
        // A missing row or a null definition is raised as SQLException.
        if (defs.isEmpty() || defs.get(0) == null) {
            throw new SQLException("视图不存在:" + name);
        }
        return "CREATE OR REPLACE VIEW " + quote(name) + " AS\n" + endSem(stripSchema(defs.get(0), schema));
    }

    /**
     * 物化视图:sys_mviews中的查询语句
     */
    private String getMviewSql() throws SQLException {
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select * from sys_mviews where mviewoid = " + literal(oid));
        // The query text is taken from whichever of the three candidate columns is non-null first.
        String query = rows.isEmpty() ? null : firstValue(rows.get(0), "query", "definition", "mviewdef");
        if (query == null) {
            throw new SQLException("物化视图不存在:" + name);
        }
        return "CREATE MATERIALIZED VIEW " + quote(name) + " AS\n" + endSem(stripSchema(query, schema));
    }

    /**
     * 序列:查询序列本身得到属性与当前值,从下一个值开始
     */
    private String getSequenceSql() throws SQLException {
        // Reads the sequence relation itself, and BigInteger holds the bounds and values exactly
        // whatever their magnitude.
        Map<String, String> seq = SqlQueryUtil.selectStrMapList(conn, "select * from " + quote(schema) + "." + quote(name)).get(0);
        BigInteger inc = new BigInteger(seq.get("increment_by"));
        BigInteger min = new BigInteger(seq.get("min_value"));
        BigInteger max = new BigInteger(seq.get("max_value"));
        BigInteger last = new BigInteger(seq.get("last_value"));
        String called = seq.get("is_called");
        // If is_called is true, the last value was already handed out, so the new sequence starts
        // one step later: last 10 with increment 1 gives 11; otherwise it starts at 10.
        BigInteger next = "t".equals(called) || "true".equals(called) || "1".equals(called) ? last.add(inc) : last;
        String cycled = seq.get("is_cycled");
        // A start outside the bounds is corrected. With max 100, last 100, increment 1 and
        // is_called true, next is 101, so a cycling sequence restarts at min (or at max when
        // descending), and otherwise last is used.
        if (next.compareTo(min) < 0 || next.compareTo(max) > 0) {
            next = "t".equals(cycled) || "true".equals(cycled) || "1".equals(cycled) ? (inc.signum() > 0 ? min : max) : last;
        }
        String cache = seq.get("cache_value");
        // CACHE is written only for values above 1, and CYCLE only when is_cycled holds a true
        // value.
        return "CREATE SEQUENCE " + quote(name) + " INCREMENT BY " + inc + " START WITH " + next + " MINVALUE " + min + " MAXVALUE " + max
                + (cache != null && new BigInteger(cache).compareTo(BigInteger.ONE) > 0 ? " CACHE " + cache : "")
                + ("t".equals(cycled) || "true".equals(cycled) || "1".equals(cycled) ? " CYCLE" : "") + ";";
    }

    /**
     * 同义词:sys_synonyms中的引用对象
     */
    private String getSynonymSql() throws SQLException {
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select * from sys_synonyms where owner = "
                + literal(schema) + " and synonym_name = " + literal(name));
        if (rows.isEmpty()) {
            throw new SQLException("同义词不存在:" + name);
        }
        Map<String, String> syn = rows.get(0);
        String owner = syn.get("table_owner");
        // The target owner is left out when it is null or equals the export schema, and the
        // db_link suffix is added only when it is non-empty.
        String target = (owner == null || owner.equals(schema) ? "" : quote(owner) + ".") + quote(syn.get("table_name"));
        if (syn.get("db_link") != null && !syn.get("db_link").isEmpty()) {
            target += "@" + quote(syn.get("db_link"));
        }
        return "CREATE OR REPLACE SYNONYM " + quote(name) + " FOR " + target + ";";
    }

    /**
     * dblink:口令无法从数据字典取回,以占位符代替,导入后需修改
     */
    private String getDblinkSql() throws SQLException {
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select * from sys_dblinks where db_link = " + literal(name)
                + " and owner = " + literal(oid));
        if (rows.isEmpty()) {
            throw new SQLException("dblink不存在:" + name);
        }
        Map<String, String> link = rows.get(0);
        // The password is written as a fixed masked literal, and a null host becomes an empty
        // string literal.
        return "CREATE DATABASELINK " + quote(name) + " CONNECT TO " + quote(link.get("username"))
                + " IDENTIFIED BY '******' USING " + literal(link.get("host") == null ? "" : link.get("host")) + ";";
    }

    /**
     * 定时任务:dbms_job.submit的匿名块
     */
    private String getJobSql() throws SQLException {
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select * from stagent.sys_jobs where job = " + literal(name));
        if (rows.isEmpty()) {
            throw new SQLException("定时任务不存在:" + name);
        }
        Map<String, String> job = rows.get(0);
        // A trailing fraction made only of zeros, such as .0 or .000, is removed from next_date
        // before it is cast to TIMESTAMP.
        String next = job.get("next_date") == null ? null : job.get("next_date").replaceAll("\\.0+$", "");
        // The anonymous block submits the job text, using SYSDATE when next_date is null and NULL
        // when interval is null; the new job number goes into jobno.
        return "DECLARE\n    jobno INT;\nBEGIN\n    public.dbms_job.submit(jobno, " + literal(job.get("what")) + ", "
                + (next == null ? "SYSDATE" : "CAST(" + literal(next) + " AS TIMESTAMP)") + ", "
                + (job.get("interval") == null ? "NULL" : literal(job.get("interval"))) + ");\nEND;";
    }
}
