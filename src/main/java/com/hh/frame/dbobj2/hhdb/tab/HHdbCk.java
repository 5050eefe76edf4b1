/*
 * Fixes the shared constraint exporter to check constraints, so each named constraint becomes
 * ALTER TABLE ... ADD CONSTRAINT with its CHECK definition.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;

import java.sql.Connection;
import java.util.List;

/**
 * PostgreSQL/HHDB表的检查约束(contype='c')
 */
public class HHdbCk extends HHdbKey {

    public HHdbCk(Connection conn, String schema, String tableName, List<String> names, HHdbPgsqlPrefixEnum prefix) {
        super(conn, schema, tableName, names, prefix, "c");
    }
}
