/*
 * Builds CREATE [UNIQUE] INDEX statements for named indexes of one Oscar table. It resolves the
 * table id and its column-number-to-name map, then reads each index's uniqueness and indkey column
 * list from sys_index joined with sys_class in one query. Each indkey is turned into a quoted
 * column list. Results follow the order of the names given, skip indexes that have expression
 * columns, and name the table without a schema.
 */
package com.hh.frame.dbobj2.oscar.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.oscar.OscarObjSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.oscar.OscarObjSqlUtil.literal;
import static com.hh.frame.dbobj2.oscar.OscarObjSqlUtil.quote;

/**
 * 神通(Oscar)表的索引:由sys_index的索引列(indkey)拼出CREATE [UNIQUE] INDEX语句
 */
public class OscarIndex {
    private final Connection conn;
    private final String schema;
    private final String tableName;
    private final List<String> indexNames;

    public OscarIndex(Connection conn, String schema, String tableName, List<String> indexNames) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
        // A null list is treated as empty, so getCreateSqls then returns no statements without
        // touching the database.
        this.indexNames = indexNames == null ? new ArrayList<>() : indexNames;
    }

    /**
     * 每个索引名一条建索引语句,不带分号,顺序与构造时的索引名相同;含表达式列的索引没有语句
     */
    public List<String> getCreateSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        if (indexNames.isEmpty()) {
            return sqls;
        }
        String tableId = OscarObjSqlUtil.getTableId(conn, schema, tableName);
        // Column numbers from indkey are translated through this map, which is loaded once for all
        // indexes of the table.
        Map<Integer, String> colNames = OscarObjSqlUtil.getColumnNames(conn, tableId);
        String sql = "select ci.relname, i.indisunique, i.indkey from sys_index i join sys_class ci on ci.oid = i.indexrelid "
                + "where i.indrelid = " + literal(tableId) + " and ci.relname in (" + OscarObjSqlUtil.literalList(indexNames) + ")";
        Map<String, String> defs = new HashMap<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, sql)) {
            // The flag is read as text, so t, true and 1 all count as unique, covering different
            // boolean renderings.
            boolean unique = "t".equals(row.get("indisunique")) || "true".equals(row.get("indisunique")) || "1".equals(row.get("indisunique"));
            // Matches a 0 standing alone between non-digits or at either end: "0" and "1 0 3"
            // match, while "10 2" does not, since the 0 there follows a digit.
            if (row.get("indkey").matches("(.*\\D)?0(\\D.*)?")) {
                // 列号0是表达式列,sys_index中只有列号,没有可用的表达式文本,跳过该索引
                defs.put(row.get("relname"), null);
                continue;
            }
            // The map holds the full statement; a null value marks a skipped index, so the loop
            // below can tell it apart from a missing one.
            defs.put(row.get("relname"), "CREATE " + (unique ? "UNIQUE " : "") + "INDEX " + quote(row.get("relname")) + " ON "
                    + quote(tableName) + " (" + OscarObjSqlUtil.toColumnList(row.get("indkey"), colNames) + ")");
        }
        // Walks the requested names in order: a name absent from the query result throws, a null
        // entry is left out, and a repeated name adds its statement again.
        for (String name : indexNames) {
            if (!defs.containsKey(name)) {
                throw new SQLException("索引不存在:" + tableName + "." + name);
            }
            if (defs.get(name) != null) {
                sqls.add(defs.get(name));
            }
        }
        return sqls;
    }
}
