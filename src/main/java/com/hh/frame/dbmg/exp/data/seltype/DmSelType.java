package com.hh.frame.dbmg.exp.data.seltype;

/**
 * DM column categories. Each time-zone and raw kind has its own constant.
 */
public enum DmSelType {
    CLOB,
    BLOB,
    //LONG
    LONG,
    //TIME ZONE
    TIME_ZONE,
    //TIME
    TIME,
    //TIME ZONE LOCAL
    TIME_ZONE_LOCAL,
    DATE,
    ARRAY,
    STRUCT,
    OTHER,
    DOUBLE,
    NUMBER,
    //XMLTYPE
    XMLTYPE,
    BIT,
    NCLOB,
    //LONG RAW
    LONG_RAW,
    RAW;
}
