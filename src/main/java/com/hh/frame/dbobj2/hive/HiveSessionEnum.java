/*
 * Defines the one Hive object kind, table, with its display text and TABLE as the DROP keyword.
 */
package com.hh.frame.dbobj2.hive;

/**
 * Hive库下的对象类型
 */
public enum HiveSessionEnum {
    table("表", "TABLE");

    private final String desc;
    private final String dbType;

    HiveSessionEnum(String desc, String dbType) {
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
