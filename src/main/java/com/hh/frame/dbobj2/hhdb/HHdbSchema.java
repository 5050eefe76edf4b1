/*
 * Lists one schema's functions or procedures with their identity arguments, so overloads sharing a
 * name can be told apart; it first probes whether the proc catalog has a prokind column.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.hhdb.HHdbSqlUtil.*;

/**
 * PostgreSQL/HHDB模式下函数、过程的明细(用于按参数删除重载的函数)
 */
public class HHdbSchema {
    private final Connection conn;
    private final String schema;
    private final HHdbPgsqlPrefixEnum prefix;

    public HHdbSchema(Connection conn, String schema, HHdbPgsqlPrefixEnum prefix) {
        this.conn = conn;
        this.schema = schema;
        this.prefix = prefix;
    }

    /**
     * 每个函数一行,键:function_name(函数名),arguments(标识参数列表),prokind(f函数,p过程,a聚合,w窗口)。
     * procedure只返回过程,其它类型返回全部非过程的函数(含触发器函数)
     */
    public List<Map<String, String>> getChildList(HHdbSessionEnum objEnum) throws SQLException {
        boolean hasProkind = hasCatalogColumn(conn, prefix, "proc", "prokind");
        // Without prokind the fallback yields only a or f, so the procedure filter = 'p' returns
        // no rows and the other filter keeps every routine.
        String prokind = hasProkind ? "p.prokind" : "case when p.proisagg then 'a' else 'f' end";
        // The schema name is bound as a parameter; the prefix is spliced into every catalog and
        // function name.
        return query(conn, "select p.proname as function_name, " + prefix + "_get_function_identity_arguments(p.oid) as arguments, "
                + prokind + " as prokind from " + prefix + "_proc p where p.pronamespace = (select oid from " + prefix
                + "_namespace where nspname = ?) and " + prokind + (objEnum == HHdbSessionEnum.procedure ? " = 'p'" : " <> 'p'")
                + " order by p.oid", schema);
    }
}
