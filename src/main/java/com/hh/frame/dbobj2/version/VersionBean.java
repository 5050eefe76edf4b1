/*
 * Immutable pair of major (bigVer) and minor (secondVer) database version numbers, set once in the
 * constructor and only read afterwards.
 */
package com.hh.frame.dbobj2.version;

/**
 * 数据库版本
 */
public class VersionBean {
    private final int bigVer;
    private final int secondVer;

    public VersionBean(int bigVer, int secondVer) {
        this.bigVer = bigVer;
        this.secondVer = secondVer;
    }

    public int getBigVer() {
        return bigVer;
    }

    public int getSecondVer() {
        return secondVer;
    }
}
