/*
 * Shared generator of ALTER TABLE ... ADD CONSTRAINT statements for an Oscar table. Subclasses fix
 * the sys_constraint.contype code (p, u, c or f). getAlterSqls reads all requested constraints of
 * that type in one catalog query, and getDef turns each row into the constraint body. Column
 * numbers in conkey and confkey are translated through column-name maps from OscarObjSqlUtil, and
 * foreign keys also load the referenced table's columns. Statements name the table without a
 * schema.
 */
package com.hh.frame.dbobj2.oscar.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsKey;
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
 * 神通(Oscar)表约束的公共实现:由sys_constraint拼出ALTER TABLE "t" ADD CONSTRAINT "n" ...
 */
abstract class OscarKey extends AbsKey {
    /** sys_constraint.contype */
    private final String conType;

    /**
     * Package-private, so only the subclasses in this package choose a type code.
     */
    OscarKey(Connection conn, String schema, String tableName, List<String> names, String conType) {
        super(conn, schema, tableName, names);
        this.conType = conType;
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        // An empty name list returns at once, before the table id lookup, so no catalog query
        // runs.
        if (names.isEmpty()) {
            return sqls;
        }
        String tableId = OscarObjSqlUtil.getTableId(conn, schema, tableName);
        Map<Integer, String> colNames = OscarObjSqlUtil.getColumnNames(conn, tableId);
        // The left joins add the referenced table and schema names that only foreign keys use,
        // while still keeping rows of other constraint types.
        String sql = "select ct.*, rc.relname as ref_table, rn.nspname as ref_schema from sys_constraint ct "
                + "left join sys_class rc on rc.oid = ct.confrelid left join sys_namespace rn on rn.oid = rc.relnamespace "
                + "where ct.conrelid = " + literal(tableId) + " and ct.contype = " + literal(conType)
                + " and ct.conname in (" + OscarObjSqlUtil.literalList(names) + ")";
        // Each body is built while reading, so a check constraint without text throws here before
        // any statement is assembled.
        Map<String, String> defs = new HashMap<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, sql)) {
            defs.put(row.get("conname"), getDef(row, colNames));
        }
        // Output follows the order of names; a name not returned by the query throws, and a
        // duplicate name yields a duplicate statement.
        for (String name : names) {
            if (!defs.containsKey(name)) {
                throw new SQLException("约束不存在:" + tableName + "." + name);
            }
            sqls.add("ALTER TABLE " + quote(tableName) + " ADD CONSTRAINT " + quote(name) + " " + defs.get(name));
        }
        return sqls;
    }

    /**
     * Chooses the body by conType: p, u and c are matched directly, and every other code falls to
     * the foreign-key branch.
     */
    private String getDef(Map<String, String> row, Map<Integer, String> colNames) throws SQLException {
        switch (conType) {
            case "p":
                return "PRIMARY KEY (" + OscarObjSqlUtil.toColumnList(row.get("conkey"), colNames) + ")";
            case "u":
                return "UNIQUE (" + OscarObjSqlUtil.toColumnList(row.get("conkey"), colNames) + ")";
            case "c":
                // Without consrc no CHECK body can be formed, so the export fails instead of
                // writing an empty expression.
                if (row.get("consrc") == null) {
                    throw new SQLException("检查约束没有定义文本(sys_constraint.consrc):" + row.get("conname"));
                }
                // The source text is trimmed and passed through stripSchema with the export
                // schema, as OscarTable does for column defaults.
                return "CHECK (" + OscarObjSqlUtil.stripSchema(row.get("consrc").trim(), schema) + ")";
            default:
                String refSchema = row.get("ref_schema");
                // The referenced table is prefixed with its quoted schema only when that schema
                // differs from the exported one; a reference within the same schema stays
                // unqualified.
                String refTable = (schema.equals(refSchema) ? "" : quote(refSchema) + ".") + quote(row.get("ref_table"));
                // confrelid identifies the referenced table, whose column names are loaded with
                // one more query per foreign key to translate confkey.
                Map<Integer, String> refCols = OscarObjSqlUtil.getColumnNames(conn, row.get("confrelid"));
                return "FOREIGN KEY (" + OscarObjSqlUtil.toColumnList(row.get("conkey"), colNames) + ") REFERENCES " + refTable
                        + " (" + OscarObjSqlUtil.toColumnList(row.get("confkey"), refCols) + ")"
                        + action(" ON DELETE ", row.get("confdeltype")) + action(" ON UPDATE ", row.get("confupdtype"));
        }
    }

    /**
     * 外键动作:c级联,n置空,d置默认值,r限制,a(无动作)不输出
     */
    private static String action(String prefix, String code) {
        // A null action code contributes nothing.
        if (code == null) {
            return "";
        }
        switch (code) {
            case "c":
                return prefix + "CASCADE";
            case "n":
                return prefix + "SET NULL";
            case "d":
                return prefix + "SET DEFAULT";
            case "r":
                return prefix + "RESTRICT";
            // Codes other than c, n, d and r, including a, give an empty string, so no-action
            // stays implicit.
            default:
                return "";
        }
    }
}
