/*
 * MySQL column type categories, each carrying a settable bit length.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum MysqlSelType {
    BLOB,
    GEOMETRY,
    YEAR,
    BIT,
    TINYINT,
    OTHER,
    //string,int
    TEXT,
    //BIGData, MEDIUMDATA  (int,long)
    NUMBER,
    DOUBLE,
    REFCURSOR,
    TIMESTAMP;
    /**
     * Starts at 0. Each constant is one shared instance, so a value set with setLen is seen by
     * every caller.
     */
    private int bitLen;

    public void setLen(int len) {
        this.bitLen = len;

    }

    public int getBitLen() {
        return bitLen;
    }
}
