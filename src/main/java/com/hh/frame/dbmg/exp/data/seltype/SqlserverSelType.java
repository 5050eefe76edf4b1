package com.hh.frame.dbmg.exp.data.seltype;

/**
 * 字段解析和解析后的转换，可能需要使用到的类型
 */
public enum SqlserverSelType {
    //NTEXT、NTEXT
    CLOB,
    /**
     * SQL Server categories. TIMESTAMP here is binary row-version data, not a date.
     */
    BLOB,
    DAY,
    DATE,
    TIME,
    //时间戳，sqlserver被用户占有,类似于 byte[]
    TIMESTAMP,
    COMPUTED,
    //NUMERIC/DECIMAL
    NUMERIC,
    OTHER,
    //长精度(10,18)
    NUMBER,
    //短精度(6,7)
    DOUBLE;
}
