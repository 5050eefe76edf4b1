/*
 * Binds the shared Kingbase constraint builder to check constraints by filtering
 * sys_constraint.contype on c.
 */
package com.hh.frame.dbobj2.kingbase.tab;

import java.sql.Connection;
import java.util.List;

/**
 * Kingbase表的检查约束
 */
public class KingbaseCK extends KingbaseKey {

    public KingbaseCK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names, "c");
    }
}
