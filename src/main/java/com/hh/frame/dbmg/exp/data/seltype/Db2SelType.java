/*
 * Bare Db2 column type categories, with no fields or lookup logic.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum Db2SelType {
    CLOB,
    BLOB,
    OTHER,
    //自动数据类型
    GENERATED,
    TIMESTAMP,
    //长精度(10,18)
    NUMBER,
    //短精度(6,7)
    DOUBLE;
}
