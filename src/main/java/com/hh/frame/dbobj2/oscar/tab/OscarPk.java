/*
 * Primary keys of an Oscar table: passes type code "p" to OscarKey, which writes the PRIMARY KEY
 * statements.
 */
package com.hh.frame.dbobj2.oscar.tab;

import java.sql.Connection;
import java.util.List;

/**
 * 神通(Oscar)表的主键
 */
public class OscarPk extends OscarKey {

    public OscarPk(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names, "p");
    }
}
