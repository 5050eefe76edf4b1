/*
 * Enumerates Kingbase object kinds, pairing each display label from getDesc with the keyword from
 * getDbType. Multi-word keywords such as MATERIALIZED VIEW and PACKAGE BODY are stored whole.
 */
package com.hh.frame.dbobj2.kingbase;

/**
 * Kingbase模式下的对象类型
 */
public enum KingbaseSessionEnum {
    function("函数", "FUNCTION"),
    procedure("存储过程", "PROCEDURE"),
    trigger("触发器", "TRIGGER"),
    mview("物化视图", "MATERIALIZED VIEW"),
    view("视图", "VIEW"),
    type("类型", "TYPE"),
    sequence("序列", "SEQUENCE"),
    synonym("同义词", "SYNONYM"),
    pack("包", "PACKAGE"),
    packbody("包体", "PACKAGE BODY"),
    table("表", "TABLE");

    private final String desc;
    private final String dbType;

    KingbaseSessionEnum(String desc, String dbType) {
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
