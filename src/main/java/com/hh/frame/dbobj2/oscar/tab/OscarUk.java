/*
 * Unique keys of an Oscar table: passes type code "u" to OscarKey, which writes the UNIQUE
 * statements.
 */
package com.hh.frame.dbobj2.oscar.tab;

import java.sql.Connection;
import java.util.List;

/**
 * 神通(Oscar)表的唯一键
 */
public class OscarUk extends OscarKey {

    public OscarUk(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names, "u");
    }
}
