/*
 * Shared file names and SQL text markers used when exporting and importing: log files,
 * intermediate export files, metadata and progress files, and one SQL file per kind of object.
 */
package com.hh.frame.dbmg.base;

public class MgVar {
    public static final String PERFECT_LOG = "perfect.log";//执行成功日志
    public static final String ERR_LOG = "error.log";//执行错误日志

    public static final String EXP_TMP_DAT = "tmp.dat";//导出时中间态
    public static final String EXP_TMP_CSV = "tmp.csv";//导出csv时中间态


    public static final String EXP_META_FILE = "meta.txt";//元数据文件
    public static final String EXP_LINE_STATUS_FILE = "current_line.txt";//用于记录导出到第几行

    /**
     * Takes one %s, so the name T1 gives "----------T1----------" followed by a newline.
     */
    public static final String SQL_CMT_SPLIT_FMT = "----------%s----------\n";
    public static final String EXP_SQL_CMT = "cmt.sql";//导出表注释文件
    public static final String EXP_SQL_TAB = "tab.sql";//导出表结构
    public static final String EXP_SQL_PK = "pk.sql";//导出主键
    public static final String EXP_SQL_CK = "ck.sql";//导出约束
    public static final String EXP_SQL_FK = "fk.sql";//导出外键
    public static final String EXP_SQL_BY_REF = "byref.sql";//导出被外键索引的引用
    public static final String EXP_SQL_UK = "uk.sql";//导出唯一键
    public static final String EXP_SQL_INDEX = "index.sql";//导出索引
    public static final String EXP_SQL_SCHEMA = "schema.sql";//导出SCHEMA
    public static final String EXP_SQL_USER = "user.sql";//导出用户
    public static final String EXP_SQL_ROLE = "role.sql";//导出ROLE
    public static final String EXP_SQL_PRIVILEGE = "privilege.sql";//导出权限
    public static final String EXP_SQL_OBJ_PRIVILEGE = "obj_privilege.sql";//导出对象权限
    /**
     * A slash alone on a line, with a newline before and after it.
     */
    public static final String SQL_END_SYMBOL = "\n/\n";
}
