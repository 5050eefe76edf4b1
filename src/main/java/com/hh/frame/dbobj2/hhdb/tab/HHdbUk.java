/*
 * Fixes the shared constraint exporter to unique constraints, so each name becomes an ADD
 * CONSTRAINT statement with its UNIQUE definition.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;

import java.sql.Connection;
import java.util.List;

/**
 * PostgreSQL/HHDB表的唯一键(contype='u')
 */
public class HHdbUk extends HHdbKey {

    public HHdbUk(Connection conn, String schema, String tableName, List<String> names, HHdbPgsqlPrefixEnum prefix) {
        super(conn, schema, tableName, names, prefix, "u");
    }
}
