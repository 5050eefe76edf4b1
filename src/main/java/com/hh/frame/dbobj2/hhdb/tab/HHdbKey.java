/*
 * Turns each constraint name into an ALTER TABLE statement whose body is the server's own
 * definition text, with subclasses fixing only the constraint kind.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.dbobj2.base.AbsKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.hhdb.HHdbSqlUtil.*;

/**
 * PostgreSQL/HHDB约束的公共实现:ALTER TABLE "t" ADD CONSTRAINT "n" + *_get_constraintdef(oid),不带分号。
 * 引用其它模式的表(外键)带模式名,本模式不带(依赖search_path为导出模式)
 */
abstract class HHdbKey extends AbsKey {
    private final HHdbPgsqlPrefixEnum prefix;
    /**
     * One-letter kind spliced unquoted into the SQL; the subclasses pass p, u, f or c.
     */
    private final String contype;

    HHdbKey(Connection conn, String schema, String tableName, List<String> names, HHdbPgsqlPrefixEnum prefix, String contype) {
        super(conn, schema, tableName, names);
        this.prefix = prefix;
        this.contype = contype;
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> list = new ArrayList<>();
        // One query per name, so output order follows the order of names.
        for (String name : names) {
            Map<String, String> row = queryRow(conn, "select " + prefix + "_get_constraintdef(ct.oid) as def from " + prefix + "_constraint ct join "
                    + prefix + "_class c on c.oid = ct.conrelid join " + prefix + "_namespace n on n.oid = c.relnamespace "
                    + "where n.nspname = ? and c.relname = ? and ct.conname = ? and ct.contype = '" + contype + "'", schema, tableName, name);
            // Any name not found as this kind on this table aborts the whole call, with no partial
            // list returned.
            if (row == null) {
                throw new SQLException("表" + tableName + "的约束" + name + "不存在");
            }
            // e.g. ALTER TABLE "t" ADD CONSTRAINT "t_pkey" PRIMARY KEY (id).
            list.add("ALTER TABLE " + quote(tableName) + " ADD CONSTRAINT " + quote(name) + " " + row.get("def"));
        }
        return list;
    }
}
