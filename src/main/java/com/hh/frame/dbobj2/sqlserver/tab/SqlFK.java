/*
 * Scripts named foreign keys of a SQL Server table as ALTER TABLE ... ADD CONSTRAINT statements.
 * For each name, one query reads the key's object id, referenced table, referential actions and
 * flags, and a second query reads its column pairs in key order. The referenced table is
 * schema-qualified only when its schema differs from the export schema, ignoring case.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.dbobj2.base.AbsKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SQL Server外键:ALTER TABLE [t] ADD CONSTRAINT [n] FOREIGN KEY (...) REFERENCES [s].[rt] (...) ON DELETE/UPDATE ...,
 * 被引用表在本模式时不加模式名
 */
public class SqlFK extends AbsKey {

    public SqlFK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, SqlTabUtil.getSchema(schema), tableName, names);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        // The flags are cast to int so they can be compared with "1"; the actions come as
        // description text such as SET_NULL.
        String sql = "SELECT fk.object_id, SCHEMA_NAME(rt.schema_id) AS ref_schema, rt.name AS ref_table, "
                + "fk.delete_referential_action_desc AS del_action, fk.update_referential_action_desc AS upd_action, "
                + "CAST(fk.is_not_trusted AS int) AS is_not_trusted, CAST(fk.is_not_for_replication AS int) AS is_not_for_replication "
                + "FROM sys.foreign_keys fk JOIN sys.objects rt ON rt.object_id = fk.referenced_object_id "
                + "WHERE fk.parent_object_id = " + SqlTabUtil.OBJ_ID_SQL + " AND fk.name = ?";
        // Column pairs are ordered by constraint_column_id, so the local and referenced lists stay
        // aligned position by position.
        String colSql = "SELECT pc.name AS fk_col, rc.name AS ref_col FROM sys.foreign_key_columns fkc "
                + "JOIN sys.columns pc ON pc.object_id = fkc.parent_object_id AND pc.column_id = fkc.parent_column_id "
                + "JOIN sys.columns rc ON rc.object_id = fkc.referenced_object_id AND rc.column_id = fkc.referenced_column_id "
                + "WHERE fkc.constraint_object_id = ? ORDER BY fkc.constraint_column_id";
        List<String> sqls = new ArrayList<>();
        for (String name : names) {
            List<Map<String, String>> rows = SqlTabUtil.query(conn, sql, schema, tableName, name);
            // An unknown name aborts with SQLException naming the table and the key.
            if (rows.isEmpty()) {
                throw new SQLException("表" + tableName + "上不存在外键" + name);
            }
            Map<String, String> fk = rows.get(0);
            List<String> fkCols = new ArrayList<>();
            List<String> refCols = new ArrayList<>();
            // object_id is converted to Integer before it is bound to the constraint_object_id
            // parameter.
            for (Map<String, String> c : SqlTabUtil.query(conn, colSql, Integer.valueOf(fk.get("object_id")))) {
                fkCols.add(SqlTabUtil.quote(c.get("fk_col")));
                refCols.add(SqlTabUtil.quote(c.get("ref_col")));
            }
            String refSchema = fk.get("ref_schema");
            StringBuilder sb = new StringBuilder("ALTER TABLE ").append(SqlTabUtil.quote(tableName));
            // Keys that the source did not check against existing data are added WITH NOCHECK, so
            // the import does not validate existing rows either.
            if ("1".equals(fk.get("is_not_trusted"))) {
                sb.append(" WITH NOCHECK");
            }
            // A reference to dbo.p from export schema dbo gives REFERENCES with the quoted p and
            // its columns, while another schema adds its quoted name and a dot.
            sb.append(" ADD CONSTRAINT ").append(SqlTabUtil.quote(name)).append(" FOREIGN KEY (").append(String.join(",", fkCols))
                    .append(") REFERENCES ").append(refSchema.equalsIgnoreCase(schema) ? "" : SqlTabUtil.quote(refSchema) + ".")
                    .append(SqlTabUtil.quote(fk.get("ref_table"))).append(" (").append(String.join(",", refCols)).append(")");
            // NO_ACTION is omitted; other values have underscores turned into spaces, so SET_NULL
            // becomes SET NULL and CASCADE stays CASCADE.
            if (!"NO_ACTION".equals(fk.get("del_action"))) {
                sb.append(" ON DELETE ").append(fk.get("del_action").replace('_', ' '));
            }
            if (!"NO_ACTION".equals(fk.get("upd_action"))) {
                sb.append(" ON UPDATE ").append(fk.get("upd_action").replace('_', ' '));
            }
            // NOT FOR REPLICATION is appended after the referential actions.
            if ("1".equals(fk.get("is_not_for_replication"))) {
                sb.append(" NOT FOR REPLICATION");
            }
            sqls.add(sb.toString());
        }
        return sqls;
    }
}
