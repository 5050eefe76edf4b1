/*
 * Builds CREATE statements for named SQL Server indexes on one table by reading the system catalog
 * views. getCreateSqls looks up each name in sys.indexes through SqlTabUtil.query, with the
 * schema-and-table subquery pinning the object id, and hands the first matching row to
 * getCreateSql. getCreateSql chooses the statement shape from the index type code. XML, spatial
 * and columnstore indexes need extra catalog lookups for their columns or settings. Row-store
 * indexes get key columns with sort direction and an INCLUDE list from SqlTabUtil. The generated
 * statements name the table without a schema.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SQL Server索引(不含主键和唯一约束的索引)的创建语句
 */
public class SqlIndex {
    /**
     * The connection is shared by every catalog query made here; the class neither opens nor
     * closes it.
     */
    private final Connection conn;
    private final String schema;
    private final String tableName;
    private final List<String> indexNames;

    public SqlIndex(Connection conn, String schema, String tableName, List<String> indexNames) {
        this.conn = conn;
        // A blank schema falls back to dbo, so the OBJ_ID_SQL lookup always receives a schema
        // name.
        this.schema = SqlTabUtil.getSchema(schema);
        this.tableName = tableName;
        this.indexNames = indexNames;
    }

    /**
     * 每个索引名一条CREATE INDEX语句,不带分号,顺序与构造时的名称相同
     */
    public List<String> getCreateSqls() throws SQLException {
        // Bit columns are cast to int so they come back as the strings "0" or "1", which the later
        // checks compare against. Placeholders are bound in this order: schema and table name for
        // OBJ_ID_SQL, then the index name.
        String sql = "SELECT i.object_id, i.index_id, i.type, CAST(i.is_unique AS int) AS is_unique, "
                + "CAST(i.ignore_dup_key AS int) AS ignore_dup_key, i.filter_definition "
                + "FROM sys.indexes i WHERE i.object_id = " + SqlTabUtil.OBJ_ID_SQL + " AND i.name = ?";
        List<String> sqls = new ArrayList<>();
        for (String name : indexNames) {
            List<Map<String, String>> rows = SqlTabUtil.query(conn, sql, schema, tableName, name);
            // An unknown name stops the whole call with an SQLException, and the statements
            // already built for earlier names are not returned.
            if (rows.isEmpty()) {
                throw new SQLException("表" + tableName + "上不存在索引" + name);
            }
            sqls.add(getCreateSql(name, rows.get(0)));
        }
        return sqls;
    }

