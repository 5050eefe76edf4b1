/*
 * Bare Kingbase column type categories. Unlike PgSelType, it has no NUMBER, DOUBLE or NUMERIC
 * constants.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum KingbaseSelType {
    BYTEA,
    OID,
    REFCURSOR,
    //加上不认识的类型统一为 OTHER
    OTHER,
    MONEY,
    DATE,
    TIME,
    TIMESTAMP,
    CLOB,
    JSON,
    UUID,
    ARRAY,
    INET,
    BIT,
    TEXT,
    BLOB,
    XML;
}
