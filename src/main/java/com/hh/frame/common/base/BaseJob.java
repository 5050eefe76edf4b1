/*
 * Holds the state shared by every job: a LogBean for messages and errors, a status that starts at
 * PREPARE, and a stop flag. stop() only sets that flag; nothing here reads it.
 */
package com.hh.frame.common.base;

/**
 * 任务基类
 */
public abstract class BaseJob {
    protected LogBean info = new LogBean();
    protected JobStatus jobStatus = JobStatus.PREPARE;
    protected boolean receStop = false;

    public LogBean getInfo() {
        return info;
    }

    public JobStatus getStatus() {
        return jobStatus;
    }

    public void stop() {
        receStop = true;
    }

    public String getErrMsg() {
        return info.getLastErrMsg();
    }

    public void setInfoMaxLineNum(int maxLineNum) {
        info.setMaxLineNum(maxLineNum);
    }
}
