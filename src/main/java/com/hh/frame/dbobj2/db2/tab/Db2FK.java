/*
 * Generates ALTER TABLE ... FOREIGN KEY statements for named DB2 foreign keys. For each name it
 * reads the referenced table, the referenced key and the rules from SYSCAT.REFERENCES. It then
 * asks Db2ConUtil for the local key columns, the columns of the referenced key and the enforcement
 * suffix.
 */
package com.hh.frame.dbobj2.db2.tab;

import com.hh.frame.dbobj2.base.AbsKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * DB2外键:ALTER TABLE "T" ADD CONSTRAINT "F" FOREIGN KEY (...) REFERENCES ["S".]"RT" (...) ON DELETE ... ON UPDATE ...,
 * 被引用表在本模式时不加模式名
 */
public class Db2FK extends AbsKey {

    public Db2FK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String name : names) {
            List<Map<String, String>> rows = Db2ConUtil.query(conn, "SELECT REFKEYNAME, REFTABSCHEMA, REFTABNAME, DELETERULE, UPDATERULE "
                    + "FROM SYSCAT.REFERENCES WHERE TABSCHEMA = ? AND TABNAME = ? AND CONSTNAME = ?", schema, tableName, name);
            // An unknown name makes the whole call fail.
            if (rows.isEmpty()) {
                throw new SQLException("表" + tableName + "上不存在外键" + name);
            }
            Map<String, String> fk = rows.get(0);
            // The trimmed schema is compared with the export schema and is also used to look up
            // the parent key columns.
            String refSchema = fk.get("REFTABSCHEMA").trim();
            // The referenced columns come from the parent's own key (REFKEYNAME) in its own
            // schema. A parent in another schema is qualified, for example REFERENCES "HR"."DEPT"
            // ("ID").
            sqls.add("ALTER TABLE " + Db2ConUtil.quote(tableName) + " ADD CONSTRAINT " + Db2ConUtil.quote(name)
                    + " FOREIGN KEY (" + Db2ConUtil.getKeyCols(conn, schema, tableName, name) + ") REFERENCES "
                    + Db2ConUtil.quote(refSchema, fk.get("REFTABNAME"), schema)
                    + " (" + Db2ConUtil.getKeyCols(conn, refSchema, fk.get("REFTABNAME").trim(), fk.get("REFKEYNAME").trim()) + ")"
                    + " ON DELETE " + getRule(fk.get("DELETERULE")) + " ON UPDATE " + getRule(fk.get("UPDATERULE"))
                    + Db2ConUtil.getEnforcedSql(conn, schema, tableName, name));
        }
        return sqls;
    }

    /**
     * 规则编码:A无动作,C级联,N置空,R限制
     */
    private static String getRule(String rule) {
        // Any code other than C, N or R becomes NO ACTION. For example, DELETERULE C and
        // UPDATERULE A give ON DELETE CASCADE ON UPDATE NO ACTION.
        switch (rule.trim()) {
            case "C":
                return "CASCADE";
            case "N":
                return "SET NULL";
            case "R":
                return "RESTRICT";
            default:
                return "NO ACTION";
        }
    }
}
