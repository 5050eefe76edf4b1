/*
 * Pairs each schema object kind with display text and the keyword for DROP statements; only
 * mview's keyword, materialized view, differs from the constant's name.
 */
package com.hh.frame.dbobj2.hhdb;

/**
 * PostgreSQL/HHDB模式下的对象类型,常量名与导出子对象名(DbSubObjEnum)一致
 */
public enum HHdbSessionEnum {
    function("函数", "function"),
    procedure("存储过程", "procedure"),
    trigger("触发器", "trigger"),
    sequence("序列", "sequence"),
    view("视图", "view"),
    mview("物化视图", "materialized view"),
    type("类型", "type"),
    table("表", "table");

    private final String desc;
    private final String dbType;

    HHdbSessionEnum(String desc, String dbType) {
        this.desc = desc;
        this.dbType = dbType;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * DROP语句中的对象类型关键字
     */
    public String getDbType() {
        return dbType;
    }
}
