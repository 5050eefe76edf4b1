/*
 * Produces the PRIMARY KEY clause for Oracle primary keys and skips it for index-organized tables.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.dbobj2.ora.OraDictUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * oracle主键: ALTER TABLE "T" ADD CONSTRAINT "N" PRIMARY KEY ("A",...)
 * <p>
 * 索引组织表的主键已写在建表语句中(OraTable),返回空串。
 */
public class OraPk extends AbsOraKey {

    public OraPk(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names);
    }

    @Override
    protected String getBody(Map<String, String> cons, List<String> columns) throws SQLException {
        // iot_type is read from all_tables for the owning table; only the value IOT suppresses the
        // clause, and a missing row counts as an ordinary table.
        List<String> iot = OraDictUtil.queryCol(conn, "select iot_type from all_tables where owner=? and table_name=?", schema, tableName);
        if (!iot.isEmpty() && "IOT".equals(iot.get(0))) {
            return "";
        }
        // The clause order is columns, the deferrable part, USING INDEX, then the enable state.
        return "PRIMARY KEY (" + OraDictUtil.quoteJoin(columns) + ")" + OraDictUtil.deferrable(cons) + usingIndex(cons)
                + OraDictUtil.enableState(cons);
    }
}
