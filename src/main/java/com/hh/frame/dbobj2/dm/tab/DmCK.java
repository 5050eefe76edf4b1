/*
 * Builds one ALTER TABLE ... ADD CONSTRAINT ... CHECK statement per named check constraint. It
 * reuses DmPk's constraint lookup with type "C" and its head builder, and takes the condition
 * trimmed from search_condition.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.dbobj2.base.AbsKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 达梦表的检查约束:ALTER TABLE "T" ADD CONSTRAINT "N" CHECK(...),不带分号
 */
public class DmCK extends AbsKey {

    public DmCK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        // Rows follow the order of the constructor's names, and an unknown name makes getConsList
        // throw SQLException.
        for (Map<String, String> cons : DmPk.getConsList(conn, schema, tableName, names, "C")) {
            sqls.add(DmPk.getAddHead(tableName, cons) + "CHECK(" + cons.get("search_condition").trim() + ")");
        }
        return sqls;
    }
}
