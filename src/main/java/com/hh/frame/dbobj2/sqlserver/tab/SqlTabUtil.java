/*
 * Shared helpers for the SQL Server table classes. They provide a parameterised query wrapper that
 * returns rows as maps from lower-case column label to string, bracket quoting, and builders that
 * turn catalog rows into DDL fragments. getColumnDefs reads sys.columns joined with type,
 * identity, computed-column and default metadata, and renders one definition per column, using
 * getTypeSql for system types. getIndexCols and getIndexKeyCols list index columns, which
 * getKeyBody and getKeyAlterSqls use to write primary key and unique constraints as ALTER TABLE
 * statements. OBJ_ID_SQL is spliced into larger queries, and its two placeholders are bound by
 * position together with the outer ones.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.dbobj2.util.DictQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * SQL Server表对象的公共工具:参数化查询、[x]标识符、列类型和列定义的拼写
 */
public class SqlTabUtil {
    /** 按模式名和对象名取object_id的子查询,两个参数:模式名,对象名 */
    public static final String OBJ_ID_SQL = "(SELECT o.object_id FROM sys.objects o WHERE o.schema_id = SCHEMA_ID(?) AND o.name = ?)";

    /**
     * 模式名为空时与调用方一致,使用dbo
     */
    public static String getSchema(String schema) {
        // Blank means null, empty, or whitespace only.
        return StringUtils.isBlank(schema) ? "dbo" : schema;
    }

    /**
     * 加方括号的标识符
     */
    public static String quote(String name) {
        // Closing brackets are doubled so that a name containing ] stays a single identifier; a]b
        // becomes [a]]b].
        return "[" + name.replace("]", "]]") + "]";
    }

    /**
     * 参数化查询,每行一个Map,键为小写的列标签,值为字符串
     */
    public static List<Map<String, String>> query(Connection conn, String sql, Object... params) throws SQLException {
        // Passing false selects lower-case keys, which is why callers read columns such as
        // "object_id" in lower case.
        return DictQueryUtil.query(false, conn, sql, params);
    }

    /**
     * 系统类型加长度/精度,如nvarchar(20)、decimal(10,2)、varbinary(max)
     *
     * @param maxLength sys.columns/sys.types的max_length(字节数,-1为max)
     */
    public static String getTypeSql(String typeName, int maxLength, int precision, int scale) {
        // The result is always written in lower case, whatever case the catalog returned.
        String type = typeName.toLowerCase();
        switch (type) {
            case "char":
            case "varchar":
            case "binary":
            case "varbinary":
                // For these single-byte types, max_length is the declared length, and -1 is
                // written as max; 50 gives varchar(50).
                return type + "(" + (maxLength == -1 ? "max" : String.valueOf(maxLength)) + ")";
            case "nchar":
            case "nvarchar":
                // nchar and nvarchar use two bytes per character, so the byte count is halved: a
                // max_length of 40 gives nvarchar(20).
                return type + "(" + (maxLength == -1 ? "max" : String.valueOf(maxLength / 2)) + ")";
            case "decimal":
            case "numeric":
                return type + "(" + precision + "," + scale + ")";
            case "datetime2":
            case "time":
            case "datetimeoffset":
                // For these temporal types the fractional-second digits are held in scale, so
                // scale 7 gives datetime2(7).
                return type + "(" + scale + ")";
            case "float":
                // float takes its precision value, so 53 gives float(53).
                return type + "(" + precision + ")";
            default:
                // Every other system type, such as int or datetime, is written without a size.
                return type;
        }
    }

