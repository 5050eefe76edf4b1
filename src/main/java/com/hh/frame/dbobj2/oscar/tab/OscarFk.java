/*
 * Foreign keys of an Oscar table: passes type code "f" to OscarKey, whose default branch writes
 * the FOREIGN KEY statements.
 */
package com.hh.frame.dbobj2.oscar.tab;

import java.sql.Connection;
import java.util.List;

/**
 * 神通(Oscar)表的外键
 */
public class OscarFk extends OscarKey {

    public OscarFk(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names, "f");
    }
}
