/*
 * Lists the DB2 aliases in one schema, covering table aliases from SYSCAT.TABLES and sequence
 * aliases from SYSCAT.SEQUENCES. getAllSynonym runs one UNION ALL query with the schema bound
 * twice. It turns each row into a map holding the quoted name and the type code.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.dbobj2.db2.tab.Db2ConUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DB2模式下的别名(同义词)信息
 */
public class Db2Schema {
    private final Connection conn;
    private final String schema;

    public Db2Schema(Connection conn, String schema) {
        this.conn = conn;
        this.schema = schema;
    }

    /**
     * 全部别名:name为带引号的别名,type为"0"表别名、"1"序列别名
     */
    public List<Map<String, String>> getAllSynonym() throws SQLException {
        List<Map<String, String>> list = new ArrayList<>();
        // The second SELECT has no column aliases. UNION ALL takes its column names from the first
        // branch, so rows from both branches read as NAME and TYPE.
        for (Map<String, String> row : Db2ConUtil.query(conn, "SELECT TABNAME AS NAME, '0' AS TYPE FROM SYSCAT.TABLES WHERE TABSCHEMA = ? AND TYPE = 'A' "
                + "UNION ALL SELECT SEQNAME, '1' FROM SYSCAT.SEQUENCES WHERE SEQSCHEMA = ? AND SEQTYPE = 'A'", schema, schema)) {
            Map<String, String> map = new HashMap<>();
            // quote trims the name and double-quotes it, so MYALIAS becomes "MYALIAS".
            map.put("name", Db2ConUtil.quote(row.get("NAME")));
            map.put("type", row.get("TYPE"));
            list.add(map);
        }
        return list;
    }
}
