/*
 * Builds CREATE INDEX statements for the named indexes of one Oracle table. getCreateSqls calls
 * getCreateSql once per name. Each call reads the index row from all_indexes, its expressions from
 * all_ind_expressions and its columns from all_ind_columns, and for partitioned indexes it also
 * queries all_part_indexes. setConstainStoreInfo must be called before getCreateSqls to affect the
 * TABLESPACE clause.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.dbobj2.ora.OraDictUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.ora.OraDictUtil.quote;

/**
 * oracle表的索引,每个索引一条CREATE [UNIQUE|BITMAP] INDEX语句(不带分号)
 * <p>
 * 支持普通、降序、函数、反向键、位图、域索引和本地分区索引;全局分区索引按非分区索引创建。
 * 表空间只在setConstainStoreInfo(true)时输出。
 */
public class OraIndex {
    private final Connection conn;
    private final String schema;
    private final String tableName;
    private final List<String> names;
    private boolean constainStoreInfo = false;// 是否包含存储属性

    public OraIndex(Connection conn, String schema, String tableName, List<String> names) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
        // A null list is replaced by an empty one, so getCreateSqls then returns an empty list.
        this.names = names == null ? new ArrayList<>() : names;
    }

    public void setConstainStoreInfo(boolean constainStoreInfo) {
        this.constainStoreInfo = constainStoreInfo;
    }

    /**
     * 按构造时的索引名顺序,每个索引一条建索引语句
     */
    public List<String> getCreateSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String name : names) {
            sqls.add(getCreateSql(name));
        }
        return sqls;
    }

    private String getCreateSql(String indexName) throws SQLException {
        // Filtering on table_name as well means an index with that name on another table matches
        // no row here.
        Map<String, String> idx = OraDictUtil.queryRow(conn, "索引" + schema + "." + indexName + "不存在",
                "select index_type,uniqueness,table_owner,table_name,tablespace_name,partitioned,ityp_owner,ityp_name,parameters"
                        + " from all_indexes where owner=? and index_name=? and table_name=?", schema, indexName, tableName);
        String indexType = idx.get("index_type");
        // 函数索引和降序索引的表达式在all_ind_expressions中,按列位置对应
        Map<String, String> exprMap = new HashMap<>();
        for (Map<String, String> row : OraDictUtil.query(conn, "select column_position,column_expression from all_ind_expressions"
                + " where index_owner=? and index_name=?", schema, indexName)) {
            // The map is keyed by the column_position text so it can be matched against the same
            // column of all_ind_columns below, and the expression is trimmed.
            exprMap.put(row.get("column_position"), row.get("column_expression").trim());
        }
        List<String> cols = new ArrayList<>();
        for (Map<String, String> row : OraDictUtil.query(conn, "select column_position,column_name,descend from all_ind_columns"
                + " where index_owner=? and index_name=? order by column_position", schema, indexName)) {
            String expr = exprMap.get(row.get("column_position"));
            // An expression at a position replaces the column name; for example, position 2 with
            // expression UPPER("B") contributes UPPER("B") rather than the quoted column_name
            // stored for that position.
            String col = expr != null ? expr : quote(row.get("column_name"));
            cols.add("DESC".equals(row.get("descend")) ? col + " DESC" : col);
        }

        StringBuilder sb = new StringBuilder("CREATE ");
        if ("UNIQUE".equals(idx.get("uniqueness"))) {
            sb.append("UNIQUE ");
        }
        // The test uses contains rather than equals, so any index_type that includes BITMAP gets
        // the keyword.
        if (indexType.contains("BITMAP")) {
            sb.append("BITMAP ");
        }
        sb.append("INDEX ").append(quote(indexName)).append(" ON ")
                .append(OraDictUtil.qualify(idx.get("table_owner"), idx.get("table_name"), schema))
                .append(" (").append(String.join(",", cols)).append(")");
        // Domain indexes return here, so REVERSE, LOCAL and TABLESPACE are never added to them,
        // and their parameters are written as a string literal.
        if ("DOMAIN".equals(indexType)) {
            sb.append(" INDEXTYPE IS ").append(quote(idx.get("ityp_owner"))).append(".").append(quote(idx.get("ityp_name")));
            if (idx.get("parameters") != null) {
                sb.append(" PARAMETERS(").append(OraDictUtil.literal(idx.get("parameters"))).append(")");
            }
            return sb.toString();
        }
        // Reverse-key index types end in /REV, for example NORMAL/REV, which gives the REVERSE
        // keyword.
        if (indexType.endsWith("/REV")) {
            sb.append(" REVERSE");
        }
        if ("YES".equals(idx.get("partitioned"))) {
            List<String> locality = OraDictUtil.queryCol(conn, "select locality from all_part_indexes where owner=? and index_name=?",
                    schema, indexName);
            // Only LOCAL locality adds a clause; any other value, or no all_part_indexes row,
            // leaves the index unpartitioned in the output.
            if (!locality.isEmpty() && "LOCAL".equals(locality.get(0))) {
                sb.append(" LOCAL");
            }
        }
        if (constainStoreInfo && idx.get("tablespace_name") != null) {
            sb.append(" TABLESPACE ").append(quote(idx.get("tablespace_name")));
        }
        return sb.toString();
    }
}
