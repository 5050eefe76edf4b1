/*
 * Lists the Informix object kinds with display text and DROP keyword; InformixSession and
 * InformixSessionObj switch on these constants, and getDesc also names the kind in the not-found
 * message of InformixSessionObj.join.
 */
package com.hh.frame.dbobj2.informix;

/**
 * Informix模式(所有者)下的对象类型
 */
public enum InformixSessionEnum {
    table("表", "TABLE"),
    view("视图", "VIEW"),
    synonym("同义词", "SYNONYM"),
    sequence("序列", "SEQUENCE"),
    function("函数", "FUNCTION"),
    procedure("存储过程", "PROCEDURE"),
    trigger("触发器", "TRIGGER"),
    type("类型", "TYPE");

    private final String desc;
    private final String dbType;

    InformixSessionEnum(String desc, String dbType) {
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
