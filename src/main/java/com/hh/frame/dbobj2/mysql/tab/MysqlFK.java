/*
 * Builds ALTER TABLE ... ADD CONSTRAINT ... FOREIGN KEY statements for named foreign keys of one
 * MySQL/MariaDB table, running one query per name. Each query joins KEY_COLUMN_USAGE with
 * REFERENTIAL_CONSTRAINTS to get the column pairs in ordinal order plus the update and delete
 * rules. getAlterSqls assembles these into one statement per name, in the supplied order.
 */
package com.hh.frame.dbobj2.mysql.tab;

import com.hh.frame.dbobj2.base.AbsKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.mysql.MysqlSqlUtil.*;

/**
 * MySQL/MariaDB表的外键:ALTER TABLE `t` ADD CONSTRAINT `f` FOREIGN KEY (..) REFERENCES [`库`.]`rt` (..) ON DELETE .. ON UPDATE ..,
 * 不带分号;引用其它库的表时带库名
 */
public class MysqlFK extends AbsKey {

    public MysqlFK(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> list = new ArrayList<>();
        // An empty name list skips the loop and returns an empty list.
        for (String name : names) {
            List<Map<String, String>> cols = query(conn, "select k.COLUMN_NAME, k.REFERENCED_TABLE_SCHEMA, k.REFERENCED_TABLE_NAME, "
                    + "k.REFERENCED_COLUMN_NAME, r.UPDATE_RULE, r.DELETE_RULE from information_schema.KEY_COLUMN_USAGE k "
                    + "join information_schema.REFERENTIAL_CONSTRAINTS r on r.CONSTRAINT_SCHEMA = k.CONSTRAINT_SCHEMA "
                    + "and r.TABLE_NAME = k.TABLE_NAME and r.CONSTRAINT_NAME = k.CONSTRAINT_NAME "
                    + "where k.TABLE_SCHEMA = ? and k.TABLE_NAME = ? and k.CONSTRAINT_NAME = ? order by k.ORDINAL_POSITION",
                    schema, tableName, name);
            // No rows means the table has no foreign key with that name; the exception stops the
            // loop and discards earlier statements.
            if (cols.isEmpty()) {
                throw new SQLException("表" + tableName + "的外键" + name + "不存在");
            }
            StringBuilder fkCols = new StringBuilder();
            StringBuilder refCols = new StringBuilder();
            // Local and referenced columns are appended in the same ordinal order, e.g. rows (a,x)
            // and (b,y) give (a,b) REFERENCES ... (x,y), each name quoted.
            for (Map<String, String> col : cols) {
                fkCols.append(fkCols.length() == 0 ? "" : ",").append(quote(col.get("COLUMN_NAME")));
                refCols.append(refCols.length() == 0 ? "" : ",").append(quote(col.get("REFERENCED_COLUMN_NAME")));
            }
            // The referenced table and the rules repeat on every row of one constraint, so the
            // first row supplies them.
            Map<String, String> first = cols.get(0);
            String refSchema = first.get("REFERENCED_TABLE_SCHEMA");
            // The schema prefix is omitted only when the referenced schema equals this table's
            // schema exactly; otherwise the quoted referenced schema and a dot precede the table.
            String refTable = (refSchema.equals(schema) ? "" : quote(refSchema) + ".") + quote(first.get("REFERENCED_TABLE_NAME"));
            // DELETE_RULE and UPDATE_RULE are inserted verbatim, so the statement repeats whatever
            // rule text the catalog returns.
            list.add("ALTER TABLE " + quote(tableName) + " ADD CONSTRAINT " + quote(name) + " FOREIGN KEY (" + fkCols + ") REFERENCES "
                    + refTable + " (" + refCols + ") ON DELETE " + first.get("DELETE_RULE") + " ON UPDATE " + first.get("UPDATE_RULE"));
        }
        return list;
    }
}
