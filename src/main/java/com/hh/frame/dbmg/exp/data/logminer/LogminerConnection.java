/*
 * Reads committed changes from Oracle redo through one LogMiner session on its own connection. The
 * call order is connect, then getStartScn, startLogMiner, queryData, a hasNext/next loop, and
 * finally disConnect; checkPrivileges can run any time after connect. Each step uses the
 * connection or state the one before it set. startLogMiner fixes the end scn at the current scn,
 * so later changes are not read. hasNext joins the continuation rows of one redo statement into a
 * single QueueData.
 */
package com.hh.frame.dbmg.exp.data.logminer;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Oracle LogMiner会话:在自己的连接上启动DBMS_LOGMNR(数据字典取自在线目录),
 * 挖掘从起始scn到启动时当前scn之间已提交的变更,逐条读取V$LOGMNR_CONTENTS中的SQL_REDO。
 * 19c以前用CONTINUOUS_MINE自动加载日志,19c起(已取消CONTINUOUS_MINE)从V$LOG、V$ARCHIVED_LOG查出日志文件逐个加入。
 */
public class LogminerConnection {
    /**
     * COMMITTED_DATA_ONLY returns only committed transactions, and NO_ROWID_IN_STMT leaves the
     * ROWID condition out of SQL_REDO. These are package constants, so they are concatenated into
     * the PL/SQL rather than bound.
     */
    private static final String START_OPTIONS = "DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG + DBMS_LOGMNR.COMMITTED_DATA_ONLY"
            + " + DBMS_LOGMNR.NO_ROWID_IN_STMT";
    /** 在线日志中未归档的,以及覆盖scn范围的归档日志,每个(线程,序号)取一个文件 */
    private static final String ONLINE_LOG_SQL = "SELECT L.THREAD#, L.SEQUENCE#, MIN(F.MEMBER) FROM V$LOG L"
            + " JOIN V$LOGFILE F ON L.GROUP# = F.GROUP# WHERE L.ARCHIVED = 'NO' AND L.STATUS <> 'UNUSED'"
            + " AND NVL(F.STATUS, 'VALID') <> 'INVALID'"
            + " AND (L.NEXT_CHANGE# IS NULL OR L.NEXT_CHANGE# > ?) AND L.FIRST_CHANGE# <= ?"
            + " GROUP BY L.THREAD#, L.SEQUENCE#";
    /**
     * Both queries bind startScn and then endScn, keeping logs whose range overlaps them. For
     * example, with startScn 100 a log spanning 50 to 120 qualifies, because 120 > 100 and 50 <=
     * endScn. MIN picks one file for each thread and sequence pair.
     */
    private static final String ARCHIVED_LOG_SQL = "SELECT THREAD#, SEQUENCE#, MIN(NAME) FROM V$ARCHIVED_LOG"
            + " WHERE NAME IS NOT NULL AND STANDBY_DEST = 'NO' AND DELETED = 'NO' AND STATUS = 'A'"
            + " AND NEXT_CHANGE# > ? AND FIRST_CHANGE# <= ? GROUP BY THREAD#, SEQUENCE#";

    private final JdbcBean jdbcBean;
    private final LogMinerConfig config;
    private Connection conn;
    private PreparedStatement ps;
    private ResultSet rs;
    /**
     * Set only after START_LOGMNR succeeds, so disConnect calls END_LOGMNR only for a session that
     * is running.
     */
    private boolean started;
    /** 启动时数据库的当前scn,作为挖掘终点 */
    private long endScn;
    /** hasNext预读的记录 */
    private QueueData cur;

    public LogminerConnection(JdbcBean jdbcBean, LogMinerConfig config) {
        this.jdbcBean = jdbcBean;
        this.config = config;
    }

    /**
     * 建立连接,并统一会话的日期时间格式(SQL_REDO中的日期时间常量按此格式生成)
     */
    public void connect() throws Exception {
        // getConn also switches CURRENT_SCHEMA to the bean's schema when one is set and the URL is
        // recognised as Oracle.
        conn = ConnUtil.getConn(jdbcBean);
        SqlExeUtil.executeUpdate(conn, "ALTER SESSION SET NLS_DATE_FORMAT = 'YYYY-MM-DD HH24:MI:SS'");
        SqlExeUtil.executeUpdate(conn, "ALTER SESSION SET NLS_TIMESTAMP_FORMAT = 'YYYY-MM-DD HH24:MI:SS.FF9'");
        SqlExeUtil.executeUpdate(conn, "ALTER SESSION SET NLS_TIMESTAMP_TZ_FORMAT = 'YYYY-MM-DD HH24:MI:SS.FF9 TZR'");
    }

