/*
 * Exports a database into a local directory by turning export requests into export jobs, each
 * started on its own thread. The constructor makes sure the directory exists. startRun optionally
 * empties it, builds a default set of four requests when none is given, passes the shared options
 * through setDbObjListParam, maps each request to ExpTabJob, ExpDataJob or ExpOtherJob, and starts
 * the jobs unless a stop was requested meanwhile. Progress and errors go to the inherited logBean,
 * which the parent later combines with the jobs' own logs.
 */
package com.hh.frame.dbmg;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.dbmg.job.AbrJob;
import com.hh.frame.dbmg.job.AbrMgJob;
import com.hh.frame.dbmg.job.base.DbObjEnum;
import com.hh.frame.dbmg.job.base.JobBean;
import com.hh.frame.dbmg.job.base.JobEnum;
import com.hh.frame.dbmg.job.exp.ExpDataJob;
import com.hh.frame.dbmg.job.exp.ExpOtherJob;
import com.hh.frame.dbmg.job.exp.ExpTabJob;
import com.hh.frame.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ExpAllTool extends AbsMgTool {

    public ExpAllTool(JdbcBean jdbcBean, String localDir) throws Exception {
        super(jdbcBean, localDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
    }

    //清空目录
    public void cleanLocalDir() throws IOException {
        logBean.addInfo("覆盖模式备份,正在清理......");
        // listFiles returns null when the path is not a readable directory, so nothing is deleted
        // then; forceDelete removes subdirectories together with their contents.
        File[] fileArr = dirFile.listFiles();
        if (fileArr == null) {
            return;
        }
        for (File file : fileArr) {
            FileUtils.forceDelete(file);
        }
    }

    @Override
    public void startRun(List<JobBean> dbObjBeanList) {

        try {
            //1、准备操作目录、运行logBean信息
            if (dirFile.list().length != 0 && clean) {
                this.cleanLocalDir();
            }
            //2、拼接任务参数
            if (dbObjBeanList == null || dbObjBeanList.size() == 0) {
                // Default request set: table structure with indexes, primary, unique and foreign
                // keys and comments; check constraints as a separate table job; table data; and
                // other objects.
                dbObjBeanList = new ArrayList<JobBean>();
                //配置表元数据
                JsonObject tab = new JsonObject();
                tab.set("subs", DbObjEnum.DbSubObjEnum.tab + "," + DbObjEnum.DbSubObjEnum.index + "," + DbObjEnum.DbSubObjEnum.pk + "," + DbObjEnum.DbSubObjEnum.uk + "," + DbObjEnum.DbSubObjEnum.fk + "," + DbObjEnum.DbSubObjEnum.cmt);
                JobBean tabObj = new JobBean("导出表结构相关", JobEnum.exp, DbObjEnum.TAB);
                tabObj.setJsonParam(tab);
                dbObjBeanList.add(tabObj);

                //配置表约束
                JsonObject ck = new JsonObject();
                ck.set("subs", DbObjEnum.DbSubObjEnum.ck.name());
                JobBean ckObj = new JobBean("导出表约束", JobEnum.exp, DbObjEnum.TAB);
                ckObj.setJsonParam(ck);
                dbObjBeanList.add(ckObj);

                //配置表数据
                dbObjBeanList.add(new JobBean("导出表数据", JobEnum.exp, DbObjEnum.DATA));
                //配置非表数据
                dbObjBeanList.add(new JobBean("导出其它非表数据对象", JobEnum.exp, DbObjEnum.OTHER));
                logBean.addInfo("备份数据库所有对象,包括" + DbObjEnum.TAB.getDisplayName() + "," + DbObjEnum.DATA.getDisplayName() + "," + DbObjEnum.OTHER.getDisplayName());
            }
            this.setDbObjListParam(dbObjBeanList);
            //3、根据任务参数配置任务执行实现类
            logBean.addInfo("开始配置数据备份任务");
            for (JobBean jobBean : dbObjBeanList) {
                AbrMgJob mgJob = null;
                if (jobBean.getDbObjEnum() == null || jobBean.getJobEnum() == null) {
                    continue;
                }
                if (jobBean.getJobEnum() == JobEnum.exp) {
                    if (jobBean.getDbObjEnum() == DbObjEnum.TAB) {
                        mgJob = new ExpTabJob();
                    } else if (jobBean.getDbObjEnum() == DbObjEnum.DATA) {
                        mgJob = new ExpDataJob();
                    } else if (jobBean.getDbObjEnum() == DbObjEnum.OTHER) {
                        mgJob = new ExpOtherJob();
                    }
                }
                if (mgJob != null) {
                    mgJob.setJobName(jobBean.getJobName());
                    // Each job is given the absolute output directory before initData reads its
                    // parameters.
                    jobBean.getJsonParam().set("dir", dirFile.getAbsolutePath());
                    mgJob.initData(jdbcBean, jobBean.getJsonParam());
                    mgJobList.add(mgJob);
                } else {
                    // Requests that are not exports of TAB, DATA or OTHER get no job and are only
                    // logged.
                    logBean.addInfo(jobBean.getJobEnum() + "[" + jobBean.getDbObjEnum() + "] 不属于备份数据对象");
                    continue;
                }
            }
            // A stop requested while jobs were being configured leaves them in mgJobList but never
            // started.
            if (receStop) {
                return;
            }
            //4、启动任务
            logBean.addInfo("启动数据备份任务");
            // All jobs start together, each in a new thread, and startRun returns without waiting
            // for them.
            for (AbrJob expJob : mgJobList) {
                new Thread(expJob).start();
            }
        } catch (Exception e) {
            logBean.addErr(e);
        }
    }
}
