/*
 * Builds SQL text for DM data-dictionary queries without running it. The schema-id subquery from
 * getSchIdSql is embedded in the table-name and materialized-view-log queries, and DmSession and
 * DmSessionObj execute the results.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlStrUtil;

/**
 * 达梦数据字典查询语句工具
 */
public class DmObjSqlUtil {

    /**
     * 查询模式下用户表名(列TABLE_NAME)的SQL,不带分号;
     * 排除物化视图的容器表、物化视图日志表(MLOG$_)、全文索引辅助表(CTI$)及BM$_、MTAB$_辅助表
     */
    public static String getTableNameSql(String schema) {
        String owner = SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, schema);
        StringBuilder sql = new StringBuilder();
        sql.append("select t.table_name from all_tables t where t.owner=").append(owner);
        // The backslash escape makes "_" literal, so only names starting with exactly MLOG$_ are
        // excluded; CTI$ needs no escape because it has no underscore.
        sql.append(" and t.table_name not like 'MLOG$\\_%' escape '\\'");
        sql.append(" and t.table_name not like 'CTI$%'");
        sql.append(" and t.table_name not like 'BM$\\_%' escape '\\'");
        sql.append(" and t.table_name not like 'MTAB$\\_%' escape '\\'");
        // A table that holds a materialized view has the view's name in the same schema, so a
        // matching user_mviews row drops it from the list.
        sql.append(" and not exists(select 1 from user_mviews m where m.schid=(").append(getSchIdSql(schema));
        sql.append(") and m.mview_name=t.table_name)");
        return sql.toString();
    }

    /**
     * 查询模式对象ID的SQL
     */
    static String getSchIdSql(String schema) {
        return "select object_id from all_objects where object_name=" + SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, schema)
                + " and object_type='SCH'";
    }

    /**
     * 查询模式下物化视图日志表的SQL,列LOG_NAME为日志表名,MASTER_NAME为其主表名(日志表的PID)
     */
    static String getMlogSql(String schema) {
        // Selects rows whose info3 has bit 0x100000 set and whose subtype ends in TAB; joining
        // t.pid to p.id yields each log table's master name.
        return "select t.name log_name,p.name master_name from sys.sysobjects t,sys.sysobjects p"
                + " where t.type$='SCHOBJ' and t.subtype$ like '_TAB' and t.info3&0x100000=0x100000"
                + " and t.pid=p.id and t.schid=(" + getSchIdSql(schema) + ")";
    }
}
