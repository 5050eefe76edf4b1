/*
 * Builds DM primary-key ALTER TABLE statements and holds the static helpers that DmCK and DmFK
 * share. getConsList fetches constraint rows in the requested order. getAddHead writes the ALTER
 * TABLE ... ADD CONSTRAINT prefix, and getColumns lists key columns. quote and literal wrap
 * identifiers and values. getKeySqls combines these and can add the index tablespace.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 达梦表的主键:ALTER TABLE "T" ADD CONSTRAINT "N" PRIMARY KEY(...),不带分号
 */
public class DmPk extends AbsKey {

    public DmPk(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        // constainStoreInfo is inherited from AbsKey, so the tablespace clause depends on the flag
        // set there.
        return getKeySqls(conn, schema, tableName, names, constainStoreInfo, "P", "PRIMARY KEY");
    }

    /**
     * 主键、唯一键语句,存储属性为索引所在表空间
     */
    static List<String> getKeySqls(Connection conn, String schema, String tableName, List<String> names,
                                    boolean storeInfo, String type, String keyword) throws SQLException {
        List<String> sqls = new ArrayList<>();
        // type selects constraint_type ("P" here), and keyword is the text written before the
        // column list.
        for (Map<String, String> cons : getConsList(conn, schema, tableName, names, type)) {
            StringBuilder sb = new StringBuilder(getAddHead(tableName, cons));
            sb.append(keyword).append("(").append(getColumns(conn, cons.get("owner"), cons.get("constraint_name"))).append(")");
            // The tablespace is found through the constraint's index_name; a missing index name or
            // a blank tablespace leaves the clause off.
            if (storeInfo && StringUtils.isNotBlank(cons.get("index_name"))) {
                List<String> tbs = SqlQueryUtil.selectOneColumn(conn, "select tablespace_name from all_indexes where owner="
                        + literal(cons.get("owner")) + " and index_name=" + literal(cons.get("index_name")));
                if (!tbs.isEmpty() && StringUtils.isNotBlank(tbs.get(0))) {
                    sb.append(" USING INDEX TABLESPACE ").append(quote(tbs.get(0)));
                }
            }
            sqls.add(sb.toString());
        }
        return sqls;
    }

    /**
     * 按构造时名称的顺序取ALL_CONSTRAINTS中的约束行,有名称不存在时抛出异常
     */
    static List<Map<String, String>> getConsList(Connection conn, String schema, String tableName, List<String> names,
                                                 String type) throws SQLException {
        List<Map<String, String>> list = new ArrayList<>();
        // An empty names list returns at once, which avoids building a query with an empty in().
        if (names.isEmpty()) {
            return list;
        }
        StringBuilder in = new StringBuilder();
        for (String name : names) {
            // Each name becomes a literal, and the literals are comma-separated; e.g. names PK1
            // and PK2 give in(lit(PK1),lit(PK2)).
            in.append(in.length() > 0 ? "," : "").append(literal(name));
        }
        Map<String, Map<String, String>> map = new HashMap<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, "select * from all_constraints where owner="
                + literal(schema) + " and table_name=" + literal(tableName) + " and constraint_type='" + type
                + "' and constraint_name in(" + in + ")")) {
            // Rows are keyed by name so the result can follow the caller's order instead of the
            // query's.
            map.put(row.get("constraint_name"), row);
        }
        // Every requested name must exist with this type on this table, or SQLException is thrown.
        // A duplicate name adds the same row twice.
        for (String name : names) {
            Map<String, String> row = map.get(name);
            if (row == null) {
                throw new SQLException("表" + tableName + "上不存在约束" + name);
            }
            list.add(row);
        }
        return list;
    }

    /**
     * ALTER TABLE "T" ADD CONSTRAINT "N" 
     */
    static String getAddHead(String tableName, Map<String, String> cons) {
        // The trailing space lets the keyword follow directly.
        return "ALTER TABLE " + quote(tableName) + " ADD CONSTRAINT " + quote(cons.get("constraint_name")) + " ";
    }

    /**
     * 约束的列,按位置以逗号连接:"A","B"
     */
    static String getColumns(Connection conn, String owner, String consName) throws SQLException {
        // Position order keeps composite keys in definition order and lines up foreign-key column
        // pairs.
        List<String> cols = SqlQueryUtil.selectOneColumn(conn, "select column_name from all_cons_columns where owner="
                + literal(owner) + " and constraint_name=" + literal(consName) + " order by position");
        StringBuilder sb = new StringBuilder();
        for (String col : cols) {
            sb.append(sb.length() > 0 ? "," : "").append(quote(col));
        }
        return sb.toString();
    }

    /**
     * Package-visible so DmFK can reuse quote and literal.
     */
    static String quote(String name) {
        return SqlStrUtil.dealDoubleQuote(DBTypeEnum.dm, name);
    }

    static String literal(String value) {
        return SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, value);
    }
}
