/*
 * Binds the shared Kingbase constraint builder to unique keys through contype u.
 */
package com.hh.frame.dbobj2.kingbase.tab;

import java.sql.Connection;
import java.util.List;

/**
 * Kingbase表的唯一键
 */
public class KingbaseUK extends KingbaseKey {

    public KingbaseUK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names, "u");
    }
}
