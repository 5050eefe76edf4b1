/*
 * Runs a database job on a thread and records when it started and finished. initData stores the
 * connection and the database type worked out from it. run() sets the status to RUNNING, stamps
 * the start time and calls the inherited doJob(). An Exception from doJob is caught and logged, so
 * the status still becomes DONE and the end time is set. Subtasks pass their logs back through
 * mergeLog, which also keeps their last non-blank error, and getErrMsg returns that error ahead of
 * the job's own log.
 */
package com.hh.frame.dbmg.job;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbmg.job.base.JobEnum;
import com.hh.frame.json.AbsJsonJob;
import com.hh.frame.json.JsonObject;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public abstract class AbrJob extends AbsJsonJob implements Runnable {

    /**
     * Stays -1 until setId is called.
     */
    protected int id = -1; // 任务Id

    protected boolean clean = false; // 导出或者导入前是否先删除本地文件

    protected Date start = null; // 开始时间
    protected Date end = null; // 结束时间

    protected String lastErrMsg; // 任务运行过程中出现的最后一个错误信息

    protected DBTypeEnum dbTypeEnum;// 数据库类型

    protected JdbcBean jdbcBean;// 数据连接信息

    protected String jobName; // 任务名称

    public void initData(JdbcBean jdbcBean) {
        this.jdbcBean = jdbcBean;
        // The database type is worked out once, here, so the connection and dbTypeEnum stay in
        // step only when both are set through this method.
        this.dbTypeEnum = DriverUtil.getDbType(jdbcBean);
    }

    public JsonObject getViewJobObject() {
        return new JsonObject();
    }

    public abstract JobEnum getJobEnum();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getStartDate() {
        return start;
    }

    public Date getEndDate() {
        return end;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public boolean isReceStop() {
        return receStop;
    }

    public void run() {
        this.jobStatus = JobStatus.RUNNING;
        start = new Date();
        try {
            doJob();
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the DONE status and end time below are
            // still set.
            logBean.addErr(e);
        }
        this.jobStatus = JobStatus.DONE;
        end = new Date();
    }

    /**
     * When isFinal is true, each subtask line and then its runtime info is added as a separate
     * info entry. Otherwise the subtask lines, joined by newlines, replace this job's runtime
     * info, followed by the subtask's runtime info; for example, lines a and b with runtime r give
     * "a\nb\nr".
     */
    protected void mergeLog(LogBean log, boolean isFinal) {
        if (isFinal) {
            for (String logStr : log.getLogList()) {
                this.logBean.addInfo(logStr);
            }
            this.logBean.addInfo(log.getRuntimeInfo());
        } else {
            String runtimeInfo = StringUtils.join(log.getLogList(), "\n") + "\n" + log.getRuntimeInfo();
            this.logBean.setRunTimeInfo(runtimeInfo);
        }

        // A blank subtask error leaves the error already stored here in place.
        if (StringUtils.isNoneBlank(log.getLastErrMsg())) {
            lastErrMsg = log.getLastErrMsg();
        }

    }

    public String getErrMsg() {
        if (StringUtils.isNoneBlank(lastErrMsg)) {
            return lastErrMsg;
        } else {
            return logBean.getLastErrMsg();
        }
    }
}
