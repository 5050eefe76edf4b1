/*
 * Enumerates DM schema object kinds, each with a display label and the type name used in
 * all_objects and DDL. DmSession and DmSessionObj switch on these constants to pick their queries
 * and builders.
 */
package com.hh.frame.dbobj2.dm;

/**
 * 达梦模式下的对象类型,常量名与导出子对象名(DbSubObjEnum)一致
 */
public enum DmSessionEnum {
    function("函数", "FUNCTION"),
    procedure("存储过程", "PROCEDURE"),
    trigger("触发器", "TRIGGER"),
    pack("包", "PACKAGE"),
    packbody("包体", "PACKAGE BODY"),
    sequence("序列", "SEQUENCE"),
    synonym("同义词", "SYNONYM"),
    view("视图", "VIEW"),
    mviewlog("物化视图日志", "MATERIALIZED VIEW LOG"),
    mview("物化视图", "MATERIALIZED VIEW"),
    type("类型", "TYPE"),
    typebody("类型体", "TYPE BODY"),
    /**
     * table is not a named case in DmSessionObj, so its default branch hands it to DmTable.
     */
    table("表", "TABLE");

    private final String desc;
    private final String dbType;

    DmSessionEnum(String desc, String dbType) {
        this.desc = desc;
        this.dbType = dbType;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 数据字典all_objects.object_type中的类型名,也用于DROP语句
     */
    public String getDbType() {
        return dbType;
    }
}
