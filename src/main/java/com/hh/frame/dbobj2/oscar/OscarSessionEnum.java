/*
 * Object types of an Oscar schema, each carrying a display description and the SQL keyword for its
 * type.
 */
package com.hh.frame.dbobj2.oscar;

/**
 * 神通(Oscar)模式下的对象类型
 */
public enum OscarSessionEnum {
    procedure("存储过程", "PROCEDURE"),
    function("函数", "FUNCTION"),
    trigger("触发器", "TRIGGER"),
    mview("物化视图", "MATERIALIZED VIEW"),
    view("视图", "VIEW"),
    type("类型", "TYPE"),
    typebody("类型体", "TYPE BODY"),
    sequence("序列", "SEQUENCE"),
    synonym("同义词", "SYNONYM"),
    /**
     * The keyword is one word, the same form OscarSessionObj uses in CREATE DATABASELINK.
     */
    dblink("dblink", "DATABASELINK"),
    mviewlog("物化视图日志", "MATERIALIZED VIEW LOG"),
    pack("包", "PACKAGE"),
    packbody("包体", "PACKAGE BODY"),
    job("定时任务", "JOB"),
    table("表", "TABLE");

    private final String desc;
    private final String dbType;

    OscarSessionEnum(String desc, String dbType) {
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
