/*
 * Lists the names of one kind of object in an Oracle schema by querying the ALL_ dictionary views,
 * with the query chosen by OraSessionEnum. Results go into a LinkedHashSet, which keeps each
 * query's sort order and drops repeated names. User, role and privilege are rejected with
 * SQLException.
 */
package com.hh.frame.dbobj2.ora;

import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;

/**
 * oracle模式下某类对象的名称列表(清理模式时使用)
 * <ul>
 * <li>表: 不含回收站、嵌套表、索引组织表的溢出表/映射表、物化视图日志表和RUPD$_表(随主表删除);</li>
 * <li>物化视图日志: "主表名,日志表名";</li>
 * <li>定时任务: DBMS_JOB的任务号和DBMS_SCHEDULER的任务名;</li>
 * <li>序列: 不含12c标识列的系统序列ISEQ$$_。</li>
 * </ul>
 */
public class OraSession {
    private final Connection conn;
    private final String schema;

    public OraSession(Connection conn, String schema) {
        this.conn = conn;
        this.schema = schema;
    }

    public LinkedHashSet<String> getSubObjNames(OraSessionEnum type) throws SQLException {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        switch (type) {
            case table:
                // nested='NO' drops nested tables. The iot_type test keeps ordinary and
                // index-organized tables but not their overflow or mapping tables, and BIN$ names
                // are recycle-bin tables. The not exists clause removes materialized view log
                // tables and the RUPD$_ tables of logged masters.
                names.addAll(OraDictUtil.queryCol(conn, "select table_name from all_tables t where owner=? and nested='NO'"
                        + " and (iot_type is null or iot_type='IOT') and table_name not like 'BIN$%'"
                        + " and not exists (select 1 from all_mview_logs l where l.log_owner=t.owner"
                        + " and (l.log_table=t.table_name or 'RUPD$_'||l.master=t.table_name))"
                        + " order by table_name", schema));
                break;
            case mview:
                names.addAll(OraDictUtil.queryCol(conn, "select mview_name from all_mviews where owner=? order by mview_name", schema));
                break;
            case mviewlog:
                // Each entry joins the master table and the log table with a comma.
                names.addAll(OraDictUtil.queryCol(conn, "select master||','||log_table from all_mview_logs where log_owner=?"
                        + " order by master", schema));
                break;
            case dblink:
                names.addAll(OraDictUtil.queryCol(conn, "select db_link from all_db_links where owner=? order by db_link", schema));
                break;
            case job:
                names.addAll(OraDictUtil.queryCol(conn, "select to_char(job) from all_jobs where schema_user=? order by job", schema));
                // DBMS_JOB numbers are added first; scheduler job names are added after them, and
                // only when getBigVer() of the database version is above 9.
                if (VersionUtil.getDbVersion(conn).getBigVer() > 9) {
                    names.addAll(OraDictUtil.queryCol(conn, "select job_name from all_scheduler_jobs where owner=? order by job_name", schema));
                }
                break;
            case user:
            case role:
            case privilege:
                throw new SQLException(type.getDesc() + "不是模式下的对象");
            default:
                // Covers function, procedure, trigger, package, package body, sequence, synonym,
                // view, type and type body through getDbType. escape '\' makes the underscore in
                // ISEQ$$_ literal, since a bare _ in LIKE matches any single character.
                names.addAll(OraDictUtil.queryCol(conn, "select object_name from all_objects where owner=? and object_type=?"
                        + " and object_name not like 'BIN$%' and object_name not like 'ISEQ$$\\_%' escape '\\'"
                        + " order by object_name", schema, type.getDbType()));
                break;
        }
        return names;
    }
}
