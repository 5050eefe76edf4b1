/*
 * Builds CREATE INDEX statements for the named indexes of one Informix table. getCreateSqls first
 * resolves the table id and its column-number-to-name map. It then reads every requested index
 * from sysindexes in one query and renders each row as a statement. Statements are emitted in the
 * caller's name order, and the method fails if any name has no row.
 */
package com.hh.frame.dbobj2.informix.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.informix.InformixObjSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Informix表的索引:由sysindexes拼出CREATE [UNIQUE] [CLUSTER] INDEX语句
 */
public class InformixIndex {
    private final Connection conn;
    private final String schema;
    private final String tableName;
    private final List<String> indexNames;
    private boolean constainStoreInfo = false;// 是否包含存储属性,索引未输出存储子句

    public InformixIndex(Connection conn, String schema, String tableName, List<String> indexNames) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
        // A null name list becomes an empty one, so getCreateSqls then returns an empty list
        // without querying the connection.
        this.indexNames = indexNames == null ? new ArrayList<>() : indexNames;
    }

    public void setConstainStoreInfo(boolean constainStoreInfo) {
        this.constainStoreInfo = constainStoreInfo;
    }

    /**
     * 每个索引名一条建索引语句,不带分号,顺序与构造时的索引名相同
     */
    public List<String> getCreateSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        if (indexNames.isEmpty()) {
            return sqls;
        }
        // The table id filters sysindexes, and the column map lets indexColumns turn the index's
        // column numbers into names.
        String tabId = InformixObjSqlUtil.getTabId(conn, schema, tableName);
        Map<Integer, String> colNames = InformixObjSqlUtil.getColumnNames(conn, tabId);
        String sql = "select i.idxname, i.idxtype, i.clustered, " + InformixObjSqlUtil.INDEX_PARTS + " from sysindexes i where i.tabid = "
                + tabId + " and i.idxname in (" + InformixObjSqlUtil.literalList(indexNames) + ")";
        Map<String, String> defs = new HashMap<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, sql)) {
            // Catalog names are trimmed here and requested names are trimmed at the lookup below,
            // so trailing blanks on either side do not break the match.
            String name = row.get("idxname").trim();
            // Example: idxtype U with clustered C for index ix1 yields CREATE UNIQUE CLUSTER INDEX
            // ix1 ON t (...), and the table name is left unqualified.
            defs.put(name, "CREATE " + ("U".equals(row.get("idxtype").trim()) ? "UNIQUE " : "")
                    + ("C".equals(row.get("clustered") == null ? "" : row.get("clustered").trim()) ? "CLUSTER " : "")
                    + "INDEX " + name + " ON " + tableName + " (" + InformixObjSqlUtil.indexColumns(row, colNames, true) + ")");
        }
        // Output follows the constructor's name order, not the query's row order. A missing name
        // throws SQLException, so no partial list is returned. A name given twice yields its
        // statement twice.
        for (String name : indexNames) {
            if (!defs.containsKey(name.trim())) {
                throw new SQLException("索引不存在:" + tableName + "." + name);
            }
            sqls.add(defs.get(name.trim()));
        }
        return sqls;
    }
}
