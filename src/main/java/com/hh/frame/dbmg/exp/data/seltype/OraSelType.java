package com.hh.frame.dbmg.exp.data.seltype;

/**
 * 字段解析和解析后的转换，可能需要使用到的类型
 */
public enum OraSelType {
    /**
     * Oracle categories. NCLOB, CLOB, BLOB and LONG are separate, so each can be read its own way.
     */
    NCLOB,
    CLOB,
    BLOB,
    LONG,
    //TIME ZONE
    TIME_ZONE,
    //TIME
    TIME,
    //TIME ZONE LOCAL
    TIME_ZONE_LOCAL,
    DATE,
    RAW,
    ROWID,
    //LONG RAW
    LONG_RAW,
    //数组
    ARRAY,
    //对象
    STRUCT,
    OTHER,
    //短精度(6,7)
    DOUBLE,
    //长精度(10,18)
    NUMBER,
    XMLTYPE;
}
