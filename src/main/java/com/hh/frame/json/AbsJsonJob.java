/*
 * Base for jobs run through doJob. It holds a log bean, a status that starts at PREPARE, and a
 * stop flag. setStop only sets receStop to true; this class never reads the flag.
 */
package com.hh.frame.json;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;

/**
 * 带JSON参数的任务基类
 */
public abstract class AbsJsonJob {
    protected LogBean logBean = new LogBean();
    protected JobStatus jobStatus = JobStatus.PREPARE;
    protected boolean receStop = false;

    public abstract void doJob() throws Exception;

    public LogBean getLogBean() {
        return logBean;
    }

    public JobStatus getStatus() {
        return jobStatus;
    }

    public boolean isRunning() {
        return jobStatus == JobStatus.RUNNING;
    }

    public void setStop() {
        receStop = true;
    }
}
