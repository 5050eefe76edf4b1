/*
 * Lists the user schemas of the connected database from the namespace catalog whose name is built
 * from the prefix enum.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.hhdb.HHdbSqlUtil.*;

/**
 * PostgreSQL/HHDB数据库(当前连接的库)的模式列表
 */
public class HHdbDatabase {
    private final Connection conn;
    private final HHdbPgsqlPrefixEnum prefix;

    /**
     * @param db 数据库名,PG连接只能访问当前库,可传null
     */
    public HHdbDatabase(Connection conn, String db, HHdbPgsqlPrefixEnum prefix) {
        this.conn = conn;
        this.prefix = prefix;
    }

    /**
     * 用户模式,每行键name,不含系统模式(pg_/hh_开头、information_schema)
     */
    public List<Map<String, String>> getAllSchema() throws SQLException {
        // The SQL backslash escapes the underscore for LIKE, so pg_catalog is excluded while a
        // schema named pgdata is kept; rows come in oid order.
        return query(conn, "select nspname as name from " + prefix + "_namespace where nspname not like 'pg\\_%' and nspname not like '"
                + prefix + "\\_%' and nspname <> 'information_schema' order by oid");
    }
}
