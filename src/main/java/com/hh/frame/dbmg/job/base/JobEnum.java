package com.hh.frame.dbmg.job.base;

/**
 * Job kinds that subclasses return from AbrJob.getJobEnum().
 */
public enum JobEnum {

    // 数据导出
    exp,

    // 数据导入
    imp,

    // 编译oracle
    oraobj_compile,

    // 数据清理
    cleandb
}