    /**
     * 检查归档模式、最小补充日志以及LogMiner所需的权限,不满足时抛出异常
     */
    public void checkPrivileges() throws Exception {
        // get(0) needs V$DATABASE to return a row. Keys are lowercase labels, hence "log_mode".
        Map<String, String> db = SqlQueryUtil.selectStrMapList(conn,
                "SELECT LOG_MODE, SUPPLEMENTAL_LOG_DATA_MIN FROM V$DATABASE").get(0);
        if (!"ARCHIVELOG".equals(db.get("log_mode"))) {
            throw new Exception("数据库未开启归档模式(ARCHIVELOG),无法使用LogMiner导出");
        }
        // Only an explicit NO fails, so other values such as YES or IMPLICIT pass.
        if ("NO".equals(db.get("supplemental_log_data_min"))) {
            throw new Exception("数据库未开启最小补充日志,请执行: ALTER DATABASE ADD SUPPLEMENTAL LOG DATA");
        }
        List<String> roles = SqlQueryUtil.selectOneColumn(conn, "SELECT ROLE FROM SESSION_ROLES");
        // The DBA role skips every remaining check.
        if (roles.contains("DBA")) {
            return;
        }
        List<String> privs = SqlQueryUtil.selectOneColumn(conn, "SELECT PRIVILEGE FROM SESSION_PRIVS");
        List<String> lack = new ArrayList<>();
        // The first two needs can be met by a role or an equivalent privilege; the rest must
        // appear in SESSION_PRIVS. All missing items are collected so one error lists them
        // together.
        if (!roles.contains("EXECUTE_CATALOG_ROLE") && !privs.contains("EXECUTE ANY PROCEDURE")) {
            lack.add("EXECUTE_CATALOG_ROLE");
        }
        if (!roles.contains("SELECT_CATALOG_ROLE") && !privs.contains("SELECT ANY DICTIONARY")) {
            lack.add("SELECT ANY DICTIONARY");
        }
        if (!privs.contains("SELECT ANY TRANSACTION")) {
            lack.add("SELECT ANY TRANSACTION");
        }
        // LOGMINING is checked only from major version 12 on, so version 11 skips it.
        if (conn.getMetaData().getDatabaseMajorVersion() >= 12 && !privs.contains("LOGMINING")) {
            lack.add("LOGMINING");
        }
        if (!lack.isEmpty()) {
            throw new Exception("用户" + jdbcBean.getUser() + "缺少LogMiner所需的权限: " + String.join(", ", lack));
        }
    }

    /**
     * 按配置的读取起点确定挖掘的起始scn
     */
    public Long getStartScn() throws Exception {
        String pos = config.getReadPosition();
        if ("scn".equalsIgnoreCase(pos)) {
            // A null startScn throws NullPointerException, and non-numeric text throws
            // NumberFormatException.
            return Long.valueOf(config.getStartScn().trim());
        } else if ("all".equalsIgnoreCase(pos)) {
            // Takes the lowest FIRST_CHANGE# across in-use online logs and available local
            // archives. If no row qualifies, MIN yields NULL and Long.valueOf throws
            // NumberFormatException.
            List<String> list = SqlQueryUtil.selectOneColumn(conn, "SELECT MIN(FIRST_CHANGE#) FROM ("
                    + "SELECT FIRST_CHANGE# FROM V$LOG WHERE STATUS <> 'UNUSED' UNION ALL "
                    + "SELECT FIRST_CHANGE# FROM V$ARCHIVED_LOG WHERE NAME IS NOT NULL AND STANDBY_DEST = 'NO'"
                    + " AND DELETED = 'NO' AND STATUS = 'A')");
            return Long.valueOf(list.get(0));
        }
        throw new Exception("不支持的读取起点:" + pos + ",可选值: all、scn");
    }

    /**
     * 启动LogMiner,挖掘范围为[startScn, 当前scn]
     */
    public void startLogMiner(Long startScn) throws Exception {
        // endScn is read first, so addLogFiles and START_LOGMNR use the same upper bound.
        endScn = Long.parseLong(SqlQueryUtil.selectOneColumn(conn, "SELECT CURRENT_SCN FROM V$DATABASE").get(0));
        String options = START_OPTIONS;
        // Before version 19, CONTINUOUS_MINE finds the logs itself. From 19 on, the files must be
        // registered before START_LOGMNR runs.
        if (conn.getMetaData().getDatabaseMajorVersion() < 19) {
            options += " + DBMS_LOGMNR.CONTINUOUS_MINE";
        } else {
            addLogFiles(startScn);
        }
        try (CallableStatement cs = conn.prepareCall("BEGIN DBMS_LOGMNR.START_LOGMNR(STARTSCN => ?, ENDSCN => ?, OPTIONS => "
                + options + "); END;")) {
            cs.setLong(1, startScn);
            cs.setLong(2, endScn);
            cs.execute();
        }
        started = true;
    }

