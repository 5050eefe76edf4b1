/*
 * Rebuilds the CREATE TABLE statement and the table comment of one Oscar table. getCreateSql reads
 * columns through JDBC DatabaseMetaData.getColumns, escaping the schema and table names so that _
 * and % are taken literally. It renders each column with typeText plus any default. getComment
 * reads sys_description by table id with objsubid 0, and the two methods do not depend on each
 * other.
 */
package com.hh.frame.dbobj2.oscar.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.oscar.OscarObjSqlUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import static com.hh.frame.dbobj2.oscar.OscarObjSqlUtil.literal;
import static com.hh.frame.dbobj2.oscar.OscarObjSqlUtil.quote;

/**
 * 神通(Oscar)表:建表语句(以分号结尾,不含约束、索引与非空,非空由约束导出补上)与表注释
 */
public class OscarTable {
    private final Connection conn;
    private final String schema;
    private final String tableName;

    public OscarTable(Connection conn, String schema, String tableName) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
    }

    /**
     * 建表语句,列的类型、长度与默认值取自驱动的列元数据(V_SYS_COLUMNS)
     */
    public String getCreateSql() throws SQLException {
        StringBuilder cols = new StringBuilder();
        DatabaseMetaData md = conn.getMetaData();
        // The driver's search escape string is used for the name patterns; when it is null or
        // empty, names are passed unchanged.
        String esc = md.getSearchStringEscape();
        try (ResultSet rs = md.getColumns(null, escape(schema, esc), escape(tableName, esc), null)) {
            while (rs.next()) {
                // Skips rows with a non-positive ordinal position and rows whose TABLE_NAME is not
                // exactly tableName, in case the pattern matched other tables.
                if (rs.getInt("ORDINAL_POSITION") <= 0 || !tableName.equals(rs.getString("TABLE_NAME"))) {
                    continue;
                }
                // Columns are separated by a comma and newline, the first one without separator,
                // each indented by four spaces.
                cols.append(cols.length() == 0 ? "" : ",\n").append("    ").append(quote(rs.getString("COLUMN_NAME"))).append(" ")
                        .append(typeText(rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS")));
                String def = rs.getString("COLUMN_DEF");
                // Blank defaults are dropped; others are trimmed and pass through stripSchema with
                // the export schema.
                if (def != null && !def.trim().isEmpty()) {
                    cols.append(" DEFAULT ").append(OscarObjSqlUtil.stripSchema(def.trim(), schema));
                }
            }
        }
        // No qualifying column means the table is missing or has no columns, which is reported as
        // an error instead of returning an empty CREATE TABLE.
        if (cols.length() == 0) {
            throw new SQLException("表不存在或没有列:" + schema + "." + tableName);
        }
        return "CREATE TABLE " + quote(tableName) + " (\n" + cols + "\n);";
    }

    /**
     * 表注释
     */
    public String getComment() throws SQLException {
        // objsubid 0 selects the comment on the table itself rather than on a column.
        List<String> list = SqlQueryUtil.selectOneColumn(conn, "select d.description from sys_description d where d.objoid = "
                + literal(OscarObjSqlUtil.getTableId(conn, schema, tableName)) + " and d.objsubid = 0");
        // No description gives null; with several rows only the first is used.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 元数据查询的名称模式中转义_与%
     */
    private static String escape(String name, String esc) {
        // The escape string itself is doubled first, so the escapes added later for _ and % are
        // not doubled again. With escape \ the name A_B%C becomes A\_B\%C.
        return esc == null || esc.isEmpty() ? name : name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
    }

    /**
     * 类型名加上长度或精度;未限定长度/精度的列驱动会报告上限值,此时不加
     */
    private static String typeText(String typeName, int dataType, int size, int digits) {
        // A type name that already carries a parenthesised modifier is returned unchanged.
        if (typeName.contains("(")) {
            return typeName;
        }
        switch (dataType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.BINARY:
            case Types.VARBINARY:
                // Character and binary types get their size only when it lies between 1 and
                // 10485759: VARCHAR with size 50 becomes VARCHAR(50), while a reported size of
                // 10485760 leaves the bare name.
                return size > 0 && size < 10485760 ? typeName + "(" + size + ")" : typeName;
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Numeric types get precision and scale when precision is between 1 and 999, with
                // a negative scale clamped to 0: NUMERIC with size 12 and digits 2 gives
                // NUMERIC(12,2).
                return size > 0 && size < 1000 ? typeName + "(" + size + "," + Math.max(digits, 0) + ")" : typeName;
            default:
                return typeName;
        }
    }
}
