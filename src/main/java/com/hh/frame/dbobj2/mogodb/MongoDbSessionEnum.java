/*
 * Pairs each MongoDB object kind with a display label. MongoDbSession returns names only for
 * table, view and function, and an empty set for every other constant.
 */
package com.hh.frame.dbobj2.mogodb;

/**
 * MongoDB库下的对象类型。常量名与导出子对象名(DbSubObjEnum)一致:
 * 导出作业对MongoDB按全部OTHER子对象名取常量,所以全部列出,只有table(集合)、view(视图)、function(system.js函数)有对象
 */
public enum MongoDbSessionEnum {
    function("函数"),
    procedure("存储过程"),
    sequence("序列"),
    trigger("触发器"),
    dblink("dblink"),
    type("类型"),
    typebody("类型体"),
    pack("包"),
    packbody("包体"),
    synonym("同义词"),
    view("视图"),
    job("定时任务"),
    rule("规则"),
    def("默认约束"),
    mviewlog("物化视图日志"),
    mview("物化视图"),
    table("集合");

    private final String desc;

    MongoDbSessionEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
