/*
 * Eleven bare column type categories for Cirr, with no fields or lookup.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum CirrSelType {
    //CLOB
    CLOB,
    //BLOB
    BLOB,
    //LONG
    LONG,
    DATE,
    OTHER,
    DOUBLE,
    INTERVAL,
    TIMESTAMP,
    DECIMAL,
    NUMERIC,
    NUMBER;
}
