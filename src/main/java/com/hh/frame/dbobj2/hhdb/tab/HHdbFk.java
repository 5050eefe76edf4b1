/*
 * Fixes the shared constraint exporter to foreign keys, so each named key becomes an ADD
 * CONSTRAINT statement with its FOREIGN KEY ... REFERENCES definition.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;

import java.sql.Connection;
import java.util.List;

/**
 * PostgreSQL/HHDB表的外键(contype='f')
 */
public class HHdbFk extends HHdbKey {

    public HHdbFk(Connection conn, String schema, String tableName, List<String> names, HHdbPgsqlPrefixEnum prefix) {
        super(conn, schema, tableName, names, prefix, "f");
    }
}
