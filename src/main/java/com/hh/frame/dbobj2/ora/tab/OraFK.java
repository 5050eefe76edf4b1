/*
 * Produces the FOREIGN KEY clause for Oracle foreign keys by looking up the referenced
 * constraint's table and columns, then appends the delete rule and the state clauses.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.dbobj2.ora.OraDictUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * oracle外键: ALTER TABLE "T" ADD CONSTRAINT "N" FOREIGN KEY ("A") REFERENCES ["OWNER".]"RT" ("B") [ON DELETE ...]
 * <p>
 * 被引用表属于导出模式时不带模式名,属于其它用户时带模式名。
 */
public class OraFK extends AbsOraKey {

    public OraFK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names);
    }

    @Override
    protected String getBody(Map<String, String> cons, List<String> columns) throws SQLException {
        String rOwner = cons.get("r_owner");
        String rCons = cons.get("r_constraint_name");
        // r_owner and r_constraint_name name the referenced key, and its row gives the parent
        // table, looked up under the referenced owner rather than the export schema.
        Map<String, String> ref = OraDictUtil.queryRow(conn, "外键" + cons.get("constraint_name") + "引用的约束" + rOwner + "." + rCons + "不存在",
                "select table_name from all_constraints where owner=? and constraint_name=?", rOwner, rCons);
        // Referenced columns are read with getColumns in position order, so the Nth local column
        // pairs with the Nth referenced column.
        StringBuilder sb = new StringBuilder("FOREIGN KEY (").append(OraDictUtil.quoteJoin(columns)).append(") REFERENCES ")
                .append(OraDictUtil.qualify(rOwner, ref.get("table_name"), schema))
                .append(" (").append(OraDictUtil.quoteJoin(getColumns(rOwner, rCons))).append(")");
        String deleteRule = cons.get("delete_rule");
        // Only these two rules are written; any other delete_rule value adds no ON DELETE clause.
        if ("CASCADE".equals(deleteRule) || "SET NULL".equals(deleteRule)) {
            sb.append(" ON DELETE ").append(deleteRule);
        }
        return sb.append(OraDictUtil.deferrable(cons)).append(OraDictUtil.enableState(cons)).toString();
    }
}
