/*
 * Enumerates the SQL Server object kinds that SqlSession lists and SqlSessionObj scripts, each
 * with a display description and a sys.objects type code.
 */
package com.hh.frame.dbobj2.sqlserver;

/**
 * SQL Server模式下的对象类型,常量名与导出子对象名(DbSubObjEnum)一致,也是DROP语句的关键字
 */
public enum SqlSessionEnum {
    function("函数", "FN"),
    procedure("存储过程", "P"),
    sequence("序列", "SO"),
    trigger("触发器", "TR"),
    synonym("同义词", "SN"),
    view("视图", "V"),
    rule("规则", "R"),
    def("默认值", "D"),
    /**
     * type carries no code; SqlSession and SqlSessionObj handle it through sys.types instead.
     */
    type("类型", null),
    table("表", "U");

    private final String desc;
    private final String dbType;

    SqlSessionEnum(String desc, String dbType) {
        this.desc = desc;
        this.dbType = dbType;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * sysobjects.xtype中的类型编码;自定义类型不在sysobjects中,返回null
     */
    public String getDbType() {
        return dbType;
    }
}
