/*
 * Builds a column-only CREATE TABLE statement and reads the table comment from the ALL_*
 * dictionary views. getCreateSql reads the table row first, both to fail on a missing table and to
 * learn temporary, duration and tablespace. It then renders the columns in column_id order, with
 * types from getColType, which parses numbers with toInt. setConstainStoreInfo must be called
 * before getCreateSql for a STORAGE clause to be added.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 达梦表:建表语句(只含列,不含约束和索引,不带分号)与表注释
 */
public class DmTable {
    private final Connection conn;
    private final String schema;
    private final String tableName;
    private boolean constainStoreInfo = false;// 是否包含表的存储属性

    public DmTable(Connection conn, String schema, String tableName) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
    }

    public void setConstainStoreInfo(boolean constainStoreInfo) {
        this.constainStoreInfo = constainStoreInfo;
    }

    /**
     * CREATE [GLOBAL TEMPORARY] TABLE "T"(列...);自增列只导出为普通列(数据导入不处理IDENTITY_INSERT),
     * 引用序列的默认值不导出(序列在表之后才导入)
     */
    public String getCreateSql() throws SQLException {
        String owner = SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, schema);
        String tab = SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, tableName);
        List<Map<String, String>> tabs = SqlQueryUtil.selectStrMapList(conn, "select * from all_tables where owner=" + owner
                + " and table_name=" + tab);
        if (tabs.isEmpty()) {
            throw new SQLException("表" + schema + "." + tableName + "不存在");
        }
        Map<String, String> tabInfo = tabs.get(0);
        List<Map<String, String>> cols = SqlQueryUtil.selectStrMapList(conn, "select * from all_tab_columns where owner="
                + owner + " and table_name=" + tab + " order by column_id");
        boolean temporary = "Y".equalsIgnoreCase(tabInfo.get("temporary"));
        StringBuilder sb = new StringBuilder(temporary ? "CREATE GLOBAL TEMPORARY TABLE " : "CREATE TABLE ");
        // No schema prefix is written, so the statement creates the table in whatever schema it
        // runs under.
        sb.append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.dm, tableName)).append("(\n");
        for (int i = 0; i < cols.size(); i++) {
            Map<String, String> col = cols.get(i);
            sb.append("\t").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.dm, col.get("column_name")));
            sb.append(" ").append(getColType(col));
            String def = StringUtils.trim(col.get("data_default"));
            // A null default trims to null and is skipped; e.g. default 0 gives ' DEFAULT 0',
            // while seq1.nextval contains NEXTVAL in any case and is left out.
            if (StringUtils.isNotBlank(def) && !StringUtils.containsIgnoreCase(def, "NEXTVAL")) {
                sb.append(" DEFAULT ").append(def);
            }
            // Only an explicit N adds NOT NULL; Y or null leaves the column nullable.
            if ("N".equalsIgnoreCase(col.get("nullable"))) {
                sb.append(" NOT NULL");
            }
            // Every column but the last ends with a comma, so there is never a trailing comma.
            sb.append(i < cols.size() - 1 ? ",\n" : "\n");
        }
        sb.append(")");
        if (temporary) {
            String duration = tabInfo.get("duration");
            // duration SYS$SESSION maps to PRESERVE ROWS; any other value, including null, maps to
            // DELETE ROWS.
            sb.append("SYS$SESSION".equalsIgnoreCase(duration) ? " ON COMMIT PRESERVE ROWS" : " ON COMMIT DELETE ROWS");
        } else if (constainStoreInfo && StringUtils.isNotBlank(tabInfo.get("tablespace_name"))) {
            sb.append(" STORAGE(ON ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.dm, tabInfo.get("tablespace_name"))).append(")");
        }
        return sb.toString();
    }

    /**
     * 表注释(ALL_TAB_COMMENTS),没有时返回null
     */
    public String getComment() throws SQLException {
        List<String> list = SqlQueryUtil.selectOneColumn(conn, "select comments from all_tab_comments where owner="
                + SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, schema) + " and table_name="
                + SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, tableName));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 由ALL_TAB_COLUMNS的类型、长度、精度、标度拼出列类型
     */
    private static String getColType(Map<String, String> col) {
        String type = col.get("data_type").trim();
        // A type that already carries parentheses is returned unchanged, so no length is appended
        // twice.
        if (type.contains("(")) {
            return type;
        }
        // Matching uses the upper-cased name, but every result keeps the original spelling, e.g.
        // varchar2 stays varchar2(10).
        String upper = type.toUpperCase();
        switch (upper) {
            case "CHAR":
            case "CHARACTER":
            case "VARCHAR":
            case "VARCHAR2":
            case "NCHAR":
            case "NVARCHAR":
            case "NVARCHAR2":
                // char_used C with a positive char_length gives character semantics, e.g. VARCHAR2
                // with char_length 20 becomes VARCHAR2(20 CHAR); otherwise the byte data_length is
                // used, e.g. VARCHAR2(50).
                if ("C".equalsIgnoreCase(col.get("char_used")) && toInt(col.get("char_length")) > 0) {
                    return type + "(" + toInt(col.get("char_length")) + " CHAR)";
                }
                return type + "(" + col.get("data_length") + ")";
            case "BINARY":
            case "VARBINARY":
            case "RAW":
                return type + "(" + col.get("data_length") + ")";
            case "NUMBER":
            case "NUMERIC":
            case "DECIMAL":
            case "DEC":
                int precision = toInt(col.get("data_precision"));
                int scale = toInt(col.get("data_scale"));
                // Missing or zero precision gives the bare type; precision 10 with scale 2 gives
                // NUMBER(10,2), and with scale 0 gives NUMBER(10).
                if (precision <= 0) {
                    return type;
                }
                return type + "(" + precision + (scale != 0 ? "," + scale : "") + ")";
            default:
                // 时间类型的小数秒精度放在第一个单词之后,如TIMESTAMP(3) WITH TIME ZONE
                if ((upper.startsWith("TIME") || upper.startsWith("DATETIME")) && col.get("data_scale") != null) {
                    int idx = type.indexOf(' ');
                    String first = idx < 0 ? type : type.substring(0, idx);
                    // e.g. DATETIME with data_scale 6 becomes DATETIME(6); a null data_scale skips
                    // this branch, while a blank one yields (0) through toInt.
                    return first + "(" + toInt(col.get("data_scale")) + ")" + (idx < 0 ? "" : type.substring(idx));
                }
                return type;
        }
    }

    /**
     * Parsing via double accepts both 10 and 10.0 and truncates fractions; null or blank gives 0,
     * and non-numeric text throws NumberFormatException.
     */
    private static int toInt(String value) {
        return StringUtils.isBlank(value) ? 0 : (int) Double.parseDouble(value.trim());
    }
}
