/*
 * Lists one Informix owner's objects of a given kind, or its user-defined types with their mode,
 * from the system catalogs, with the owner spliced in as a literal. Table-like kinds share tabSql
 * with a tabtype filter. Both public methods share typeSql, so they see the same types. Returned
 * names are trimmed.
 */
package com.hh.frame.dbobj2.informix;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.informix.InformixObjSqlUtil.literal;

/**
 * Informix模式(所有者)下各类对象的名称列表
 */
public class InformixSession {
    private final Connection conn;
    private final String schema;

    public InformixSession(Connection conn, String schema) {
        this.conn = conn;
        this.schema = schema;
    }

    /**
     * 指定类型的对象名
     */
    public LinkedHashSet<String> getSubObjNames(InformixSessionEnum objType) throws SQLException {
        String owner = literal(schema);
        String sql;
        switch (objType) {
            case table:
                sql = tabSql(owner, "'T'");
                break;
            case view:
                sql = tabSql(owner, "'V'");
                break;
            case synonym:
                // Synonyms cover tabtype P and S; the synonym exporter renders P as PRIVATE and
                // the rest as PUBLIC.
                sql = tabSql(owner, "'P','S'");
                break;
            case sequence:
                sql = tabSql(owner, "'Q'");
                break;
            case function:
            case procedure:
                // isproc f selects functions and t selects procedures.
                sql = "select procname from sysprocedures where isproc = " + (objType == InformixSessionEnum.function ? "'f'" : "'t'")
                        + " and owner = " + owner + " and mode not in ('o','d') order by procid";
                break;
            case trigger:
                sql = "select trigname from systriggers where owner = " + owner + " order by trigid";
                break;
            case type:
                // typeSql returns mode before name, so the wrapper selects name alone for the
                // one-column read.
                sql = "select name from (" + typeSql(owner) + ") a";
                break;
            default:
                // Reached only by a constant added without a case; all eight current ones are
                // handled.
                throw new IllegalArgumentException("不支持的对象类型:" + objType);
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String name : SqlQueryUtil.selectOneColumn(conn, sql)) {
            // Names are trimmed before insertion, so padded duplicates and overloads sharing a
            // procname collapse into one entry.
            names.add(name.trim());
        }
        return names;
    }

    /**
     * 用户定义类型,键mode(R命名行类型,D distinct类型,B不透明类型)、name
     */
    public List<Map<String, String>> getAllType() throws SQLException {
        List<Map<String, String>> list = SqlQueryUtil.selectStrMapList(conn, typeSql(literal(schema)));
        for (Map<String, String> row : list) {
            // Rows are trimmed in place; the query excludes null names, but mode must also be
            // present.
            row.put("mode", row.get("mode").trim());
            row.put("name", row.get("name").trim());
        }
        return list;
    }

    private static String tabSql(String owner, String tabTypes) {
        return "select tabname from systables where tabtype in (" + tabTypes + ") and owner = " + owner + " and tabid > 99 order by tabid";
    }

    private static String typeSql(String owner) {
        return "select mode, name from sysxtdtypes where owner = " + owner + " and extended_id > 26 and mode not in ('C') "
                + "and name is not null order by extended_id";
    }
}
