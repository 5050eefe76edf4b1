/*
 * Produces one ALTER statement per named unique constraint by delegating to DmPk.getKeySqls with
 * the inherited connection, names and storage flag, type code U and keyword UNIQUE.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.dbobj2.base.AbsKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * 达梦表的唯一键:ALTER TABLE "T" ADD CONSTRAINT "N" UNIQUE(...),不带分号
 */
public class DmUK extends AbsKey {

    public DmUK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        return DmPk.getKeySqls(conn, schema, tableName, names, constainStoreInfo, "U", "UNIQUE");
    }
}
