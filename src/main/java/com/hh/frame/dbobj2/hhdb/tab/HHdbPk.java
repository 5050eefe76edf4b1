/*
 * Fixes the shared constraint exporter to primary keys, so each named key becomes an ADD
 * CONSTRAINT statement with its PRIMARY KEY definition.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;

import java.sql.Connection;
import java.util.List;

/**
 * PostgreSQL/HHDB表的主键(contype='p')
 */
public class HHdbPk extends HHdbKey {

    public HHdbPk(Connection conn, String schema, String tableName, List<String> names, HHdbPgsqlPrefixEnum prefix) {
        super(conn, schema, tableName, names, prefix, "p");
    }
}
