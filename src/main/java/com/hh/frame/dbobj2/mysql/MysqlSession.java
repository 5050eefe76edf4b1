/*
 * Lists object names of one MySQL or MariaDB schema for a requested kind. getSubObjNames picks an
 * information_schema query for the kind and binds the schema as its only parameter through
 * MysqlSqlUtil.query. The single returned column is collected into an ordered set.
 */
package com.hh.frame.dbobj2.mysql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * MySQL/MariaDB库下各类对象的名称列表
 */
public class MysqlSession {
    private final Connection conn;
    private final String schema;

    public MysqlSession(Connection conn, String schema) {
        this.conn = conn;
        this.schema = schema;
    }

    public LinkedHashSet<String> getSubObjNames(MysqlSessionEnum objEnum) throws SQLException {
        String sql;
        switch (objEnum) {
            case table:
                // Only BASE TABLE rows are taken, so views are listed only under the view kind.
                sql = "select TABLE_NAME from information_schema.TABLES where TABLE_SCHEMA = ? and TABLE_TYPE = 'BASE TABLE' order by TABLE_NAME";
                break;
            case view:
                sql = "select TABLE_NAME from information_schema.VIEWS where TABLE_SCHEMA = ? order by TABLE_NAME";
                break;
            case function:
            case procedure:
                // function and procedure share one query, told apart by the enum's FUNCTION or
                // PROCEDURE keyword placed into ROUTINE_TYPE.
                sql = "select SPECIFIC_NAME from information_schema.ROUTINES where ROUTINE_SCHEMA = ? and ROUTINE_TYPE = '"
                        + objEnum.getDbType() + "' order by SPECIFIC_NAME";
                break;
            case job:
                sql = "select EVENT_NAME from information_schema.EVENTS where EVENT_SCHEMA = ? order by EVENT_NAME";
                break;
            default:
                // The default branch is reached only by trigger, the one constant not handled
                // above.
                sql = "select TRIGGER_NAME from information_schema.TRIGGERS where TRIGGER_SCHEMA = ? order by TRIGGER_NAME";
                break;
        }
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (Map<String, String> row : MysqlSqlUtil.query(conn, sql, schema)) {
            // Each row has one column, so its first value is the name; the set keeps the ORDER BY
            // order and drops duplicates.
            set.add(row.values().iterator().next());
        }
        return set;
    }
}
