/*
 * Scripts named check constraints of a SQL Server table as ALTER TABLE statements. Each name is
 * looked up separately in sys.check_constraints under the table's object id, and the stored
 * definition is copied verbatim. WITH NOCHECK and NOT FOR REPLICATION are carried over from the
 * source flags.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.dbobj2.base.AbsKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SQL Server检查约束:ALTER TABLE [t] [WITH NOCHECK] ADD CONSTRAINT [n] CHECK (...)
 */
public class SqlCK extends AbsKey {

    public SqlCK(Connection conn, String schema, String tableName, List<String> names) {
        // The schema is normalised through SqlTabUtil.getSchema before AbsKey stores it.
        super(conn, SqlTabUtil.getSchema(schema), tableName, names);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        // The constraint name is the last bound argument, after schema and tableName, matching the
        // trailing cc.name = ?.
        String sql = "SELECT cc.definition, CAST(cc.is_not_trusted AS int) AS is_not_trusted, "
                + "CAST(cc.is_not_for_replication AS int) AS is_not_for_replication FROM sys.check_constraints cc "
                + "WHERE cc.parent_object_id = " + SqlTabUtil.OBJ_ID_SQL + " AND cc.name = ?";
        List<String> sqls = new ArrayList<>();
        // One query per name keeps output in the given order; an empty list yields no statements
        // and runs no query.
        for (String name : names) {
            List<Map<String, String>> rows = SqlTabUtil.query(conn, sql, schema, tableName, name);
            // A name that is not a check constraint on this table aborts the whole call with
            // SQLException.
            if (rows.isEmpty()) {
                throw new SQLException("表" + tableName + "上不存在检查约束" + name);
            }
            Map<String, String> ck = rows.get(0);
            // 源库未校验已有数据的约束,导入时也不校验
            sqls.add("ALTER TABLE " + SqlTabUtil.quote(tableName) + ("1".equals(ck.get("is_not_trusted")) ? " WITH NOCHECK" : "")
                    + " ADD CONSTRAINT " + SqlTabUtil.quote(name) + " CHECK "
                    + ("1".equals(ck.get("is_not_for_replication")) ? "NOT FOR REPLICATION " : "") + ck.get("definition"));
        }
        return sqls;
    }
}
