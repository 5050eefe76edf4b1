/*
 * Produces ALTER TABLE ADD CONSTRAINT statements for named primary keys of one table by handing
 * all catalog work to SqlTabUtil.getKeyAlterSqls with constraint type PK.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.dbobj2.base.AbsKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * SQL Server主键:ALTER TABLE [t] ADD CONSTRAINT [n] PRIMARY KEY [NON]CLUSTERED (...)
 */
public class SqlPk extends AbsKey {

    public SqlPk(Connection conn, String schema, String tableName, List<String> names) {
        // A blank schema becomes dbo before the base class stores it.
        super(conn, SqlTabUtil.getSchema(schema), tableName, names);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        return SqlTabUtil.getKeyAlterSqls(conn, schema, tableName, names, "PK");
    }
}
