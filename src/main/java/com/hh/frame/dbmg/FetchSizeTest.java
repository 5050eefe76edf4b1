/*
 * Compares how long executeQuery takes on a fixed query with and without a fetch size, once for
 * Statement and once for PreparedStatement. Each test opens its own connection from
 * FrameTestUtil's JdbcBean, times only the executeQuery call, and prints the elapsed milliseconds.
 * Each then closes the result set, statement and connection in its finally block. No rows are read
 * and nothing is asserted, so a test passes whenever the query runs.
 */
package com.hh.frame.dbmg;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.test.FrameTestUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class FetchSizeTest {
    String sql = "select * from emp";
    /**
     * JDBC fetch-size hint, applied only by fetchTest1 and fetchTest3.
     */
    int fetchSize = 100;

    @Test
    public void fetchTest1() throws Exception {
        Connection conn = null;
        ResultSet rs = null;
        Statement ps = null;
        try {
            JdbcBean jdbcBean = FrameTestUtil.getJdbcBean();
            conn = ConnUtil.getConn(jdbcBean);
            // Tests 1 and 3 switch off auto-commit and use a forward-only, read-only result set
            // along with the fetch size, so they differ from tests 2 and 4 in all three settings.
            conn.setAutoCommit(false);
            ps = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ps.setFetchSize(fetchSize);
            // Timing starts after the statement is configured, so only query execution is
            // measured.
            long beginMills = System.currentTimeMillis();
            rs = ps.executeQuery(sql);
            System.out.println("Statement有设置FetchSize，消耗时间：" + (System.currentTimeMillis() - beginMills));
        } finally {
            // Resources are closed in reverse order of opening, and the result set and statement
            // only if they were created.
            if (rs != null) rs.close();
            if (ps != null) {
                ps.close();
            }
            ConnUtil.close(conn);
        }
    }

    @Test
    public void fetchTest2() throws Exception {
        Connection conn = null;
        ResultSet rs = null;
        Statement ps = null;
        try {
            JdbcBean jdbcBean = FrameTestUtil.getJdbcBean();
            conn = ConnUtil.getConn(jdbcBean);
            ps = conn.createStatement();
            long beginMills = System.currentTimeMillis();
            rs = ps.executeQuery(sql);
            System.out.println("Statement没有设置FetchSize，消耗时间：" + (System.currentTimeMillis() - beginMills));
        } finally {
            if (rs != null) rs.close();
            if (ps != null) {
                ps.close();
            }
            ConnUtil.close(conn);
        }
    }


    @Test
    public void fetchTest3() throws Exception {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            JdbcBean jdbcBean = FrameTestUtil.getJdbcBean();
            conn = ConnUtil.getConn(jdbcBean);
            conn.setAutoCommit(false);
            // Same settings as fetchTest1, but with the SQL bound when the statement is prepared.
            ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ps.setFetchSize(fetchSize);
            long beginMills = System.currentTimeMillis();
            rs = ps.executeQuery();
            System.out.println("PreparedStatement有设置FetchSize，消耗时间：" + (System.currentTimeMillis() - beginMills));
        } finally {
            if (rs != null) rs.close();
            if (ps != null) {
                ps.close();
            }
            ConnUtil.close(conn);
        }
    }

    @Test
    public void fetchTest4() throws Exception {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            JdbcBean jdbcBean = FrameTestUtil.getJdbcBean();
            conn = ConnUtil.getConn(jdbcBean);
            ps = conn.prepareStatement(sql);
            long beginMills = System.currentTimeMillis();
            rs = ps.executeQuery();
            System.out.println("PreparedStatement没有设置FetchSize，消耗时间：" + (System.currentTimeMillis() - beginMills));
        } finally {
            if (rs != null) rs.close();
            if (ps != null) {
                ps.close();
            }
            ConnUtil.close(conn);
        }
    }
}
