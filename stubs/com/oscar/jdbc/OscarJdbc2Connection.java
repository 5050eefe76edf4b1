package com.oscar.jdbc;

import java.sql.Connection;

/**
 * 替身(stand-in): 神通(Oscar)数据库JDBC驱动的连接类,Maven仓库中没有该驱动。
 * 只声明项目用到的成员: 作为java.sql.Connection使用,调用的是createBlob()。
 * 连接真实的神通数据库时,运行时仍需厂商的驱动。
 */
public interface OscarJdbc2Connection extends Connection {
}
