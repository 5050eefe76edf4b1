/*
 * Turns named DM foreign keys into ALTER TABLE statements. For each constraint row from
 * DmPk.getConsList with type "R", it resolves the table of the referenced constraint. It then
 * lists the columns on both sides through DmPk.getColumns and appends any ON DELETE or ON UPDATE
 * action.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 达梦表的外键:ALTER TABLE "T" ADD CONSTRAINT "N" FOREIGN KEY(...) REFERENCES ["模式".]"RT"(...),不带分号;
 * 被引用表在其它模式时才加模式名
 */
public class DmFK extends AbsKey {

    public DmFK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (Map<String, String> cons : DmPk.getConsList(conn, schema, tableName, names, "R")) {
            String rOwner = cons.get("r_owner");
            String rCons = cons.get("r_constraint_name");
            // r_owner and r_constraint_name identify the referenced key constraint, so its table
            // is looked up. If no row is found, an SQLException names both constraints.
            List<String> rTabs = SqlQueryUtil.selectOneColumn(conn, "select table_name from all_constraints where owner="
                    + DmPk.literal(rOwner) + " and constraint_name=" + DmPk.literal(rCons));
            if (rTabs.isEmpty()) {
                throw new SQLException("外键" + cons.get("constraint_name") + "引用的约束" + rOwner + "." + rCons + "不存在");
            }
            StringBuilder sb = new StringBuilder(DmPk.getAddHead(tableName, cons));
            // Both column lists come in position order, so each local column pairs with the
            // referenced column at the same position.
            sb.append("FOREIGN KEY(").append(DmPk.getColumns(conn, cons.get("owner"), cons.get("constraint_name"))).append(")");
            sb.append(" REFERENCES ");
            // The owner is written only for a reference into another schema; same-schema
            // references stay unqualified.
            if (!rOwner.equals(schema)) {
                sb.append(DmPk.quote(rOwner)).append(".");
            }
            sb.append(DmPk.quote(rTabs.get(0))).append("(").append(DmPk.getColumns(conn, rOwner, rCons)).append(")");
            appendRule(sb, " ON DELETE ", cons.get("delete_rule"));
            appendRule(sb, " ON UPDATE ", cons.get("update_rule"));
            sqls.add(sb.toString());
        }
        return sqls;
    }

    private static void appendRule(StringBuilder sb, String clause, String rule) {
        // Only CASCADE, SET NULL and SET DEFAULT are written. Any other rule, or null, adds no
        // clause, so the database default applies.
        if ("CASCADE".equalsIgnoreCase(rule) || "SET NULL".equalsIgnoreCase(rule) || "SET DEFAULT".equalsIgnoreCase(rule)) {
            sb.append(clause).append(rule.toUpperCase());
        }
    }
}
