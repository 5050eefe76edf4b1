/*
 * Builds ALTER TABLE ... ADD CONSTRAINT statements for named constraints of one type on an
 * Informix table, with the constraint name placed after the definition. getAlterSqls resolves the
 * table id and column map, then loads all requested constraints of the subclass's type in one
 * catalog query. It asks getDef to render each row by type: column lists for primary and unique
 * keys, concatenated check text, or a foreign key resolved through sysreferences. Statements come
 * back in the order of the supplied names.
 */
package com.hh.frame.dbobj2.informix.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.informix.InformixObjSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Informix表约束的公共实现,按Informix语法约束名写在后面:
 * ALTER TABLE t ADD CONSTRAINT PRIMARY KEY (a) CONSTRAINT n
 */
abstract class InformixKey extends AbsKey {
    /** sysconstraints.constrtype */
    private final String conType;

    /**
     * conType selects both the catalog filter in getAlterSqls and the rendering branch in getDef.
     */
    InformixKey(Connection conn, String schema, String tableName, List<String> names, String conType) {
        super(conn, schema, tableName, names);
        this.conType = conType;
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        // An empty name list returns at once, before any catalog query.
        if (names.isEmpty()) {
            return sqls;
        }
        String tabId = InformixObjSqlUtil.getTabId(conn, schema, tableName);
        Map<Integer, String> colNames = InformixObjSqlUtil.getColumnNames(conn, tabId);
        // The left join keeps a constraint row even when no sysindexes row matches; the check
        // branch of getDef reads only constrid from that row.
        String sql = "select c.constrid, c.constrname, " + InformixObjSqlUtil.INDEX_PARTS + " from sysconstraints c "
                + "left join sysindexes i on i.tabid = c.tabid and i.idxname = c.idxname where c.tabid = " + tabId
                + " and c.constrtype = " + InformixObjSqlUtil.literal(conType)
                + " and c.constrname in (" + InformixObjSqlUtil.literalList(names) + ")";
        Map<String, String> defs = new HashMap<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, sql)) {
            // Keys are trimmed constraint names; the lookups below also trim, so trailing blanks
            // do not prevent a match.
            defs.put(row.get("constrname").trim(), getDef(row, colNames));
        }
        // Output follows the supplied name order. An unknown name throws SQLException and discards
        // the statements built so far. A repeated name yields a repeated statement.
        for (String name : names) {
            if (!defs.containsKey(name.trim())) {
                throw new SQLException("约束不存在:" + tableName + "." + name);
            }
            // Example: check constraint ck1 gives ALTER TABLE t ADD CONSTRAINT CHECK (...)
            // CONSTRAINT ck1, with the table name left unqualified.
            sqls.add("ALTER TABLE " + tableName + " ADD CONSTRAINT " + defs.get(name.trim()) + " CONSTRAINT " + name.trim());
        }
        return sqls;
    }

    /**
     * Renders the part between ADD CONSTRAINT and the trailing CONSTRAINT clause. P and U reuse
     * the index columns already in the row, while C and the default branch each run their own
     * query per constraint.
     */
    private String getDef(Map<String, String> row, Map<Integer, String> colNames) throws SQLException {
        String constrId = row.get("constrid").trim();
        switch (conType) {
            case "P":
                return "PRIMARY KEY (" + InformixObjSqlUtil.indexColumns(row, colNames, false) + ")";
            case "U":
                return "UNIQUE (" + InformixObjSqlUtil.indexColumns(row, colNames, false) + ")";
            case "C":
                StringBuilder text = new StringBuilder();
                // A check text can span several syschecks rows of type T; they are appended in
                // seqno order without separators and trimmed only after joining.
                for (String s : SqlQueryUtil.selectOneColumn(conn, "select checktext from syschecks where constrid = " + constrId
                        + " and type = 'T' order by seqno")) {
                    text.append(s);
                }
                return "CHECK (" + InformixObjSqlUtil.stripOwner(text.toString().trim(), schema) + ")";
            default:
                // Every type other than P, U and C lands here and is rendered as a foreign key.
                // The query follows sysreferences to the referenced constraint, its table, and
                // that constraint's index columns.
                List<Map<String, String>> refs = SqlQueryUtil.selectStrMapList(conn, "select r.delrule, t.tabid, t.tabname, t.owner, "
                        + InformixObjSqlUtil.INDEX_PARTS + " from sysreferences r join sysconstraints p on p.constrid = r.primary "
                        + "join systables t on t.tabid = p.tabid join sysindexes i on i.tabid = p.tabid and i.idxname = p.idxname "
                        + "where r.constrid = " + constrId);
                // No row means the referenced constraint, its table or its index could not be
                // joined; this is reported as SQLException instead of producing an incomplete
                // REFERENCES clause.
                if (refs.isEmpty()) {
                    throw new SQLException("外键的被引用约束不存在:" + row.get("constrname"));
                }
                // Only the first row is used, since the query is keyed on one constraint id.
                Map<String, String> ref = refs.get(0);
                String owner = ref.get("owner").trim();
                // The referenced table is left unqualified when its trimmed owner equals the
                // trimmed schema; otherwise the owner is double-quoted, e.g. owner o2 with schema
                // s1 gives "o2".orders.
                String refTable = (owner.equals(schema.trim()) ? "" : "\"" + owner + "\".") + ref.get("tabname").trim();
                // The referenced table's own column map is loaded because its index column numbers
                // refer to that table, not to the one being exported.
                Map<Integer, String> refCols = InformixObjSqlUtil.getColumnNames(conn, ref.get("tabid").trim());
                // Only delrule C adds ON DELETE CASCADE; any other rule emits no ON DELETE clause.
                return "FOREIGN KEY (" + InformixObjSqlUtil.indexColumns(row, colNames, false) + ") REFERENCES " + refTable
                        + " (" + InformixObjSqlUtil.indexColumns(ref, refCols, false) + ")"
                        + ("C".equals(ref.get("delrule").trim()) ? " ON DELETE CASCADE" : "");
        }
    }
}