    /**
     * 对象(表或表类型的内部表)的列定义,按column_id排序,含类型、排序规则、默认值、标识列、计算列及空值性
     *
     * @param schema   导出的模式,该模式下的自定义类型不加模式名
     * @param objIdSql 取object_id的子查询
     */
    public static List<String> getColumnDefs(Connection conn, String schema, String objIdSql, Object... params) throws SQLException {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT c.name, TYPE_NAME(c.user_type_id) AS type_name, SCHEMA_NAME(t.schema_id) AS type_schema, ");
        sql.append("CAST(t.is_user_defined AS int) AS is_user_defined, c.max_length, c.precision, c.scale, c.collation_name, ");
        sql.append("CAST(c.is_nullable AS int) AS is_nullable, CAST(c.is_identity AS int) AS is_identity, ");
        sql.append("CAST(c.is_rowguidcol AS int) AS is_rowguidcol, CAST(c.is_sparse AS int) AS is_sparse, ");
        sql.append("CAST(ic.seed_value AS varchar(40)) AS seed_value, CAST(ic.increment_value AS varchar(40)) AS increment_value, ");
        sql.append("cc.definition AS computed_definition, CAST(cc.is_persisted AS int) AS is_persisted, ");
        sql.append("dc.name AS default_name, dc.definition AS default_definition, CAST(dc.is_system_named AS int) AS default_system_named ");
        sql.append("FROM sys.columns c ");
        sql.append("JOIN sys.types t ON t.user_type_id = c.user_type_id ");
        sql.append("LEFT JOIN sys.identity_columns ic ON ic.object_id = c.object_id AND ic.column_id = c.column_id ");
        sql.append("LEFT JOIN sys.computed_columns cc ON cc.object_id = c.object_id AND cc.column_id = c.column_id ");
        sql.append("LEFT JOIN sys.default_constraints dc ON dc.parent_object_id = c.object_id AND dc.parent_column_id = c.column_id ");
        // objIdSql is placed directly into the SQL text, and params supply its placeholders in
        // order.
        sql.append("WHERE c.object_id = ").append(objIdSql).append(" ORDER BY c.column_id");
        List<String> defs = new ArrayList<>();
        for (Map<String, String> c : query(conn, sql.toString(), params)) {
            StringBuilder def = new StringBuilder(quote(c.get("name")));
            boolean notNull = "0".equals(c.get("is_nullable"));
            // A computed column gets no type, collation, default or NULL keyword. NOT NULL is
            // written only when the column is persisted, so a non-persisted computed column
            // carries no nullability clause.
            if (c.get("computed_definition") != null) {
                // 计算列:AS 表达式 [PERSISTED [NOT NULL]]
                def.append(" AS ").append(c.get("computed_definition"));
                if ("1".equals(c.get("is_persisted"))) {
                    def.append(" PERSISTED");
                    if (notNull) {
                        def.append(" NOT NULL");
                    }
                }
                defs.add(def.toString());
                continue;
            }
            // For an alias type, the type's schema is left off when it matches the exported
            // schema, ignoring case. A type Phone in schema dbo is written [Phone] when dbo is
            // exported, and [dbo].[Phone] from any other schema.
            if ("1".equals(c.get("is_user_defined"))) {
                // 别名类型,长度等在类型中定义
                String typeSchema = c.get("type_schema");
                def.append(" ").append(typeSchema.equalsIgnoreCase(schema) ? "" : quote(typeSchema) + ".").append(quote(c.get("type_name")));
            } else {
                // System types are rebuilt from the numeric size columns, which are parsed as
                // ints.
                def.append(" ").append(getTypeSql(c.get("type_name"), Integer.parseInt(c.get("max_length")),
                        Integer.parseInt(c.get("precision")), Integer.parseInt(c.get("scale"))));
            }
            // collation_name is null for non-character columns, so only character columns get
            // COLLATE.
            if (c.get("collation_name") != null) {
                def.append(" COLLATE ").append(c.get("collation_name"));
            }
            if ("1".equals(c.get("is_sparse"))) {
                def.append(" SPARSE");
            }
            if (c.get("default_definition") != null) {
                // A system-named default is written without CONSTRAINT, leaving the server to name
                // it again. A user-named default keeps its name.
                if (!"1".equals(c.get("default_system_named"))) {
                    def.append(" CONSTRAINT ").append(quote(c.get("default_name")));
                }
                def.append(" DEFAULT ").append(c.get("default_definition"));
            }
            if ("1".equals(c.get("is_identity"))) {
                // 数据导入时使用identity_insert,保留标识列
                def.append(" IDENTITY(").append(c.get("seed_value")).append(",").append(c.get("increment_value")).append(")");
            }
            if ("1".equals(c.get("is_rowguidcol"))) {
                def.append(" ROWGUIDCOL");
            }
            // Nullability is always written explicitly for non-computed columns, so the result
            // does not depend on the server's default for new columns.
            def.append(notNull ? " NOT NULL" : " NULL");
            defs.add(def.toString());
        }
        return defs;
    }

