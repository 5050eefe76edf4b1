package com.hh.frame.dbobj2.version;

/**
 * 数据库版本
 */
public class VersionBean {
    private final int bigVer;
    private final int secondVer;
    private final String versionStr;

    public VersionBean(int bigVer, int secondVer, String versionStr) {
        this.bigVer = bigVer;
        this.secondVer = secondVer;
        this.versionStr = versionStr;
    }

    public int getBigVer() {
        return bigVer;
    }

    public int getSecondVer() {
        return secondVer;
    }

    @Override
    public String toString() {
        return versionStr;
    }
}
