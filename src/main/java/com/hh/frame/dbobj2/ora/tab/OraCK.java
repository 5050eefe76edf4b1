/*
 * Produces the CHECK clause for Oracle check constraints, reusing the statement assembly of
 * AbsOraKey.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.dbobj2.ora.OraDictUtil;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * oracle检查约束: ALTER TABLE "T" ADD CONSTRAINT "N" CHECK (条件)
 * <p>
 * 非空约束(只含一列、条件为"列" IS NOT NULL)由OraTable的建表语句输出,这里返回空串:
 * 调用方写出的只有";"的语句在导入时去掉分号后为空,会被跳过。
 */
public class OraCK extends AbsOraKey {

    public OraCK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names);
    }

    @Override
    protected String getBody(Map<String, String> cons, List<String> columns) {
        String condition = cons.get("search_condition");
        // The skip needs exactly one column, so a multi-column condition is kept even if it reads
        // like a NOT NULL test.
        if (columns.size() == 1 && OraDictUtil.isNotNullCheck(condition, columns.get(0))) {
            return "";
        }
        // The clause order is CHECK, then the deferrable part, then the enable state.
        return "CHECK (" + condition.trim() + ")" + OraDictUtil.deferrable(cons) + OraDictUtil.enableState(cons);
    }
}
