/*
 * Binds the shared Kingbase constraint builder to foreign keys through contype f; the base class
 * requalifies their referenced table.
 */
package com.hh.frame.dbobj2.kingbase.tab;

import java.sql.Connection;
import java.util.List;

/**
 * Kingbase表的外键
 */
public class KingbaseFK extends KingbaseKey {

    public KingbaseFK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names, "f");
    }
}