    /**
     * Type codes arrive as strings: 3 is XML, 4 spatial, 5 clustered columnstore and 6
     * nonclustered columnstore. Any other code, such as 1 (clustered) or 2 (nonclustered), takes
     * the default branch.
     */
    private String getCreateSql(String name, Map<String, String> idx) throws SQLException {
        String objectId = idx.get("object_id");
        String indexId = idx.get("index_id");
        // Shared by every branch; for index ix_a on table t it is " INDEX [ix_a] ON [t]".
        String on = " INDEX " + SqlTabUtil.quote(name) + " ON " + SqlTabUtil.quote(tableName);
        StringBuilder sb = new StringBuilder("CREATE");
        switch (idx.get("type")) {
            case "3":
                // XML索引:主XML索引或基于主XML索引的辅助索引
                List<Map<String, String>> xml = SqlTabUtil.query(conn, "SELECT x.xml_index_type, x.secondary_type_desc, p.name AS primary_name "
                        + "FROM sys.xml_indexes x LEFT JOIN sys.indexes p ON p.object_id = x.object_id AND p.index_id = x.using_xml_index_id "
                        + "WHERE x.object_id = ? AND x.index_id = ?", Integer.valueOf(objectId), Integer.valueOf(indexId));
                // xml_index_type 0 marks a primary XML index. For a secondary index, the LEFT JOIN
                // on using_xml_index_id supplies the name of the primary XML index it depends on,
                // and secondary_type_desc supplies a kind such as PATH.
                boolean primary = "0".equals(xml.get(0).get("xml_index_type"));
                sb.append(primary ? " PRIMARY XML" : " XML").append(on).append(" (").append(getColNames(objectId, indexId)).append(")");
                if (!primary) {
                    sb.append(" USING XML INDEX ").append(SqlTabUtil.quote(xml.get(0).get("primary_name")))
                            .append(" FOR ").append(xml.get(0).get("secondary_type_desc"));
                }
                // The XML branch returns here, so the WHERE filter and IGNORE_DUP_KEY suffixes
                // below are never added to it.
                return sb.toString();
            case "4":
                // 空间索引:几何类型需要边界框
                Map<String, String> sp = SqlTabUtil.query(conn, "SELECT tessellation_scheme, bounding_box_xmin, bounding_box_ymin, "
                        + "bounding_box_xmax, bounding_box_ymax FROM sys.spatial_index_tessellations WHERE object_id = ? AND index_id = ?",
                        Integer.valueOf(objectId), Integer.valueOf(indexId)).get(0);
                sb.append(" SPATIAL").append(on).append(" (").append(getColNames(objectId, indexId)).append(") USING ")
                        .append(sp.get("tessellation_scheme"));
                // Only GEOMETRY tessellation schemes get a BOUNDING_BOX clause; for a geography
                // scheme the statement ends after USING. The four bounds are copied as the text
                // the query returned.
                if (sp.get("tessellation_scheme").startsWith("GEOMETRY")) {
                    sb.append(" WITH (BOUNDING_BOX = (").append(sp.get("bounding_box_xmin")).append(", ").append(sp.get("bounding_box_ymin"))
                            .append(", ").append(sp.get("bounding_box_xmax")).append(", ").append(sp.get("bounding_box_ymax")).append("))");
                }
                return sb.toString();
            case "5":
                // No column list is written for a clustered columnstore index, and it returns
                // before the filter and option suffixes.
                return sb.append(" CLUSTERED COLUMNSTORE").append(on).toString();
            case "6":
                // This branch uses break instead of return, so a nonclustered columnstore index
                // can still receive the WHERE filter and IGNORE_DUP_KEY below.
                sb.append(" NONCLUSTERED COLUMNSTORE").append(on).append(" (").append(getColNames(objectId, indexId)).append(")");
                break;
            default:
                if ("1".equals(idx.get("is_unique"))) {
                    sb.append(" UNIQUE");
                }
                // Only code "1" is written as CLUSTERED; any other code reaching here, for example
                // "2", becomes NONCLUSTERED.
                sb.append("1".equals(idx.get("type")) ? " CLUSTERED" : " NONCLUSTERED").append(on);
                sb.append(" (").append(SqlTabUtil.getIndexKeyCols(conn, objectId, indexId)).append(")");
                // Included columns carry no sort direction. When the list is empty, the INCLUDE
                // clause is omitted entirely.
                List<String> includes = SqlTabUtil.getIndexCols(conn, objectId, indexId, true);
                if (!includes.isEmpty()) {
                    sb.append(" INCLUDE (").append(String.join(",", includes)).append(")");
                }
                break;
        }
        // filter_definition is null for an unfiltered index; otherwise the stored text, such as
        // ([a]>(0)), is appended unchanged.
        if (idx.get("filter_definition") != null) {
            sb.append(" WHERE ").append(idx.get("filter_definition"));
        }
        // A unique filtered index with this option ends up as CREATE UNIQUE NONCLUSTERED INDEX
        // [ix] ON [t] ([a] ASC) INCLUDE ([b]) WHERE ([a]>(0)) WITH (IGNORE_DUP_KEY = ON).
        if ("1".equals(idx.get("ignore_dup_key"))) {
            sb.append(" WITH (IGNORE_DUP_KEY = ON)");
        }
        return sb.toString();
    }

    /**
     * 索引的全部列名(键列和包含列),不带排序
     */
    private String getColNames(String objectId, String indexId) throws SQLException {
        // Unlike SqlTabUtil.getIndexCols, this query does not split key and included columns and
        // writes no ASC or DESC. It returns every index column in key_ordinal, then
        // index_column_id order.
        List<String> cols = new ArrayList<>();
        for (Map<String, String> c : SqlTabUtil.query(conn, "SELECT c.name FROM sys.index_columns ic JOIN sys.columns c "
                + "ON c.object_id = ic.object_id AND c.column_id = ic.column_id WHERE ic.object_id = ? AND ic.index_id = ? "
                + "ORDER BY ic.key_ordinal, ic.index_column_id", Integer.valueOf(objectId), Integer.valueOf(indexId))) {
            cols.add(SqlTabUtil.quote(c.get("name")));
        }
        return String.join(",", cols);
    }
}
