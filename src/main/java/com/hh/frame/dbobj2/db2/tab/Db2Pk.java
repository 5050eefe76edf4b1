/*
 * Builds the ALTER TABLE statements for DB2 primary keys by delegating to Db2ConUtil with
 * constraint type "P", passing the connection, schema, table and names held by the base class.
 */
package com.hh.frame.dbobj2.db2.tab;

import com.hh.frame.dbobj2.base.AbsKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * DB2主键:ALTER TABLE "T" ADD CONSTRAINT "N" PRIMARY KEY (...)
 */
public class Db2Pk extends AbsKey {

    public Db2Pk(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        return Db2ConUtil.getKeyAlterSqls(conn, schema, tableName, names, "P");
    }
}
