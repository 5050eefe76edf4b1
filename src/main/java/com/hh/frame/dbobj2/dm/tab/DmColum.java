/*
 * Reads the column comments of one DM table, keyed by column name and ordered by column_id.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 达梦表的列注释
 */
public class DmColum {
    private final Connection conn;
    private final String schema;
    private final String tableName;

    public DmColum(Connection conn, String schema, String tableName) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
    }

    /**
     * 列名->注释(ALL_COL_COMMENTS),按列的顺序
     */
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        String owner = SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, schema);
        String tab = SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, tableName);
        // The join with all_tab_columns supplies column_id for ordering and keeps only columns
        // that exist in the table.
        String sql = "select c.column_name,c.comments from all_col_comments c,all_tab_columns t where c.owner=" + owner
                + " and c.table_name=" + tab + " and t.owner=c.owner and t.table_name=c.table_name"
                + " and t.column_name=c.column_name order by t.column_id";
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, sql)) {
            // A column without a comment maps to whatever the query returns for it. Because this
            // is a map, a repeated column name would overwrite the earlier entry.
            map.put(row.get("column_name"), row.get("comments"));
        }
        return map;
    }
}
