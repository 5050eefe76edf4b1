/*
 * Primary-key form of InformixKey; it passes the table data and constraint type code P to the
 * superclass.
 */
package com.hh.frame.dbobj2.informix.tab;

import java.sql.Connection;
import java.util.List;

/**
 * Informix表的主键
 */
public class InformixPk extends InformixKey {

    public InformixPk(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names, "P");
    }
}
