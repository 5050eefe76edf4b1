/*
 * Generates ALTER TABLE ... CHECK statements for named DB2 check constraints. For each name it
 * reads the condition text from SYSCAT.CHECKS, wraps it in the constraint clause and appends the
 * suffix from Db2ConUtil.getEnforcedSql.
 */
package com.hh.frame.dbobj2.db2.tab;

import com.hh.frame.dbobj2.base.AbsKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DB2检查约束(含函数依赖):ALTER TABLE "T" ADD CONSTRAINT "N" CHECK (...)
 */
public class Db2CK extends AbsKey {

    public Db2CK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String name : names) {
            List<String> texts = new ArrayList<>();
            Db2ConUtil.query(conn, "SELECT TEXT FROM SYSCAT.CHECKS WHERE TABSCHEMA = ? AND TABNAME = ? AND CONSTNAME = ?", schema, tableName, name)
                    .forEach(row -> texts.add(row.get("TEXT")));
            // An unknown name makes the whole call fail, so no partial list is returned.
            if (texts.isEmpty()) {
                throw new SQLException("表" + tableName + "上不存在检查约束" + name);
            }
            // Only the first text row is used. The table name is not schema-qualified, so the
            // statement applies to the current schema of the session that runs it.
            sqls.add("ALTER TABLE " + Db2ConUtil.quote(tableName) + " ADD CONSTRAINT " + Db2ConUtil.quote(name) + " CHECK (" + texts.get(0).trim() + ")"
                    + Db2ConUtil.getEnforcedSql(conn, schema, tableName, name));
        }
        return sqls;
    }
}