    /**
     * 把覆盖[startScn, endScn]的日志文件加入LogMiner会话,已归档的优先用归档文件
     */
    private void addLogFiles(long startScn) throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        // Online rows go in first and archived rows second under the same thread_sequence key
        // (e.g. 1_42). An archived copy therefore replaces the online file for that log, while
        // LinkedHashMap keeps the key's first position.
        for (String sql : new String[]{ONLINE_LOG_SQL, ARCHIVED_LOG_SQL}) {
            try (PreparedStatement logPs = conn.prepareStatement(sql)) {
                logPs.setLong(1, startScn);
                logPs.setLong(2, endScn);
                try (ResultSet logRs = logPs.executeQuery()) {
                    while (logRs.next()) {
                        files.put(logRs.getString(1) + "_" + logRs.getString(2), logRs.getString(3));
                    }
                }
            }
        }
        if (files.isEmpty()) {
            throw new Exception("未找到包含scn " + startScn + " 至 " + endScn + " 的日志文件");
        }
        // The first file uses NEW to start a fresh list; every later file uses ADDFILE to append
        // to it.
        boolean first = true;
        for (String file : files.values()) {
            try (CallableStatement cs = conn.prepareCall("BEGIN DBMS_LOGMNR.ADD_LOGFILE(LOGFILENAME => ?, OPTIONS => "
                    + (first ? "DBMS_LOGMNR.NEW" : "DBMS_LOGMNR.ADDFILE") + "); END;")) {
                cs.setString(1, file);
                cs.execute();
            }
            first = false;
        }
    }

    /**
     * 执行LogminerSqlUtil.buildSelectSql构造的查询,scn绑定到其唯一的参数
     */
    public void queryData(Long scn, String selectSql) throws SQLException {
        ps = conn.prepareStatement(selectSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        // A forward-only, read-only cursor with fetch size 1000 pulls rows in batches instead of
        // loading the whole result.
        ps.setFetchSize(1000);
        ps.setLong(1, scn);
        rs = ps.executeQuery();
    }

    /**
     * 预读下一条记录;超长的SQL_REDO分成多行(CSF=1表示后面还有),在此拼接
     */
    public boolean hasNext() throws SQLException {
        // A record already fetched by an earlier hasNext is kept until next takes it, so repeated
        // hasNext calls do not skip rows.
        if (cur != null) {
            return true;
        }
        Map<String, Object> data = null;
        StringBuilder redo = new StringBuilder();
        while (rs.next()) {
            // Scn, operation, owner, table and time come from a statement's first row;
            // continuation rows only add their SQL_REDO piece.
            if (data == null) {
                data = new HashMap<>();
                data.put("scn", rs.getLong("SCN"));
                data.put("operation", rs.getString("OPERATION"));
                data.put("schema", rs.getString("SEG_OWNER"));
                data.put("table", rs.getString("TABLE_NAME"));
                data.put("ts", rs.getTimestamp("TIMESTAMP"));
            }
            String part = rs.getString("SQL_REDO");
            if (part != null) {
                redo.append(part);
            }
            // CSF 0 marks the last piece; e.g. pieces with CSF 1, 1, 0 join into one statement.
            if (rs.getInt("CSF") == 0) {
                String sql = redo.toString().trim();
                // A trailing semicolon is stripped except for DDL; e.g. insert into t values (1);
                // becomes insert into t values (1).
                if (!"DDL".equals(data.get("operation")) && sql.endsWith(";")) {
                    sql = sql.substring(0, sql.length() - 1);
                }
                data.put("sqlLog", sql);
                cur = new QueueData(data);
                return true;
            }
        }
        // When the result set ends, an unfinished statement whose last piece had CSF 1 is
        // discarded.
        return false;
    }

    public QueueData next() throws SQLException {
        // next calls hasNext itself, so it works without a prior hasNext call.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        QueueData data = cur;
        cur = null;
        return data;
    }

    /**
     * 结束LogMiner会话并关闭连接,忽略关闭时的异常
     */
    public void disConnect() {
        // END_LOGMNR runs only for a started session. The connection is closed in finally even if
        // an earlier step throws SQLException.
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
            if (started) {
                SqlExeUtil.executeUpdate(conn, "BEGIN DBMS_LOGMNR.END_LOGMNR; END;");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            ConnUtil.close(conn);
        }
    }
}
