/*
 * Builds CREATE INDEX statements for named indexes of one DB2 table from SYSCAT.INDEXES,
 * SYSCAT.INDEXCOLUSE and, for XML value indexes, SYSCAT.INDEXXMLPATTERNS. getCreateSqls looks up
 * each index row and passes it to getCreateSql, which splits the index columns into keys and
 * INCLUDE columns. getCreateSql then either emits the XML pattern form or appends the INCLUDE,
 * CLUSTER and reverse-scan clauses. It adds PCTFREE and compression only when
 * setConstainStoreInfo(true) was called first.
 */
package com.hh.frame.dbobj2.db2.tab;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * DB2索引(用户定义的普通/唯一索引,含XML值索引)的创建语句
 */
public class Db2Index {
    private final Connection conn;
    private final String schema;
    private final String tableName;
    private final List<String> indexNames;
    private boolean constainStoreInfo = false;// 是否包含存储属性(PCTFREE、压缩)

    public Db2Index(Connection conn, String schema, String tableName, List<String> indexNames) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
        this.indexNames = indexNames;
    }

    public void setConstainStoreInfo(boolean constainStoreInfo) {
        this.constainStoreInfo = constainStoreInfo;
    }

    /**
     * 每个索引名一条CREATE [UNIQUE] INDEX语句,不带分号,不加模式名,顺序与构造时的名称相同
     */
    public List<String> getCreateSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String name : indexNames) {
            List<Map<String, String>> rows = Db2ConUtil.query(conn, "SELECT * FROM SYSCAT.INDEXES WHERE TABSCHEMA = ? AND TABNAME = ? AND INDNAME = ?",
                    schema, tableName, name);
            // A missing index makes the whole call fail, so no partial list is returned.
            if (rows.isEmpty()) {
                throw new SQLException("表" + tableName + "上不存在索引" + name);
            }
            sqls.add(getCreateSql(name, rows.get(0)));
        }
        return sqls;
    }

    private String getCreateSql(String name, Map<String, String> idx) throws SQLException {
        // Only U counts as unique. Any other UNIQUERULE value produces a plain CREATE INDEX.
        boolean unique = "U".equals(idx.get("UNIQUERULE"));
        List<String> keys = new ArrayList<>();
        List<String> includes = new ArrayList<>();
        // Columns are looked up under the index schema taken from the index row, which can differ
        // from the table schema.
        for (Map<String, String> c : Db2ConUtil.query(conn, "SELECT * FROM SYSCAT.INDEXCOLUSE WHERE INDSCHEMA = ? AND INDNAME = ? ORDER BY COLSEQ",
                idx.get("INDSCHEMA"), name)) {
            String order = c.get("COLORDER");
            // 表达式索引的键为表达式文本
            String col = StringUtils.isNotBlank(c.get("TEXT")) ? c.get("TEXT").trim() : Db2ConUtil.quote(c.get("COLNAME"));
            if ("I".equals(order)) {
                includes.add(col);
            } else {
                keys.add(col + ("D".equals(order) ? " DESC" : "R".equals(order) ? " RANDOM" : " ASC"));
            }
        }
        // Neither the index name nor the table name is schema-qualified.
        StringBuilder sb = new StringBuilder("CREATE ").append(unique ? "UNIQUE " : "").append("INDEX ").append(Db2ConUtil.quote(name))
                .append(" ON ").append(Db2ConUtil.quote(tableName));
        // The XVIL index type takes this branch and returns early, skipping the INCLUDE, CLUSTER,
        // reverse-scan and storage options.
        if ("XVIL".equals(StringUtils.trim(idx.get("INDEXTYPE")))) {
            // XML值索引:列不带排序,键由XML模式生成
            Map<String, String> p = Db2ConUtil.query(conn, "SELECT * FROM SYSCAT.INDEXXMLPATTERNS WHERE INDSCHEMA = ? AND INDNAME = ?",
                    idx.get("INDSCHEMA"), name).get(0);
            // Only the first pattern row is used, and its DATATYPE becomes the SQL type after AS
            // SQL.
            String type = p.get("DATATYPE").trim();
            // HASHED takes priority over length. For example, VARCHAR with LENGTH 50 gives
            // VARCHAR(50), while a zero or blank length leaves plain VARCHAR.
            if ("Y".equals(p.get("HASHED"))) {
                type += " HASHED";
            } else if ("VARCHAR".equals(type) && StringUtils.isNotBlank(p.get("LENGTH")) && !"0".equals(p.get("LENGTH").trim())) {
                type += "(" + p.get("LENGTH").trim() + ")";
            }
            // The first key loses the ASC, DESC or RANDOM suffix added above. Single quotes in the
            // pattern are doubled so it stays one SQL literal.
            sb.append(" (").append(keys.get(0).replaceAll(" (ASC|DESC|RANDOM)$", "")).append(") GENERATE KEY USING XMLPATTERN ")
                    .append("'").append(p.get("PATTERN").replace("'", "''")).append("' AS SQL ").append(type);
            return sb.toString();
        }
        // For example, key A ascending, key B descending and include column C give ("A" ASC, "B"
        // DESC) INCLUDE ("C").
        sb.append(" (").append(String.join(", ", keys)).append(")");
        if (!includes.isEmpty()) {
            sb.append(" INCLUDE (").append(String.join(", ", includes)).append(")");
        }
        if ("CLUS".equals(StringUtils.trim(idx.get("INDEXTYPE")))) {
            sb.append(" CLUSTER");
        }
        // Only an explicit N or Y adds a clause. Any other value leaves the database default.
        if ("N".equals(idx.get("REVERSE_SCANS"))) {
            sb.append(" DISALLOW REVERSE SCANS");
        } else if ("Y".equals(idx.get("REVERSE_SCANS"))) {
            sb.append(" ALLOW REVERSE SCANS");
        }
        if (constainStoreInfo) {
            // A negative PCTFREE is skipped: -1 adds nothing, while 10 adds PCTFREE 10.
            if (StringUtils.isNotBlank(idx.get("PCTFREE")) && !idx.get("PCTFREE").trim().startsWith("-")) {
                sb.append(" PCTFREE ").append(idx.get("PCTFREE").trim());
            }
            if ("Y".equals(idx.get("COMPRESSION"))) {
                sb.append(" COMPRESS YES");
            }
        }
        return sb.toString();
    }
}
