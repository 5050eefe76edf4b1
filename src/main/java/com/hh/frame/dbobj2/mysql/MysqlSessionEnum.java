/*
 * Pairs each MySQL/MariaDB object kind with a display label and a SQL keyword. job maps to EVENT,
 * so that constant name and its keyword differ.
 */
package com.hh.frame.dbobj2.mysql;

/**
 * MySQL/MariaDB库下的对象类型,常量名与导出子对象名(DbSubObjEnum)一致
 */
public enum MysqlSessionEnum {
    function("函数", "FUNCTION"),
    procedure("存储过程", "PROCEDURE"),
    trigger("触发器", "TRIGGER"),
    view("视图", "VIEW"),
    job("定时任务", "EVENT"),
    table("表", "TABLE");

    private final String desc;
    private final String dbType;

    MysqlSessionEnum(String desc, String dbType) {
        this.desc = desc;
        this.dbType = dbType;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * SHOW CREATE、DROP语句中的对象类型关键字
     */
    public String getDbType() {
        return dbType;
    }
}