    /**
     * 索引的键列,如[a] ASC,[b] DESC
     */
    static String getIndexKeyCols(Connection conn, String objectId, String indexId) throws SQLException {
        // Columns are joined with a bare comma, giving for example [a] ASC,[b] DESC.
        return String.join(",", getIndexCols(conn, objectId, indexId, false));
    }

    /**
     * 索引的列:included为false时取键列(带ASC/DESC),为true时取包含列
     */
    static List<String> getIndexCols(Connection conn, String objectId, String indexId, boolean included) throws SQLException {
        String sql = "SELECT c.name, CAST(ic.is_descending_key AS int) AS is_desc FROM sys.index_columns ic "
                + "JOIN sys.columns c ON c.object_id = ic.object_id AND c.column_id = ic.column_id "
                + "WHERE ic.object_id = ? AND ic.index_id = ? AND ic.is_included_column = ? ORDER BY ic.key_ordinal, ic.index_column_id";
        List<String> cols = new ArrayList<>();
        // The flag is bound as 1 or 0 against the is_included_column bit, so one query serves both
        // key and included columns.
        for (Map<String, String> c : query(conn, sql, Integer.valueOf(objectId), Integer.valueOf(indexId), included ? 1 : 0)) {
            // Key columns get ASC or DESC from is_desc; included columns get no direction.
            cols.add(quote(c.get("name")) + (included ? "" : "1".equals(c.get("is_desc")) ? " DESC" : " ASC"));
        }
        return cols;
    }

    /**
     * 主键/唯一约束的定义体,如PRIMARY KEY CLUSTERED ([a] ASC)
     *
     * @param row 含is_primary_key、type_desc、object_id、index_id的行
     */
    public static String getKeyBody(Connection conn, Map<String, String> row) throws SQLException {
        // type_desc supplies CLUSTERED or NONCLUSTERED directly. A row with is_primary_key "1"
        // yields, for example, PRIMARY KEY CLUSTERED ([id] ASC); any other row is written as
        // UNIQUE.
        return ("1".equals(row.get("is_primary_key")) ? "PRIMARY KEY " : "UNIQUE ") + row.get("type_desc") + " ("
                + getIndexKeyCols(conn, row.get("object_id"), row.get("index_id")) + ")";
    }

    /**
     * 主键/唯一约束的ALTER语句,每个名称一条
     *
     * @param type PK或UQ
     */
    static List<String> getKeyAlterSqls(Connection conn, String schema, String tableName, List<String> names, String type) throws SQLException {
        // The constraint is joined to its backing index through unique_index_id, which supplies
        // clustering and key columns. Placeholders are schema and table for OBJ_ID_SQL, then the
        // constraint type, then the name.
        String sql = "SELECT CAST(i.is_primary_key AS int) AS is_primary_key, i.type_desc, i.object_id, i.index_id "
                + "FROM sys.key_constraints kc JOIN sys.indexes i ON i.object_id = kc.parent_object_id AND i.index_id = kc.unique_index_id "
                + "WHERE kc.parent_object_id = " + OBJ_ID_SQL + " AND kc.type = ? AND kc.name = ?";
        List<String> sqls = new ArrayList<>();
        for (String name : names) {
            List<Map<String, String>> rows = query(conn, sql, schema, tableName, type, name);
            // A missing name aborts the whole call, and earlier statements are discarded.
            if (rows.isEmpty()) {
                throw new SQLException("表" + tableName + "上不存在约束" + name);
            }
            // The result reads, for example, ALTER TABLE [t] ADD CONSTRAINT [pk_t] PRIMARY KEY
            // CLUSTERED ([id] ASC), with no schema prefix.
            sqls.add("ALTER TABLE " + quote(tableName) + " ADD CONSTRAINT " + quote(name) + " " + getKeyBody(conn, rows.get(0)));
        }
        return sqls;
    }
}
