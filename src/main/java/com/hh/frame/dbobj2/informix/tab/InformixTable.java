/*
 * Builds a CREATE TABLE statement for one Informix table from systables, syscolumns and
 * sysdefaults. getCreateSql looks up the table by name and owner, then reads its columns in colno
 * order, each with any default of class T. For each column it appends the type text, a DEFAULT
 * clause from defaultText, and NOT NULL when bit 0x100 of coltype is set. Extent sizes and lock
 * mode are appended only if setConstainStoreInfo(true) was called before getCreateSql.
 */
package com.hh.frame.dbobj2.informix.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.informix.InformixObjSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.informix.InformixObjSqlUtil.literal;

/**
 * Informix表的建表语句:列类型、默认值与非空,不含主键、唯一键、外键、检查约束与索引
 */
public class InformixTable {
    private final Connection conn;
    private final String schema;
    private final String tableName;
    private boolean constainStoreInfo = false;// 是否包含存储属性

    public InformixTable(Connection conn, String schema, String tableName) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
    }

    public void setConstainStoreInfo(boolean constainStoreInfo) {
        this.constainStoreInfo = constainStoreInfo;
    }

    /**
     * 建表语句,不带最后的分号;存储属性只含首个/后续区段大小与锁模式
     */
    public String getCreateSql() throws SQLException {
        // The table is located by exact owner and name, and only the first matching row is used.
        List<Map<String, String>> tabs = SqlQueryUtil.selectStrMapList(conn, "select tabid, fextsize, nextsize, locklevel from systables "
                + "where tabname = " + literal(tableName) + " and owner = " + literal(schema));
        // An absent table throws SQLException naming schema.table instead of returning an empty
        // statement.
        if (tabs.isEmpty()) {
            throw new SQLException("表不存在:" + schema + "." + tableName);
        }
        Map<String, String> tab = tabs.get(0);
        String tabId = tab.get("tabid").trim();
        // The d.class = 'T' filter sits in the join condition, so it limits which defaults join
        // without dropping any column. Columns without a default get a null def_type.
        String sql = "select c.colname, c.coltype, c.collength, c.extended_id, d.type as def_type, d.default as def_value "
                + "from syscolumns c left join sysdefaults d on d.tabid = c.tabid and d.colno = c.colno and d.class = 'T' "
                + "where c.tabid = " + tabId + " order by c.colno";
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(tableName).append(" (\n");
        List<Map<String, String>> cols = SqlQueryUtil.selectStrMapList(conn, sql);
        for (int i = 0; i < cols.size(); i++) {
            Map<String, String> col = cols.get(i);
            // coltype carries the base type in its low byte and the flag 0x100 that this method
            // renders as NOT NULL; e.g. 266 gives base 10 plus NOT NULL.
            int coltype = Integer.parseInt(col.get("coltype").trim());
            int collength = Integer.parseInt(col.get("collength").trim());
            String type = InformixObjSqlUtil.typeText(conn, coltype, collength,
                    col.get("extended_id") == null ? 0 : Integer.parseInt(col.get("extended_id").trim()));
            sb.append("    ").append(col.get("colname").trim()).append(" ").append(type);
            String def = defaultText(coltype & 0xFF, collength, col.get("def_type"), col.get("def_value"));
            if (def != null) {
                sb.append(" DEFAULT ").append(def);
            }
            if ((coltype & 0x100) != 0) {
                sb.append(" NOT NULL");
            }
            // Every column line except the last ends with a comma, so the closing parenthesis
            // never follows a trailing comma.
            sb.append(i < cols.size() - 1 ? ",\n" : "\n");
        }
        sb.append(")");
        if (constainStoreInfo) {
            sb.append(" EXTENT SIZE ").append(tab.get("fextsize").trim()).append(" NEXT SIZE ").append(tab.get("nextsize").trim());
            // locklevel R selects ROW; any other value, including null, selects PAGE.
            sb.append(" LOCK MODE ").append("R".equals(tab.get("locklevel")) ? "ROW" : "PAGE");
        }
        return sb.toString();
    }

    /**
     * sysdefaults中的默认值:L字面值,U用户,C当前时间,N空值,T当天,S服务器名
     */
    private static String defaultText(int base, int collength, String type, String value) {
        // A null type means no sysdefaults row joined, so no DEFAULT clause is written.
        if (type == null) {
            return null;
        }
        switch (type.trim()) {
            case "U":
                return "USER";
            case "C":
                // CURRENT gets a qualifier derived from collength only for base type 10; other
                // bases get a bare CURRENT.
                return base == 10 ? "CURRENT " + InformixObjSqlUtil.qualifier(collength, false) : "CURRENT";
            case "N":
                return "NULL";
            case "T":
                return "TODAY";
            case "S":
                return "DBSERVERNAME";
            case "L":
                // A literal default whose value is null is dropped rather than written as an empty
                // literal.
                if (value == null) {
                    return null;
                }
                switch (base) {
                    // For these bases only the first whitespace-separated token is kept, e.g.
                    // "12.5 extra" becomes 12.5.
                    case 1: case 2: case 3: case 4: case 5: case 8: case 17: case 52:
                        // 数值字面值,只取第一段
                        return value.trim().split("\\s+")[0];
                    case 10:
                        // Base 10 and base 14 values are wrapped as DATETIME(...) or
                        // INTERVAL(...), each followed by a qualifier built from collength; only
                        // the boolean argument differs between the two.
                        return "DATETIME(" + value.trim() + ") " + InformixObjSqlUtil.qualifier(collength, false);
                    case 14:
                        return "INTERVAL(" + value.trim() + ") " + InformixObjSqlUtil.qualifier(collength, true);
                    default:
                        // Other bases keep any leading spaces but lose trailing whitespace before
                        // literal quotes the value, e.g. "ab  " becomes the literal of "ab".
                        return literal(value.replaceAll("\\s+$", ""));
                }
            default:
                // Unrecognised default kinds yield null, so the column gets no DEFAULT clause.
                return null;
        }
    }
}
