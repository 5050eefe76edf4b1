/*
 * Produces the UNIQUE clause for Oracle unique keys; unlike OraPk and OraCK, it never returns an
 * empty body.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.dbobj2.ora.OraDictUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * oracle唯一键: ALTER TABLE "T" ADD CONSTRAINT "N" UNIQUE ("A",...)
 */
public class OraUK extends AbsOraKey {

    public OraUK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names);
    }

    @Override
    protected String getBody(Map<String, String> cons, List<String> columns) throws SQLException {
        // Uses the same clause order as OraPk, including the USING INDEX part from usingIndex.
        return "UNIQUE (" + OraDictUtil.quoteJoin(columns) + ")" + OraDictUtil.deferrable(cons) + usingIndex(cons)
                + OraDictUtil.enableState(cons);
    }
}
