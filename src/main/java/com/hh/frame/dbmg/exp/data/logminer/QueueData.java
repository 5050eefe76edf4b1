/*
 * Holds one mined change record as a key-value map. The constructor stores the given map and
 * getData returns that same reference.
 */
package com.hh.frame.dbmg.exp.data.logminer;

import java.util.Map;

/**
 * LogMiner挖掘出的一条变更记录,键: scn、operation、schema、table、ts、sqlLog(不带分号的重做SQL)
 */
public class QueueData {
    private final Map<String, Object> data;

    public QueueData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
