/*
 * Base for multi-threaded database work on a dump directory: it stores the JDBC bean and a thread
 * count of at least one, opens connections with manual commit except on DB2, and reports per-table
 * errors and connection close failures through the inherited info log.
 */
package com.hh.frame.dbmg.base;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.ConnUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsMThread extends AbsMg {
    protected int threadNum;
    protected int finishedTabNum = 0;
    protected JdbcBean jdbc;
    protected Set<Integer> doneThreads = new HashSet<>();

    public AbsMThread(File dirFile, JdbcBean jdbc, int threadNum) {
        super(dirFile);
        this.jdbc = jdbc;
        // Counts below one become one, so 0 or -3 gives a single thread.
        if (threadNum < 1) {
            this.threadNum = 1;
        } else {
            this.threadNum = threadNum;
        }
    }

    protected Connection newConn(JdbcBean jdbc) throws ClassNotFoundException, SQLException {
        Connection conn = ConnUtil.getConn(jdbc);
        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(jdbc);
        // On every type other than db2 auto-commit is turned off, so callers must commit
        // themselves.
        if (dbTypeEnum != DBTypeEnum.db2) {
            conn.setAutoCommit(false);
        }
        return conn;
    }

    protected abstract DBTypeEnum getDbType();

    /**
     * Blank messages are ignored; others are framed by a header naming the table and a closing
     * rule line before being logged.
     */
    protected void addThreadError(String errMsg, String tabname) {
        if (StringUtils.isBlank(errMsg)) {
            return;
        }
        StringBuffer err = new StringBuffer();
        err.append("========来自" + tabname + "的异常========").append("\n");
        err.append(errMsg).append("\n");
        err.append("====================================================").append("\n");
        info.addErr(err.toString());
    }


    /**
     * Null is allowed; a close failure is logged and printed, not thrown.
     */
    protected void closeConn(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            info.addErr(e);
            e.printStackTrace();
        }
    }

}
