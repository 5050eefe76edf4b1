package com.hh.frame.common.base;

/**
 * 数据库类型
 */
public enum DBTypeEnum {
    /**
     * Database kinds; DriverUtil matches them by name, ignoring case.
     */
    oracle, hhdb, hsql, mysql, pgsql, sqlserver, db2, mongodb, hive, mariadb, oscar, dm, kingbase, informix, cirrodata
}
