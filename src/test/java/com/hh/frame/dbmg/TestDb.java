/*
 * Holds the helpers the tests share for reaching the PostgreSQL and MariaDB test servers, with
 * URLs and credentials taken from system properties that have local defaults. newPgSchema and
 * newMysqlDb drop and recreate a schema or database over an admin connection and return a JdbcBean
 * pointing at it, so each test starts empty. exec, query and column each open a new connection per
 * call and close it when done. waitDone polls a tool that runs in the background until it reports
 * DONE.
 */
package com.hh.frame.dbmg;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * 测试用数据库:127.0.0.1上的PostgreSQL和MariaDB(.ci/dbs启动),连接参数可用系统属性覆盖
 */
public final class TestDb {
    public static final String PG_URL = System.getProperty("dbmg.pg.url", "jdbc:postgresql://127.0.0.1:5432/dbmg");
    public static final String MYSQL_URL = System.getProperty("dbmg.mysql.url", "jdbc:mysql://127.0.0.1:3306/dbmg");
    private static final String USER = System.getProperty("dbmg.user", "dbmg");
    private static final String PASSWORD = System.getProperty("dbmg.password", "dbmg");

    private TestDb() {
    }

    /** 新建(先删除)PostgreSQL模式,返回指向它的连接信息 */
    public static JdbcBean newPgSchema(String schema) throws Exception {
        // The admin connection uses public, because the target schema may not exist yet.
        JdbcBean admin = bean(PG_URL, "public");
        // Drop comes before create, and CASCADE also removes the tables left by an earlier run.
        exec(admin, "DROP SCHEMA IF EXISTS " + schema + " CASCADE", "CREATE SCHEMA " + schema);
        return bean(PG_URL, schema);
    }

    /** 新建(先删除)MariaDB数据库,返回指向它的连接信息 */
    public static JdbcBean newMysqlDb(String db) throws Exception {
        JdbcBean admin = bean(MYSQL_URL, "dbmg");
        exec(admin, "DROP DATABASE IF EXISTS " + db, "CREATE DATABASE " + db);
        // With the default URL, db imp_my turns ".../3306/dbmg" into ".../3306/imp_my"; if an
        // overriding URL lacks "/dbmg", it stays unchanged and only the schema differs.
        return bean(MYSQL_URL.replace("/dbmg", "/" + db), db);
    }

    public static JdbcBean bean(String url, String schema) {
        JdbcBean bean = new JdbcBean();
        bean.setDbUrl(url);
        // getDbType reads the URL already set on the bean, so setDbUrl must come first.
        bean.setClazz(DriverUtil.getDriverClass(DriverUtil.getDbType(bean).name()));
        bean.setUser(USER);
        bean.setPassword(PASSWORD);
        bean.setSchema(schema);
        return bean;
    }

    /**
     * The statements run in order on one connection; the first one that fails throws, and the rest
     * are skipped.
     */
    public static void exec(JdbcBean bean, String... sqls) throws Exception {
        try (Connection conn = ConnUtil.getConn(bean)) {
            for (String sql : sqls) {
                SqlExeUtil.executeUpdate(conn, sql);
            }
        }
    }

    public static List<Map<String, String>> query(JdbcBean bean, String sql) throws Exception {
        try (Connection conn = ConnUtil.getConn(bean)) {
            return SqlQueryUtil.selectStrMapList(conn, sql);
        }
    }

    public static List<String> column(JdbcBean bean, String sql) throws Exception {
        try (Connection conn = ConnUtil.getConn(bean)) {
            return SqlQueryUtil.selectOneColumn(conn, sql);
        }
    }

    /** 等待工具运行结束,最多2分钟 */
    public static void waitDone(AbsMgTool tool) throws Exception {
        // The deadline is 120000 ms from now; the status is checked every 200 ms, and on timeout
        // the AssertionError carries the tool's log.
        long end = System.currentTimeMillis() + 120_000;
        while (tool.getStatus() != JobStatus.DONE) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("运行超时:\n" + tool.getLogBean());
            }
            Thread.sleep(200);
        }
    }
}
