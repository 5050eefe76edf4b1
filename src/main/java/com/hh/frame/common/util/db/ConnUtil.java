/*
 * Opens JDBC connections from a JdbcBean and switches each session to the bean's schema, using the
 * statement that database kind needs. A MongoDB client is built separately from the same bean.
 * getConn loads the driver if one is named, merges the credentials into a copy of the caller's
 * properties, connects, and then switches schema. The schema statements run through SqlExeUtil,
 * with the name quoted by SqlStrUtil.dealDoubleQuote.
 */
package com.hh.frame.common.util.db;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * 连接工具,连接建立后切换到JdbcBean的模式
 */
public class ConnUtil {

    public static Connection getConn(JdbcBean jdbcBean) throws SQLException, ClassNotFoundException {
        return getConn(jdbcBean, new Properties());
    }

    public static Connection getConn(JdbcBean jdbcBean, Properties prop) throws SQLException, ClassNotFoundException {
        if (StringUtils.isNotBlank(jdbcBean.getClazz())) {
            // Loading the class lets a driver that registers itself on load be found by
            // DriverManager. A blank class name relies on drivers that are already registered.
            Class.forName(jdbcBean.getClazz());
        }
        Properties props = new Properties();
        // Copying leaves the caller's Properties untouched. A non-null user or password from the
        // bean overrides the same key in prop; a null field leaves prop's value in place.
        props.putAll(prop);
        if (jdbcBean.getUser() != null) {
            props.setProperty("user", jdbcBean.getUser());
        }
        if (jdbcBean.getPassword() != null) {
            props.setProperty("password", jdbcBean.getPassword());
        }
        Connection conn = DriverManager.getConnection(jdbcBean.getDbUrl(), props);
        try {
            // If the schema switch fails, the connection is closed before the exception is
            // rethrown, so the caller does not get an open connection on the wrong schema.
            switchSchema(conn, DriverUtil.getDbType(jdbcBean), jdbcBean.getSchema());
        } catch (SQLException e) {
            close(conn);
            throw e;
        }
        return conn;
    }

    /**
     * 把会话的当前模式切换为schema
     */
    private static void switchSchema(Connection conn, DBTypeEnum dbType, String schema) throws SQLException {
        // A blank schema, or a URL with no known prefix, leaves the login default schema in place.
        if (StringUtils.isBlank(schema) || dbType == null) {
            return;
        }
        switch (dbType) {
            case oracle:
                // Quoting keeps the case as written. For example, schema Hr runs ALTER SESSION SET
                // CURRENT_SCHEMA = "Hr", and Oracle treats that as distinct from HR.
                SqlExeUtil.executeUpdate(conn, "ALTER SESSION SET CURRENT_SCHEMA = " + SqlStrUtil.dealDoubleQuote(dbType, schema));
                break;
            case pgsql:
            case hhdb:
            case kingbase:
            case oscar:
                // The quoted name becomes a one-entry search path; e.g. schema app on pgsql runs
                // SET search_path TO "app".
                setCurrentSchema(conn, SqlStrUtil.dealDoubleQuote(dbType, schema));
                break;
            case db2:
            case dm:
            case hsql:
                SqlExeUtil.executeUpdate(conn, "SET SCHEMA " + SqlStrUtil.dealDoubleQuote(dbType, schema));
                break;
            case mysql:
            case mariadb:
                // These kinds treat a schema as a catalog, so the unquoted name goes through
                // setCatalog instead of SQL.
                conn.setCatalog(schema);
                break;
            case hive:
                SqlExeUtil.executeUpdate(conn, "USE " + SqlStrUtil.dealDoubleQuote(dbType, schema));
                break;
            default:
                // sqlserver,informix等使用登录用户的默认模式
                break;
        }
    }

    /**
     * 设置PostgreSQL系数据库的search_path,参数可以是逗号分隔的模式列表
     */
    public static void setCurrentSchema(Connection conn, String schemaPath) throws SQLException {
        // schemaPath is inserted exactly as given, so the caller supplies any quoting. For
        // example, "a","b" sets a two-entry path.
        SqlExeUtil.executeUpdate(conn, "SET search_path TO " + schemaPath);
    }

    public static MongoClient getMongoDbConn(JdbcBean jdbcBean) {
        ConnectionString connStr = new ConnectionString(jdbcBean.getDbUrl());
        MongoClientSettings.Builder builder = MongoClientSettings.builder().applyConnectionString(connStr);
        // The bean's credentials apply only when the URL carries none. They authenticate against
        // the URL's database, or against admin when the URL names none. A null password becomes an
        // empty one.
        if (StringUtils.isNotBlank(jdbcBean.getUser()) && connStr.getCredential() == null) {
            String authDb = StringUtils.defaultIfBlank(connStr.getDatabase(), "admin");
            builder.credential(MongoCredential.createCredential(jdbcBean.getUser(), authDb,
                    StringUtils.defaultString(jdbcBean.getPassword()).toCharArray()));
        }
        return MongoClients.create(builder.build());
    }

    public static void close(Connection conn) {
        if (conn != null) {
            try {
                // Close failures are swallowed, so this can run in cleanup paths without replacing
                // the exception that led there.
                conn.close();
            } catch (SQLException e) {
                // 关闭失败忽略
            }
        }
    }
}
