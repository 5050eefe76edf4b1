/*
 * Reads Informix system catalogs to resolve table ids, column numbers and extended types, and
 * turns the encoded syscolumns type fields back into type text for DDL. typeText decodes the low
 * byte of coltype with collength. It calls members for collection and row types, and members calls
 * typeText again for each field; xtdName supplies names of extended types. qualifier decodes
 * DATETIME and INTERVAL ranges, and indexColumns maps an index row's part columns, named in
 * INDEX_PARTS, to names from getColumnNames.
 */
package com.hh.frame.dbobj2.informix;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.util.DictQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Informix系统表(systables、syscolumns、sysindexes、sysxtdtypes等)查询与列类型还原工具。
 * 生成的DDL中对象名不加引号(未设DELIMIDENT时双引号表示字符串)
 */
public class InformixObjSqlUtil {
    /** 索引的列号字段part1..part16 */
    public static final String INDEX_PARTS;
    /** DATETIME/INTERVAL限定符,下标为编码 */
    private static final String[] QUALIFIERS = {"YEAR", "", "MONTH", "", "DAY", "", "HOUR", "", "MINUTE", "", "SECOND"};

    static {
        // Produces i.part1,i.part2,...,i.part16 so a query can select every index column slot.
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 16; i++) {
            sb.append(i == 1 ? "" : ",").append("i.part").append(i);
        }
        INDEX_PARTS = sb.toString();
    }

    /**
     * SQL字符串常量
     */
    public static String literal(String value) {
        return SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, value);
    }

    /**
     * 逗号分隔的字符串常量列表,用于in (...)
     */
    public static String literalList(List<String> values) {
        return DictQueryUtil.literalList(DBTypeEnum.informix, values);
    }

    /**
     * 表(或视图、序列等)的tabid,不存在时抛出SQLException
     */
    public static String getTabId(Connection conn, String owner, String tabName) throws SQLException {
        // Name and owner are embedded as quoted literals, and the first returned id is used,
        // trimmed of surrounding blanks.
        List<String> ids = SqlQueryUtil.selectOneColumn(conn, "select tabid from systables where tabname = " + literal(tabName)
                + " and owner = " + literal(owner));
        if (ids.isEmpty()) {
            throw new SQLException("对象不存在:" + owner + "." + tabName);
        }
        return ids.get(0).trim();
    }

    /**
     * 表的列号 -> 列名
     */
    public static Map<Integer, String> getColumnNames(Connection conn, String tabId) throws SQLException {
        Map<Integer, String> map = new HashMap<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, "select colno, colname from syscolumns where tabid = " + tabId)) {
            // Numbers and names are trimmed, so the keys match the absolute part numbers looked up
            // by indexColumns.
            map.put(Integer.parseInt(row.get("colno").trim()), row.get("colname").trim());
        }
        return map;
    }

    /**
     * 由索引行的part1..part16得到列名列表,负数列号为降序
     */
    public static String indexColumns(Map<String, String> indexRow, Map<Integer, String> colNames, boolean withOrder) {
        List<String> cols = new ArrayList<>();
        for (int i = 1; i <= 16; i++) {
            String part = indexRow.get("part" + i);
            // A missing or zero slot ends the list, so slots after the first gap are ignored.
            // Example: parts 3, -5, 0 with withOrder give "c3, c5 DESC" when those columns are
            // named c3 and c5; without withOrder the sign is dropped.
            int colno = part == null ? 0 : Integer.parseInt(part.trim());
            if (colno == 0) {
                break;
            }
            cols.add(colNames.get(Math.abs(colno)) + (withOrder && colno < 0 ? " DESC" : ""));
        }
        return String.join(", ", cols);
    }

    /**
     * 由syscolumns.coltype/collength/extended_id还原列类型(不含NOT NULL)
     */
    public static String typeText(Connection conn, int coltype, int collength, int extendedId) throws SQLException {
        // The flag bits are tested before the base code, so a named row or distinct type is always
        // written by its name.
        int base = coltype & 0xFF;
        if ((coltype & 0x800) != 0 || (coltype & 0x1000) != 0) {
            // 命名行类型、distinct类型
            return xtdName(conn, extendedId);
        }
        switch (base) {
            case 0:
                return "CHAR(" + collength + ")";
            case 1:
                return "SMALLINT";
            case 2:
                return "INTEGER";
            case 3:
                return "FLOAT";
            case 4:
                return "SMALLFLOAT";
            case 5:
            case 8:
                // Precision is the high byte and scale the low byte, and a scale of 255 drops the
                // scale. Example: collength 4098 (16*256+2) gives DECIMAL(16,2), and 4351
                // (16*256+255) gives DECIMAL(16).
                int precision = (collength >> 8) & 0xFF;
                int scale = collength & 0xFF;
                return (base == 5 ? "DECIMAL(" : "MONEY(") + precision + (scale == 255 ? "" : "," + scale) + ")";
            case 6:
                return "SERIAL";
            case 7:
                return "DATE";
            case 10:
                return "DATETIME " + qualifier(collength, false);
            case 11:
                return "BYTE";
            case 12:
                return "TEXT";
            case 13:
            case 16:
                // The maximum length is the low byte. The minimum reserved length is the high byte
                // and is written only when above zero. Example: collength 2660 (10*256+100) gives
                // VARCHAR(100,10).
                int max = collength & 0xFF;
                int min = (collength >> 8) & 0xFF;
                return (base == 13 ? "VARCHAR(" : "NVARCHAR(") + max + (min > 0 ? "," + min : "") + ")";
            case 14:
                return "INTERVAL " + qualifier(collength, true);
            case 15:
                return "NCHAR(" + collength + ")";
            case 17:
                return "INT8";
            case 18:
                return "SERIAL8";
            case 19:
            case 20:
            case 21:
                String kind = base == 19 ? "SET" : base == 20 ? "MULTISET" : "LIST";
                // Only the first element type is used, and it is always written with NOT NULL.
                List<String> elems = members(conn, extendedId, false);
                return kind + "(" + (elems.isEmpty() ? "" : elems.get(0)) + " NOT NULL)";
            case 22:
                return "ROW(" + String.join(", ", members(conn, extendedId, true)) + ")";
            case 40:
            case 41:
                String name = xtdName(conn, extendedId);
                // An extended type named lvarchar gets its length; any other is written by name
                // alone.
                return "lvarchar".equalsIgnoreCase(name) ? "LVARCHAR(" + collength + ")" : name;
            case 43:
                return "LVARCHAR(" + collength + ")";
            case 45:
                return "BOOLEAN";
            case 52:
                return "BIGINT";
            case 53:
                return "BIGSERIAL";
            default:
                // Base codes not listed above raise an SQLException.
                throw new SQLException("不支持的Informix列类型编码:" + coltype);
        }
    }

    /**
     * 行类型的字段("名称 类型")或集合的元素类型,取自sysattrtypes
     */
    public static List<String> members(Connection conn, int extendedId, boolean withName) throws SQLException {
        // Only top-level attributes (levelno 1) are read, in seqno order. Each type is decoded by
        // typeText, so nested collections and rows recurse, and a null xtd_type_id becomes 0.
        List<String> list = new ArrayList<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, "select fieldname, type, length, xtd_type_id from sysattrtypes "
                + "where extended_id = " + extendedId + " and levelno = 1 order by seqno")) {
            String type = typeText(conn, Integer.parseInt(row.get("type").trim()), Integer.parseInt(row.get("length").trim()),
                    row.get("xtd_type_id") == null ? 0 : Integer.parseInt(row.get("xtd_type_id").trim()));
            list.add(withName ? row.get("fieldname").trim() + " " + type : type);
        }
        return list;
    }

    /**
     * 去掉Informix保存的文本中导出所有者的限定("owner". 或 owner.)
     */
    public static String stripOwner(String sql, String owner) {
        if (sql == null || owner == null || owner.trim().isEmpty()) {
            return sql;
        }
        String ownerRegex = Pattern.quote(owner.trim());
        // The lookbehind stops matches inside a longer name or after a quote, dollar or dot. The
        // owner may be double-quoted, single-quoted, or bare in any case, and must be followed by
        // a word character or quote. Example with owner own: "own".t and OWN.t become t, while
        // myown.t and x.own.t stay.
        return sql.replaceAll("(?<![\\w\"$.])(?:\"" + ownerRegex + "\"|'" + ownerRegex + "'|(?i:" + ownerRegex + "))\\.(?=[\\w\"])", "");
    }

    /**
     * 扩展类型的名称
     */
    private static String xtdName(Connection conn, int extendedId) throws SQLException {
        List<String> names = SqlQueryUtil.selectOneColumn(conn, "select name from sysxtdtypes where extended_id = " + extendedId);
        // A missing row or a null name raises an SQLException naming the extended_id.
        if (names.isEmpty() || names.get(0) == null) {
            throw new SQLException("扩展类型不存在,extended_id:" + extendedId);
        }
        return names.get(0).trim();
    }

    /**
     * DATETIME/INTERVAL的限定符,collength = 长度*256 + 起始编码*16 + 结束编码;INTERVAL带起始字段的位数
     */
    public static String qualifier(int collength, boolean interval) {
        // Example for DATETIME YEAR TO SECOND: collength 3594 is 14*256 + 0*16 + 10, which gives
        // length 14, first 0 (YEAR) and last 10 (SECOND).
        int length = collength >> 8;
        int first = (collength >> 4) & 0xF;
        int last = collength & 0xF;
        // Codes above 10 mean FRACTION. For the end field the digits are last-10, so code 13 gives
        // FRACTION(3).
        String from = first > 10 ? "FRACTION" : QUALIFIERS[first];
        String to = last > 10 ? "FRACTION(" + (last - 10) + ")" : QUALIFIERS[last];
        // For INTERVAL, the leading precision is the total length minus two digits for each later
        // field up to SECOND, minus the fraction digits. Example: DAY TO SECOND with collength
        // 2378 (9*256 + 4*16 + 10) spends 6 digits on HOUR, MINUTE and SECOND, giving DAY(3) TO
        // SECOND.
        if (interval && first <= 10) {
            int rest = 0;
            for (int code = first + 2; code <= Math.min(last, 10); code += 2) {
                rest += 2;
            }
            if (last > 10) {
                rest += last - 10;
            }
            from += "(" + (length - rest) + ")";
        }
        return from + " TO " + to;
    }
}
