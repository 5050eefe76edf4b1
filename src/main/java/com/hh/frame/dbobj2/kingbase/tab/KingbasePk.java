/*
 * Binds the shared Kingbase constraint builder to primary keys through contype p.
 */
package com.hh.frame.dbobj2.kingbase.tab;

import java.sql.Connection;
import java.util.List;

/**
 * Kingbase表的主键
 */
public class KingbasePk extends KingbaseKey {

    public KingbasePk(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names, "p");
    }
}
