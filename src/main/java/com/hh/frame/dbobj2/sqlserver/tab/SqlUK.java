package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.dbobj2.base.AbsKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * SQL Server唯一约束:ALTER TABLE [t] ADD CONSTRAINT [n] UNIQUE [NON]CLUSTERED (...)
 */
public class SqlUK extends AbsKey {

    public SqlUK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, SqlTabUtil.getSchema(schema), tableName, names);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        return SqlTabUtil.getKeyAlterSqls(conn, schema, tableName, names, "UQ");
    }
}
