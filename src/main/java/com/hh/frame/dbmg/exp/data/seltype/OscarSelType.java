/*
 * Bare Oscar column type categories, including INTERVAL, with no fields or lookup.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum OscarSelType {
    BYTEA,
    REFCURSOR,
    DATE,
    TIME,
    TIMESTAMP,
    //日期区间
    INTERVAL,
    CLOB,
    BLOB,
    XML,
    //加上不认识的类型统一为 OTHER
    OTHER,
    BIT;
}
