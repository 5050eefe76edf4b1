/*
 * Generates CREATE INDEX statements for named indexes on one DM table. For each name it reads the
 * all_indexes row and the all_ind_columns rows in position order. Real table columns are written
 * quoted, while other index columns are filled in as expressions from all_ind_expressions, with
 * DESC where marked. When enabled, the tablespace is appended as STORAGE(ON ...). A missing index
 * gives an empty string in its place, so the output stays aligned with the names list.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 达梦表的索引:每个索引名一条CREATE [UNIQUE|BITMAP] INDEX语句,不带分号;索引不存在时为空串
 */
public class DmIndex {
    private final Connection conn;
    private final String schema;
    private final String tableName;
    private final List<String> names;
    /**
     * Off by default; setConstainStoreInfo must be called before getCreateSqls for the tablespace
     * clause to appear.
     */
    private boolean constainStoreInfo = false;// 是否包含存储属性

    public DmIndex(Connection conn, String schema, String tableName, List<String> names) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
        // A null list becomes empty, so getCreateSqls then returns an empty list.
        this.names = names == null ? new ArrayList<>() : names;
    }

    public void setConstainStoreInfo(boolean constainStoreInfo) {
        this.constainStoreInfo = constainStoreInfo;
    }

    public List<String> getCreateSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String name : names) {
            // Each name yields exactly one entry, which can be an empty string.
            sqls.add(getCreateSql(name));
        }
        return sqls;
    }

    private String getCreateSql(String indexName) throws SQLException {
        String owner = SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, schema);
        String idx = SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, indexName);
        List<Map<String, String>> infos = SqlQueryUtil.selectStrMapList(conn, "select * from all_indexes where owner=" + owner
                + " and index_name=" + idx);
        if (infos.isEmpty()) {
            return "";
        }
        Map<String, String> info = infos.get(0);
        List<Map<String, String>> cols = SqlQueryUtil.selectStrMapList(conn, "select column_name,column_position,descend"
                + " from all_ind_columns where index_owner=" + owner + " and index_name=" + idx + " order by column_position");
        if (cols.isEmpty()) {
            return "";
        }
        // The table's real columns are fetched so that index columns not among them can be treated
        // as hidden expression columns.
        List<String> tabCols = SqlQueryUtil.selectOneColumn(conn, "select column_name from all_tab_columns where owner="
                + owner + " and table_name=" + SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, tableName));
        StringBuilder sb = new StringBuilder("CREATE ");
        // Uniqueness is checked first, so BITMAP is written only for non-unique indexes.
        if ("UNIQUE".equalsIgnoreCase(info.get("uniqueness"))) {
            sb.append("UNIQUE ");
        } else if (StringUtils.containsIgnoreCase(info.get("index_type"), "BITMAP")) {
            sb.append("BITMAP ");
        }
        sb.append("INDEX ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.dm, indexName));
        sb.append(" ON ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.dm, tableName)).append("(");
        for (int i = 0; i < cols.size(); i++) {
            Map<String, String> col = cols.get(i);
            String colName = col.get("column_name");
            if (i > 0) {
                sb.append(",");
            }
            // List.contains compares names exactly, as stored in the dictionary.
            if (tabCols.contains(colName)) {
                sb.append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.dm, colName));
            } else {
                // 函数索引的隐藏列,取其表达式
                sb.append(getExpression(owner, idx, col.get("column_position")));
            }
            // DESC follows either a plain column or an expression. A descending UPPER(B) after
            // column A prints the quoted A, then UPPER(B) DESC.
            if ("DESC".equalsIgnoreCase(col.get("descend"))) {
                sb.append(" DESC");
            }
        }
        sb.append(")");
        // The clause needs both the flag and a non-blank tablespace_name.
        if (constainStoreInfo && StringUtils.isNotBlank(info.get("tablespace_name"))) {
            sb.append(" STORAGE(ON ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.dm, info.get("tablespace_name"))).append(")");
        }
        return sb.toString();
    }

    private String getExpression(String owner, String idx, String position) throws SQLException {
        List<String> list = SqlQueryUtil.selectOneColumn(conn, "select column_expression from all_ind_expressions"
                + " where index_owner=" + owner + " and index_name=" + idx + " and column_position=" + position);
        if (list.isEmpty() || StringUtils.isBlank(list.get(0))) {
            // A hidden column without an expression aborts the whole getCreateSqls call with
            // SQLException.
            throw new SQLException("未找到索引" + idx + "第" + position + "列的表达式");
        }
        return list.get(0).trim();
    }
}
