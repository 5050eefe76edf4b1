/*
 * Binds the shared Informix constraint builder to check constraints by passing constraint type C
 * to the base class.
 */
package com.hh.frame.dbobj2.informix.tab;

import java.sql.Connection;
import java.util.List;

/**
 * Informix表的检查约束
 */
public class InformixCK extends InformixKey {

    public InformixCK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names, "C");
    }
}
