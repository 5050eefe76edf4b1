/*
 * Holds the LogMiner export settings, with defaults that read from all retained logs and export
 * INSERT, UPDATE and DELETE. LogminerConnection.getStartScn compares readPosition ignoring case.
 * When the position is scn, it parses startScn as a trimmed long.
 */
package com.hh.frame.dbmg.exp.data.logminer;

/**
 * LogMiner导出配置
 */
public class LogMinerConfig {
    /** 挖掘起点: all 从现存最早的在线/归档日志开始; scn 从startScn开始 */
    private String readPosition = "all";
    /** 起始scn,readPosition为scn时使用 */
    private String startScn;
    /** 要导出的操作类型,逗号分隔,可选 INSERT,UPDATE,DELETE,DDL */
    private String cat = "INSERT,UPDATE,DELETE";

    public String getReadPosition() {
        return readPosition;
    }

    public void setReadPosition(String readPosition) {
        this.readPosition = readPosition;
    }

    public String getStartScn() {
        return startScn;
    }

    public void setStartScn(String startScn) {
        this.startScn = startScn;
    }

    public String getCat() {
        return cat;
    }
}
