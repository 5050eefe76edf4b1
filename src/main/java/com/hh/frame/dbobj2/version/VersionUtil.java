/*
 * Reads a database's version from JDBC metadata, with special handling for MariaDB version
 * strings. getDbVersion parses the MariaDB form when it is present and otherwise uses the driver's
 * major and minor version. The JdbcBean overload opens its own connection for the call and closes
 * it afterwards.
 */
package com.hh.frame.dbobj2.version;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据库版本工具
 */
public class VersionUtil {
    /**
     * Against 5.5.5-10.6.12-MariaDB, no match can start at 5.5 because the dash that follows is
     * not "-MariaDB", so find() matches 10.6 and yields major 10, minor 6.
     */
    private static final Pattern MARIADB_VER = Pattern.compile("(\\d+)\\.(\\d+)[^-]*-MariaDB", Pattern.CASE_INSENSITIVE);

    public static VersionBean getDbVersion(Connection conn) throws SQLException {
        DatabaseMetaData md = conn.getMetaData();
        String verStr = md.getDatabaseProductVersion();
        // A null version string is matched as empty and falls through to the driver's version
        // numbers.
        Matcher matcher = MARIADB_VER.matcher(verStr == null ? "" : verStr);
        if (matcher.find()) {
            // MariaDB经MySQL驱动连接时版本为5.5.5-10.x-MariaDB
            return new VersionBean(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
        }
        return new VersionBean(md.getDatabaseMajorVersion(), md.getDatabaseMinorVersion());
    }

    public static VersionBean getDbVersion(JdbcBean jdbcBean) throws SQLException, ClassNotFoundException {
        Connection conn = ConnUtil.getConn(jdbcBean);
        try {
            return getDbVersion(conn);
        } finally {
            // The connection is closed whether or not reading the version throws.
            ConnUtil.close(conn);
        }
    }

    public static boolean isMariaDB(Connection conn) throws SQLException {
        DatabaseMetaData md = conn.getMetaData();
        String verStr = md.getDatabaseProductVersion();
        // Returns true if either the version string or the product name contains mariadb, ignoring
        // case.
        return (verStr != null && verStr.toLowerCase().contains("mariadb"))
                || (md.getDatabaseProductName() != null && md.getDatabaseProductName().toLowerCase().contains("mariadb"));
    }
}
