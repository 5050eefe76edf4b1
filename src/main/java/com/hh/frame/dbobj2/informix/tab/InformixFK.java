/*
 * Binds the shared Informix constraint builder to foreign keys by passing type R, which the base
 * class's default branch renders as FOREIGN KEY ... REFERENCES.
 */
package com.hh.frame.dbobj2.informix.tab;

import java.sql.Connection;
import java.util.List;

/**
 * Informix表的外键
 */
public class InformixFK extends InformixKey {

    public InformixFK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names, "R");
    }
}
