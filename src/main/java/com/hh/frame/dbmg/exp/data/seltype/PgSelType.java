/*
 * Categories returned by EnumPgSelType.getTypeByTypeName: ARRAY for names starting with an
 * underscore, OTHER for unmatched names, and the rest from its name table.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum PgSelType {
    BYTEA,
    OID,
    REFCURSOR,
    //加上不认识的类型统一为 OTHER
    OTHER,
    MONEY,
    //NUMBER
    NUMBER,
    DATE,
    TIME,
    TIMESTAMP,
    DOUBLE,
    NUMERIC,
    INT8,
    CLOB,
    JSON,
    ENUM,
    UUID,
    ARRAY,
    INET,
    BIT,
    //varchar
    TEXT,
    RAW,
    //bytea
    BLOB,
    XML;
}
