/*
 * Lists the names of one kind of SQL Server object in a schema. The constructor normalises the
 * schema with SqlTabUtil.getSchema. getSubObjNames picks a catalog query by SqlSessionEnum
 * constant and runs it through SqlTabUtil.query with the schema as its only parameter. Names come
 * back in name order.
 */
package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.dbobj2.sqlserver.tab.SqlTabUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * SQL Server模式:列出模式下某类对象的名称
 */
public class SqlSession {
    private final Connection conn;
    private final String schema;

    public SqlSession(Connection conn, String schema) {
        this.conn = conn;
        this.schema = SqlTabUtil.getSchema(schema);
    }

    /**
     * 模式下某类对象的名称,按名称排序;函数包含标量函数、内联表值函数和表值函数
     */
    public LinkedHashSet<String> getSubObjNames(SqlSessionEnum objEnum) throws SQLException {
        String sql;
        switch (objEnum) {
            // User-defined types live in sys.types rather than sys.objects, so they need their own
            // query.
            case type:
                sql = "SELECT t.name FROM sys.types t WHERE t.is_user_defined = 1 AND t.schema_id = SCHEMA_ID(?) ORDER BY t.name";
                break;
            case function:
                // The list also includes CLR function codes FS and FT; SqlSessionObj queries only
                // FN, IF and TF for functions, so such names yield a null definition there.
                sql = "SELECT o.name FROM sys.objects o WHERE o.schema_id = SCHEMA_ID(?) AND o.type IN ('FN','IF','TF','FS','FT') ORDER BY o.name";
                break;
            case def:
                // parent_object_id = 0 keeps stand-alone defaults and leaves out column DEFAULT
                // constraints, which share type D but belong to a table.
                sql = "SELECT o.name FROM sys.objects o WHERE o.schema_id = SCHEMA_ID(?) AND o.type = 'D' AND o.parent_object_id = 0 ORDER BY o.name";
                break;
            default:
                // Other constants embed their getDbType code as a literal, for example table gives
                // type 'U'; a null objEnum throws NullPointerException at the switch.
                sql = "SELECT o.name FROM sys.objects o WHERE o.schema_id = SCHEMA_ID(?) AND o.type = '" + objEnum.getDbType() + "' ORDER BY o.name";
                break;
        }
        // LinkedHashSet keeps the query's name order and drops repeats.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Map<String, String> row : SqlTabUtil.query(conn, sql, schema)) {
            names.add(row.get("name"));
        }
        return names;
    }
}
