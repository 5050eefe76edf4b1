/*
 * Holds the shared settings and state of a batch of database backup jobs and reports on them as
 * one unit. The setters fill threadNum, clean, include and exclude, and setDbObjListParam copies
 * them into each JobBean's JSON parameters. A subclass's startRun turns those beans into AbrJob
 * instances collected in mgJobList. getStatus, getLogBean and getEndDate derive the batch's state
 * from the jobs in that list, while setStop raises receStop and stops every job not yet done.
 */
package com.hh.frame.dbmg;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.dbmg.job.AbrJob;
import com.hh.frame.dbmg.job.base.JobBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 备份工具类
 */
public abstract class AbsMgTool {

    protected JdbcBean jdbcBean;// 备份目标连接
    protected File dirFile;// 要同步的本地路径
    protected LogBean logBean = new LogBean();
    protected int threadNum = 5;// 线程数
    protected boolean clean = false;// 是否先清理
    protected String include;// 包括对象
    protected String exclude;// 排除对象
    /**
     * Set by setStop and never cleared here; a subclass can check it to skip launching jobs once a
     * stop has been requested.
     */
    protected boolean receStop = false;
    /**
     * Read only by getStatus: when false, a finished job that carries an error message ends the
     * whole batch.
     */
    protected boolean isParallel = true;//是否为并发执行
    protected List<AbrJob> mgJobList = new ArrayList<AbrJob>();// 对象备份任务列表

    public AbsMgTool(JdbcBean jdbcBean, String localDir) {
        this.jdbcBean = jdbcBean;
        this.dirFile = new File(localDir);
    }

    public void setThreadNum(int threadNum) {
        this.threadNum = threadNum;
    }

    public void setClean(boolean clean) {
        this.clean = clean;
    }

    public void setInclude(String include) {
        this.include = include;
    }

    public void setExclude(String exclude) {
        this.exclude = exclude;
    }

    /**
     * Writes the options into each bean's JSON parameters in place. threadNum is always written,
     * include and exclude only when not blank, and clean only when true, so existing values
     * survive otherwise. A null list is ignored.
     */
    protected void setDbObjListParam(List<JobBean> dbObjBeanList) {
        if (dbObjBeanList != null) {
            for (JobBean dbObjBean : dbObjBeanList) {
                dbObjBean.getJsonParam().set("threadNum", threadNum);
                if (StringUtils.isNotBlank(include)) {
                    dbObjBean.getJsonParam().set("include", include);
                }
                if (StringUtils.isNotBlank(exclude)) {
                    dbObjBean.getJsonParam().set("exclude", exclude);
                }
                if (clean) {
                    dbObjBean.getJsonParam().set("clean", true);
                }
            }
        }
    }

    /**
     * 开始执行
     */
    abstract void startRun(List<JobBean> dbObjBeanList);

    public void setStop() {
        // Only the first call logs, since receStop stays true afterwards.
        if(!receStop){
            logBean.addInfo("调用了结束命令...");
        }
        receStop = true;
        for (AbrJob mgJob : mgJobList) {
            if (mgJob.getStatus() != JobStatus.DONE) {
                mgJob.setStop();
            }
        }
    }

    public boolean isRunning() {
        return getStatus() == JobStatus.RUNNING;
    }

    /**
     * Checks in order: no jobs gives PREPARE, any running job gives RUNNING, and all jobs DONE
     * gives DONE. Otherwise, in serial mode a DONE job with an error message gives DONE, while in
     * parallel mode the second loop breaks at once. Example: three parallel jobs, two DONE and one
     * neither running nor done, gives PREPARE.
     */
    public JobStatus getStatus() {
        if (mgJobList.size() == 0) {
            return JobStatus.PREPARE;
        }
        boolean doneFlag = true;
        //若有在运行的，则返回运行中
        for (AbrJob job : mgJobList) {
            if (job.isRunning()) {
                return JobStatus.RUNNING;
            }
            if (job.getStatus() != JobStatus.DONE) {
                doneFlag = false;
            }
        }
        if (doneFlag) {
            return JobStatus.DONE;
        }
        //串行下若有错误的，则结束
        for(AbrJob j:mgJobList){
            if(isParallel){
                break;
            }
            if(j.getStatus()==JobStatus.DONE&&StringUtils.isNotBlank(j.getErrMsg())){
                return JobStatus.DONE;
            }
        }
        return JobStatus.PREPARE;
    }

    public LogBean getLogBean() {
        if(mgJobList.size()==0){
            return logBean;
        }
        // Logs of finished jobs come first, then a blank line, then those of unfinished jobs, and
        // the joined text becomes logBean's run-time info.
        StringBuffer doneInfo=new StringBuffer();
        StringBuffer runningInfo=new StringBuffer();
        for(AbrJob j: mgJobList){
            if(j.getStatus()!=JobStatus.DONE){
                runningInfo.append(j.getLogBean()).append("\n");
            }else{
                doneInfo.append(j.getLogBean()).append("\n");
            }
        }
        doneInfo.append("\n").append(runningInfo);
        logBean.setRunTimeInfo(doneInfo.toString());
        return logBean;
    }

    public String getInfo() {
        return getLogBean().toString();
    }

    public String getErr() {
        return getLogBean().getLastErrMsg();
    }

    public Date getEndDate() {
        if (getStatus() != JobStatus.DONE) {
            return null;
        }
        // Latest end date among the jobs, ignoring jobs without one; null when no job has one.
        List<Date> endDateList = mgJobList.stream().map(AbrJob::getEndDate).filter(Objects::nonNull).sorted().collect(Collectors.toList());
        return endDateList.size() > 0 ? endDateList.get(endDateList.size() - 1) : null;
    }

    public List<AbrJob> getMgJobList() {
        return mgJobList;
    }
}
