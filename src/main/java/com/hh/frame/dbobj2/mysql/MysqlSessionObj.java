/*
 * Produces the DDL for one named object of a MySQL/MariaDB schema. Tables are delegated to
 * MysqlTable. Other kinds run SHOW CREATE with the enum keyword and the schema-qualified name,
 * then read the statement from that kind's result column. The statement is post-processed, and
 * views also have the quoted schema prefix removed.
 */
package com.hh.frame.dbobj2.mysql;

import com.hh.frame.dbobj2.mysql.tab.MysqlTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * MySQL/MariaDB非表对象(函数、过程、触发器、视图、事件)的创建语句,由SHOW CREATE得到,
 * 去掉DEFINER,视图去掉引用本库对象时的库名;一个对象一条语句,不带分号
 */
public class MysqlSessionObj {
    private final Connection conn;
    private final String schema;
    private final MysqlSessionEnum objEnum;
    private final String name;

    public MysqlSessionObj(Connection conn, String schema, MysqlSessionEnum objEnum, String name) {
        this.conn = conn;
        this.schema = schema;
        this.objEnum = objEnum;
        this.name = name;
    }

    public String getCreateSql() throws SQLException {
        if (objEnum == MysqlSessionEnum.table) {
            // Tables bypass SHOW CREATE and return MysqlTable's output unchanged.
            return new MysqlTable(conn, schema, name).getCreateSql();
        }
        List<Map<String, String>> rows = MysqlSqlUtil.query(conn, "SHOW CREATE " + objEnum.getDbType() + " "
                + MysqlSqlUtil.quote(schema) + "." + MysqlSqlUtil.quote(name));
        // An empty result is reported as a missing object.
        if (rows.isEmpty()) {
            throw new SQLException(objEnum.getDesc() + name + "不存在");
        }
        String column;
        // The result column is chosen per kind; the default branch is reached only by trigger,
        // since table has already returned.
        switch (objEnum) {
            case function:
                column = "CREATE FUNCTION";
                break;
            case procedure:
                column = "CREATE PROCEDURE";
                break;
            case view:
                column = "CREATE VIEW";
                break;
            case job:
                column = "CREATE EVENT";
                break;
            default:
                column = "SQL ORIGINAL STATEMENT";
                break;
        }
        String sql = rows.get(0).get(column);
        if (sql == null) {
            // 没有权限查看定义时SHOW CREATE返回NULL
            throw new SQLException("没有权限查看" + objEnum.getDesc() + name + "的定义");
        }
        // DEFINER removal runs before trimming and before the view step, so the view pattern works
        // on the already shortened text.
        sql = MysqlSqlUtil.removeDefiner(sql).trim();
        if (objEnum == MysqlSessionEnum.view) {
            // Pattern.quote makes the quoted schema name plus the following dot match literally,
            // so regex characters in a schema name have no special effect.
            sql = MysqlSqlUtil.removeOutsideQuotes(sql, Pattern.compile(Pattern.quote(MysqlSqlUtil.quote(schema) + ".")));
        }
        return sql;
    }
}
