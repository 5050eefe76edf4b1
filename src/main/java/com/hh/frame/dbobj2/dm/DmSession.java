/*
 * Lists the names of one kind of object in a DM schema. It chooses one dictionary query per
 * DmSessionEnum constant and returns the names in query order without duplicates. Tables,
 * materialized views and their logs reuse the DmObjSqlUtil queries. Views, types, triggers and the
 * remaining kinds are read from all_views or all_objects, ordered by creation time. The connection
 * and schema are fixed at construction, and each call issues one query.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;

/**
 * 达梦模式,按对象类型列出模式下的对象名(清理模式时使用)
 */
public class DmSession {
    private final Connection conn;
    private final String schema;

    public DmSession(Connection conn, String schema) {
        this.conn = conn;
        this.schema = schema;
    }

    /**
     * 模式下某类对象的名称;物化视图日志返回其主表名
     */
    public LinkedHashSet<String> getSubObjNames(DmSessionEnum objEnum) throws SQLException {
        String owner = SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, schema);
        String sql;
        switch (objEnum) {
            case table:
                sql = DmObjSqlUtil.getTableNameSql(schema);
                break;
            case mview:
                sql = "select mview_name from user_mviews where schid=(" + DmObjSqlUtil.getSchIdSql(schema) + ")";
                break;
            case mviewlog:
                // Distinct is needed because one master can have several log rows; the result
                // holds master table names, one per master, not log table names.
                sql = "select distinct master_name from (" + DmObjSqlUtil.getMlogSql(schema) + ") a";
                break;
            case view:
                // The all_objects join supplies the creation time used for ordering, and views
                // that are materialized views are excluded because the mview case lists them.
                sql = "select v.view_name from all_views v,all_objects o where v.owner=" + owner
                        + " and o.owner=v.owner and o.object_name=v.view_name and o.object_type='VIEW'"
                        + " and not exists(select 1 from user_mviews m where m.schid=(" + DmObjSqlUtil.getSchIdSql(schema)
                        + ") and m.mview_name=v.view_name) order by o.created";
                break;
            case type:
                sql = "select object_name from all_objects where owner=" + owner
                        + " and object_type in('CLASS','TYPE') order by created";
                break;
            case trigger:
                // generated='N' leaves out triggers that the system generated.
                sql = "select object_name from all_objects where owner=" + owner
                        + " and object_type='TRIGGER' and generated='N' order by created";
                break;
            default:
                // Every other constant maps through getDbType, e.g. sequence gives
                // object_type='SEQUENCE' and packbody gives 'PACKAGE BODY'.
                sql = "select object_name from all_objects where owner=" + owner + " and object_type="
                        + SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, objEnum.getDbType()) + " order by created";
                break;
        }
        // The LinkedHashSet keeps the query's order while dropping repeated names.
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql));
    }
}
