/*
 * Eight bare column type categories for Infor, with no fields or lookup.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum InforSelType {
    CLOB,
    BLOB,
    BYTE,
    BOOLEAN,
    TIMESTAMP,
    ARRAY,
    STRUCT,
    OTHER;
}
