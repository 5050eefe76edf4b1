/*
 * Maps JDBC URLs to database kinds, and kind names to driver class names, using two
 * insertion-ordered tables filled once in the static block. getDbType reads the URL out of a
 * JdbcBean. ConnUtil uses that result to choose the schema-switch statement. URL matching trims
 * and lowercases the URL, then takes the first stored prefix it starts with, in the order the
 * prefixes were put.
 */
package com.hh.frame.common.util;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据库驱动与连接串工具
 */
public class DriverUtil {
    /** 连接串前缀与数据库类型 */
    private static final Map<String, DBTypeEnum> URL_PREFIX_MAP = new LinkedHashMap<>();
    /** 数据库类型与驱动类 */
    private static final Map<DBTypeEnum, String> DRIVER_MAP = new LinkedHashMap<>();

    static {
        // The kingbase prefix has no trailing colon, so any URL starting with jdbc:kingbase
        // matches, e.g. jdbc:kingbase8:... cirrodata has no prefix, so getDbTypeByUrl never
        // returns it. mongodb URLs carry no jdbc: part.
        URL_PREFIX_MAP.put("jdbc:oracle:", DBTypeEnum.oracle);
        URL_PREFIX_MAP.put("jdbc:hhdbsql:", DBTypeEnum.hhdb);
        URL_PREFIX_MAP.put("jdbc:hsqldb:", DBTypeEnum.hsql);
        URL_PREFIX_MAP.put("jdbc:mysql:", DBTypeEnum.mysql);
        URL_PREFIX_MAP.put("jdbc:postgresql:", DBTypeEnum.pgsql);
        URL_PREFIX_MAP.put("jdbc:sqlserver:", DBTypeEnum.sqlserver);
        URL_PREFIX_MAP.put("jdbc:db2:", DBTypeEnum.db2);
        URL_PREFIX_MAP.put("mongodb:", DBTypeEnum.mongodb);
        URL_PREFIX_MAP.put("jdbc:hive2:", DBTypeEnum.hive);
        URL_PREFIX_MAP.put("jdbc:mariadb:", DBTypeEnum.mariadb);
        URL_PREFIX_MAP.put("jdbc:oscar:", DBTypeEnum.oscar);
        URL_PREFIX_MAP.put("jdbc:dm:", DBTypeEnum.dm);
        URL_PREFIX_MAP.put("jdbc:kingbase", DBTypeEnum.kingbase);
        URL_PREFIX_MAP.put("jdbc:informix-sqli:", DBTypeEnum.informix);

        // mongodb and cirrodata have no entry, so getDriverClass returns null for them.
        DRIVER_MAP.put(DBTypeEnum.oracle, "oracle.jdbc.OracleDriver");
        DRIVER_MAP.put(DBTypeEnum.hhdb, "org.hhdbsql.Driver");
        DRIVER_MAP.put(DBTypeEnum.hsql, "org.hsqldb.jdbc.JDBCDriver");
        DRIVER_MAP.put(DBTypeEnum.mysql, "com.mysql.cj.jdbc.Driver");
        DRIVER_MAP.put(DBTypeEnum.pgsql, "org.postgresql.Driver");
        DRIVER_MAP.put(DBTypeEnum.sqlserver, "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        DRIVER_MAP.put(DBTypeEnum.db2, "com.ibm.db2.jcc.DB2Driver");
        DRIVER_MAP.put(DBTypeEnum.hive, "org.apache.hive.jdbc.HiveDriver");
        DRIVER_MAP.put(DBTypeEnum.mariadb, "org.mariadb.jdbc.Driver");
        DRIVER_MAP.put(DBTypeEnum.oscar, "com.oscar.Driver");
        DRIVER_MAP.put(DBTypeEnum.dm, "dm.jdbc.driver.DmDriver");
        DRIVER_MAP.put(DBTypeEnum.kingbase, "com.kingbase8.Driver");
        DRIVER_MAP.put(DBTypeEnum.informix, "com.informix.jdbc.IfxDriver");
    }

    public static DBTypeEnum getDbType(JdbcBean jdbcBean) {
        return getDbTypeByUrl(jdbcBean.getDbUrl());
    }

    /**
     * 根据连接串判断数据库类型,无法识别时返回null
     */
    public static DBTypeEnum getDbTypeByUrl(String url) {
        if (url == null) {
            return null;
        }
        // Every stored prefix is lowercase, so lowercasing the URL lets "JDBC:Oracle:thin:..."
        // match "jdbc:oracle:". A URL with no matching prefix, including an empty one, returns
        // null.
        String lowerUrl = url.trim().toLowerCase();
        for (Map.Entry<String, DBTypeEnum> entry : URL_PREFIX_MAP.entrySet()) {
            if (lowerUrl.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * 根据数据库类型名获取驱动类,mongodb等非JDBC数据库返回null
     */
    public static String getDriverClass(String dbTypeName) {
        for (Map.Entry<DBTypeEnum, String> entry : DRIVER_MAP.entrySet()) {
            // Compares with the constant's name ignoring case, so "MySQL" and "mysql" both give
            // the MySQL driver. A null name matches nothing and yields null.
            if (entry.getKey().name().equalsIgnoreCase(dbTypeName)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
