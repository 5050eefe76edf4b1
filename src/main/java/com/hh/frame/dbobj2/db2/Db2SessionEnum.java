/*
 * Names the DB2 object kinds that Db2Session can list, each with a description and a DB2 keyword.
 * Db2Session also uses the first letter of the keyword as the ROUTINETYPE for routines.
 */
package com.hh.frame.dbobj2.db2;

/**
 * DB2模式下的对象类型,常量名与导出子对象名(DbSubObjEnum)一致
 */
public enum Db2SessionEnum {
    function("函数", "FUNCTION"),
    procedure("存储过程", "PROCEDURE"),
    method("方法", "METHOD"),
    trigger("触发器", "TRIGGER"),
    sequence("序列", "SEQUENCE"),
    synonym("别名", "ALIAS"),
    view("视图", "VIEW"),
    type("类型", "TYPE"),
    usage("使用列表", "USAGE LIST"),
    table("表", "TABLE");

    private final String desc;
    private final String dbType;

    Db2SessionEnum(String desc, String dbType) {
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
