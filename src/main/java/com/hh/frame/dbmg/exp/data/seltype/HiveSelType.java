/*
 * Seven bare Hive column type categories, with no fields or lookup.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum HiveSelType {
    BLOB,
    STRUCT,
    ARRAY,
    MAP,
    TIMESTAMP,
    TINYINT,
    OTHER;
}
