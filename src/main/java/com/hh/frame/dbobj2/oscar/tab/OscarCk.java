/*
 * Check constraints of an Oscar table: passes type code "c" to OscarKey, which writes the ALTER
 * TABLE statements.
 */
package com.hh.frame.dbobj2.oscar.tab;

import java.sql.Connection;
import java.util.List;

/**
 * 神通(Oscar)表的检查约束
 */
public class OscarCk extends OscarKey {

    public OscarCk(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names, "c");
    }
}
