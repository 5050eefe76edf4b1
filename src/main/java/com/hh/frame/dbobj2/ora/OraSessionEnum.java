/*
 * Names each kind of Oracle schema object handled by OraSession and OraSessionObj. Each constant
 * pairs a Chinese label for messages with the dictionary type name used in all_objects and
 * all_source queries.
 */
package com.hh.frame.dbobj2.ora;

/**
 * oracle模式下的对象类型,常量名与导出导入的子任务名(DbSubObjEnum)一致
 */
public enum OraSessionEnum {
    function("函数", "FUNCTION"),
    procedure("存储过程", "PROCEDURE"),
    trigger("触发器", "TRIGGER"),
    dblink("数据库链接", "DATABASE LINK"),
    pack("包", "PACKAGE"),
    packbody("包体", "PACKAGE BODY"),
    sequence("序列", "SEQUENCE"),
    synonym("同义词", "SYNONYM"),
    view("视图", "VIEW"),
    job("定时任务", "JOB"),
    mviewlog("物化视图日志", "MATERIALIZED VIEW LOG"),
    mview("物化视图", "MATERIALIZED VIEW"),
    type("类型", "TYPE"),
    typebody("类型体", "TYPE BODY"),
    table("表", "TABLE"),
    user("用户", "USER"),
    role("角色", "ROLE"),
    /**
     * privilege has no dictionary type, so getDbType returns null for it; user, role and privilege
     * are rejected by OraSession and OraSessionObj.
     */
    privilege("权限", null);

    private final String desc;
    private final String dbType;

    OraSessionEnum(String desc, String dbType) {
        this.desc = desc;
        this.dbType = dbType;
    }

    /**
     * 中文名称,用于日志
     */
    public String getDesc() {
        return desc;
    }

    /**
     * all_objects.object_type中的类型名,也用于drop语句;权限没有对应类型,返回null
     */
    public String getDbType() {
        return dbType;
    }
}
