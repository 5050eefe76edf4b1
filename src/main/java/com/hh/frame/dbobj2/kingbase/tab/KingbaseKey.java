/*
 * Builds ALTER TABLE ... ADD CONSTRAINT statements for named constraints of one contype on a
 * Kingbase table. getAlterSqls reads each requested constraint's sys_get_constraintdef text, plus
 * the schema and name of any table it references. The referenced table in the definition is then
 * rewritten: unqualified within the same schema, schema-qualified otherwise. Results follow the
 * order of the supplied names.
 */
package com.hh.frame.dbobj2.kingbase.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil.literal;
import static com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil.quote;

/**
 * Kingbase表约束的公共实现:ALTER TABLE "t" ADD CONSTRAINT "n" + sys_get_constraintdef
 */
abstract class KingbaseKey extends AbsKey {
    /** sys_constraint.contype */
    private final String conType;

    KingbaseKey(Connection conn, String schema, String tableName, List<String> names, String conType) {
        super(conn, schema, tableName, names);
        this.conType = conType;
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        if (names.isEmpty()) {
            return sqls;
        }
        // The left joins keep constraints whose confrelid matches no sys_class row; those rows
        // carry a null ref_table.
        String sql = "select ct.conname, sys_get_constraintdef(ct.oid) as def, rn.nspname as ref_schema, rc.relname as ref_table "
                + "from sys_constraint ct join sys_class c on c.oid = ct.conrelid "
                + "join sys_namespace n on n.oid = c.relnamespace "
                + "left join sys_class rc on rc.oid = ct.confrelid left join sys_namespace rn on rn.oid = rc.relnamespace "
                + "where n.nspname = " + literal(schema) + " and c.relname = " + literal(tableName)
                + " and ct.contype = " + literal(conType) + " and ct.conname in (" + KingbaseObjSqlUtil.literalList(names) + ")";
        Map<String, String> defs = new HashMap<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, sql)) {
            String def = row.get("def");
            // Only rows with a referenced table go through replaceRefTable; other constraints keep
            // the generated definition unchanged.
            if (row.get("ref_table") != null) {
                // 被引用表与本表同模式时不带模式,否则带上模式
                String ref = schema.equals(row.get("ref_schema")) ? quote(row.get("ref_table"))
                        : quote(row.get("ref_schema")) + "." + quote(row.get("ref_table"));
                // Example: schema s1 with a reference to s2.t2 substitutes quote(s2).quote(t2),
                // while a reference to s1.t2 substitutes quote(t2) alone.
                def = KingbaseObjSqlUtil.replaceRefTable(def, ref);
            }
            defs.put(row.get("conname"), def);
        }
        // Order follows names with exact, untrimmed matching; a missing name throws SQLException
        // and discards earlier statements.
        for (String name : names) {
            if (!defs.containsKey(name)) {
                throw new SQLException("约束不存在:" + tableName + "." + name);
            }
            sqls.add("ALTER TABLE " + quote(tableName) + " ADD CONSTRAINT " + quote(name) + " " + defs.get(name));
        }
        return sqls;
    }
}
