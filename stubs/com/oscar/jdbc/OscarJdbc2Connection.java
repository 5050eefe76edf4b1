package com.oscar.jdbc;

import java.sql.Connection;

/**
 * 替身(stand-in): 神通(Oscar)数据库JDBC驱动的连接类,Maven仓库中没有该驱动。
 * 厂商驱动里它是类,驱动自己的连接类继承它;项目只把它当java.sql.Connection用,调用的是createBlob()。
 * 只用于编译,不打进jar:连接真实的神通数据库时,由厂商的驱动提供真正的类。
 */
public abstract class OscarJdbc2Connection implements Connection {
}
