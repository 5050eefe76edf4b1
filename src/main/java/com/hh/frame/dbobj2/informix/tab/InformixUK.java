/*
 * Unique-key form of InformixKey; it passes the table data and constraint type code U to the
 * superclass.
 */
package com.hh.frame.dbobj2.informix.tab;

import java.sql.Connection;
import java.util.List;

/**
 * Informix表的唯一键
 */
public class InformixUK extends InformixKey {

    public InformixUK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names, "U");
    }
}
