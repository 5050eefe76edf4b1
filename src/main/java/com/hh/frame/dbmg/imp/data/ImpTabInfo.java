/*
 * Holds import progress and outcome for one table: its name and directory, start and end times,
 * total records, finished and total CSV file counts, and an error message. Start and end times
 * stay null until set, and allCsvFiles starts at -1 so that an uncounted total can be told apart
 * from a table with zero files.
 */
package com.hh.frame.dbmg.imp.data;

import java.io.File;

public class ImpTabInfo {
    private String tabName;
    private File tabDir;
    private Long startTime = null;
    private Long endTime = null;
    private long totalRecords = 0;
    private int finishCsvFiles = 0;
    private int allCsvFiles = -1;
    private String errMsg;

    public File getTabDir() {
        return tabDir;
    }

    public void setTabDir(File tabDir) {
        this.tabDir = tabDir;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public long getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(long totalRecords) {
        this.totalRecords = totalRecords;
    }

    public int getFinishCsvFiles() {
        return finishCsvFiles;
    }

    public void setFinishCsvFiles(int finishCsvFiles) {
        this.finishCsvFiles = finishCsvFiles;
    }

    public int getAllCsvFiles() {
        return allCsvFiles;
    }

    public void setAllCsvFiles(int allCsvFiles) {
        this.allCsvFiles = allCsvFiles;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }


}
