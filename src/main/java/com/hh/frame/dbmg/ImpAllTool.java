/*
 * Builds and runs a database restore from a local dump directory. startRun takes the caller's job
 * beans, or a default ordered list from genAllJobBeanList chosen by the target database type when
 * none are given. It turns each bean into an import or Oracle compile job configured with the JDBC
 * bean, job name, work directory and dump directory path, and queues it in mgJobList. A background
 * thread then runs the queued jobs one by one in list order, stopping at the first one that
 * reports a stop or an error message.
 */
package com.hh.frame.dbmg;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.dbmg.job.AbrJob;
import com.hh.frame.dbmg.job.base.DbObjEnum;
import com.hh.frame.dbmg.job.base.JobBean;
import com.hh.frame.dbmg.job.base.JobEnum;
import com.hh.frame.dbmg.job.imp.AbsImpJob;
import com.hh.frame.dbmg.job.imp.ImpDataJob;
import com.hh.frame.dbmg.job.imp.ImpOtherJob;
import com.hh.frame.dbmg.job.imp.ImpTabJob;
import com.hh.frame.dbmg.job.other.OraObjCompileJob;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 导入所有 - 如TAB 索引 约束 数据 注释 等
 * 最大限度还原数据库结构
 */
public class ImpAllTool extends AbsMgTool {
    /**
     * The default is a relative path, so it resolves against the process working directory; a
     * blank value means jobs keep their own work directory and cleanWorkDir does nothing.
     */
    private String workDir = "workDir";
    private final DBTypeEnum dbTypeEnum;

    /**
     * Fails fast when the directory in dirFile is missing or has no entries, so a restore never
     * starts on nothing; the database type is read once here and drives genAllJobBeanList.
     */
    public ImpAllTool(JdbcBean jdbcBean, String localDir) throws Exception {
        super(jdbcBean, localDir);
        this.isParallel = false;

        if (!dirFile.exists()) {
            throw new Exception("目录" + dirFile.getAbsolutePath() + "不存在");
        }
        if (dirFile.list().length == 0) {
            throw new Exception("目录为空,无数据恢复");
        }
        dbTypeEnum = DriverUtil.getDbType(this.jdbcBean);
    }

    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }

    /**
     * Deletes every entry inside the work directory, recursively through FileUtils.forceDelete,
     * but keeps the directory itself; it is skipped when workDir is blank or does not exist.
     */
    public void cleanWorkDir() throws IOException {
        if (StringUtils.isNotBlank(workDir)) {
            File file = new File(this.workDir);
            if (file.exists()) {
                logBean.addInfo("覆盖模式恢复,正在清理恢复日志......");
                for (File f : file.listFiles()) {
                    FileUtils.forceDelete(f);
                }
            }
        }
    }

    @Override
    public void startRun(List<JobBean> jobBeanList) {
        try {
            // Cleanup happens before any job is built, when the inherited clean flag is set.
            if (clean) {
                cleanWorkDir();
            }

            // A null or empty list means restore everything, in the default order from
            // genAllJobBeanList.
            if (jobBeanList == null || jobBeanList.size() == 0) {
                jobBeanList = genAllJobBeanList();
                logBean.addInfo("恢复数据库所有对象,包括TAB,DATA,OTHER");
            }

            setDbObjListParam(jobBeanList);
            logBean.addInfo("开始配置数据恢复任务");
            for (JobBean jobBean : jobBeanList) {
                AbsImpJob mgJob = null;
                if (jobBean.getDbObjEnum() == null || jobBean.getJobEnum() == null) {
                    continue;
                }
                if (jobBean.getJobEnum() == JobEnum.imp) {
                    if (jobBean.getDbObjEnum() == DbObjEnum.TAB) {
                        mgJob = new ImpTabJob();
                    } else if (jobBean.getDbObjEnum() == DbObjEnum.DATA) {
                        mgJob = new ImpDataJob();
                    } else if (jobBean.getDbObjEnum() == DbObjEnum.OTHER) {
                        mgJob = new ImpOtherJob();
                    }
                }

                // Compile jobs get only the JDBC bean and the name, with no JSON parameters, and
                // are queued directly.
                if (jobBean.getJobEnum() == JobEnum.oraobj_compile) {
                    OraObjCompileJob oraObjCompileJob = new OraObjCompileJob();
                    oraObjCompileJob.initData(jdbcBean);
                    oraObjCompileJob.setJobName(jobBean.getJobName());
                    mgJobList.add(oraObjCompileJob);
                    continue;
                }

                if (mgJob != null) {
                    mgJob.setJobName(jobBean.getJobName());
                    if (StringUtils.isNotBlank(this.workDir)) {
                        mgJob.setWorkDir(this.workDir);
                    }

                    // Every import job's parameters get the absolute dump directory under the key
                    // dir before initData reads them.
                    jobBean.getJsonParam().set("dir", this.dirFile.getAbsolutePath());
                    mgJob.initData(jdbcBean, jobBean.getJsonParam());
                    mgJobList.add(mgJob);
                } else {
                    // Import beans with another object type, and beans of other job kinds, are
                    // logged and left out of the queue.
                    logBean.addInfo(jobBean.getJobEnum() + "[" + jobBean.getDbObjEnum() + "] 不属于恢复数据对象");
                    continue;
                }
            }
            // If a stop was requested while configuring, the queued jobs are never started.
            if (receStop) {
                return;
            }
            logBean.addInfo("启动数据恢复任务");
            // Jobs run on a separate thread, so startRun returns right after starting it;
            // SleepUtil.sleep10 delays the first job.
            new Thread(() -> {
                SleepUtil.sleep10();
                for (AbrJob impJob : mgJobList) {
                    impJob.run();
                    // Stopping at the first stop request or non-blank error keeps later jobs, such
                    // as index creation, from running after a failed step.
                    if (impJob.isReceStop() || StringUtils.isNotBlank(impJob.getErrMsg())) {
                        break;
                    }
                }
            }).start();
        } catch (Exception e) {
            // Setup exceptions are logged rather than thrown, so callers see them only through
            // logBean.
            logBean.addErr(e);
        }
    }

    /**
     * Builds the default restore order: types, table structures, data, other non-table objects,
     * table extras such as indexes and constraints, then on Oracle materialized views with their
     * logs and compile jobs. Because data comes before the table extras, rows are loaded before
     * those extras are created.
     */
    private List<JobBean> genAllJobBeanList() {
        List<JobBean> jobBeanList = new ArrayList<>();
        // Types go first; typebody joins the same job's subs when supported, giving subs
        // "type,typebody", otherwise just "type".
        if (DbObjEnum.OTHER.isContains(dbTypeEnum, DbObjEnum.DbSubObjEnum.type)) {
            JobBean typeBean = new JobBean("导入类型", JobEnum.imp, DbObjEnum.OTHER);
            if (DbObjEnum.OTHER.isContains(dbTypeEnum, DbObjEnum.DbSubObjEnum.typebody)) {
                typeBean.getJsonParam().set("subs", DbObjEnum.DbSubObjEnum.type + "," + DbObjEnum.DbSubObjEnum.typebody);
            } else {
                typeBean.getJsonParam().set("subs", DbObjEnum.DbSubObjEnum.type.name());
            }
            jobBeanList.add(typeBean);
        }

        if (DbObjEnum.TAB.isContains(dbTypeEnum, DbObjEnum.DbSubObjEnum.tab)) {
            JobBean tabBean = new JobBean("导入表结构", JobEnum.imp, DbObjEnum.TAB);
            tabBean.getJsonParam().set("subs", DbObjEnum.DbSubObjEnum.tab.name());
            jobBeanList.add(tabBean);
        }

        // The data job is added for every database type and carries no subs parameter.
        JobBean dataBean = new JobBean("导入数据", JobEnum.imp, DbObjEnum.DATA);
        jobBeanList.add(dataBean);

        DbObjEnum.DbSubObjEnum[] otherSubObj = DbObjEnum.OTHER.getDbSubObjJobs(dbTypeEnum);
        List<DbObjEnum.DbSubObjEnum> enableSubObjList = new ArrayList<>();
        for (DbObjEnum.DbSubObjEnum dbSubObjEnum : otherSubObj) {
            // Types are already handled above, and on Oracle materialized views and their logs are
            // held back for the job added near the end.
            if (dbSubObjEnum != DbObjEnum.DbSubObjEnum.typebody
                    && dbSubObjEnum != DbObjEnum.DbSubObjEnum.type
                    && !(dbTypeEnum == DBTypeEnum.oracle &&
                    (dbSubObjEnum == DbObjEnum.DbSubObjEnum.mviewlog || dbSubObjEnum == DbObjEnum.DbSubObjEnum.mview))
            ) {
                enableSubObjList.add(dbSubObjEnum);
            }
        }
        if (enableSubObjList.size() > 0) {
            JobBean otherBean = new JobBean("导入其它非表对象", JobEnum.imp, DbObjEnum.OTHER);
            otherBean.getJsonParam().set("subs", StringUtils.join(enableSubObjList, ","));
            jobBeanList.add(otherBean);
        }

        // The list is reused for table sub-objects, taking all except tab itself, which the
        // structure job above covers.
        enableSubObjList.clear();
        for (DbObjEnum.DbSubObjEnum dbSubObjEnum : DbObjEnum.TAB.getDbSubObjJobs(dbTypeEnum)) {
            if (dbSubObjEnum != DbObjEnum.DbSubObjEnum.tab) {
                enableSubObjList.add(dbSubObjEnum);
            }
        }
        if (enableSubObjList.size() > 0) {
            JobBean tabInfoBean = new JobBean("导入表索引/主键/唯一键/约束/外键/注释", JobEnum.imp, DbObjEnum.TAB);
            tabInfoBean.getJsonParam().set("subs", StringUtils.join(enableSubObjList, ","));
            jobBeanList.add(tabInfoBean);
        }

        // On Oracle, materialized view logs and views are restored after all tables, data and
        // constraints, followed by object compilation.
        if (dbTypeEnum == DBTypeEnum.oracle) {
            JobBean mvlogBean = new JobBean("导入物化视图和物化视图日志", JobEnum.imp, DbObjEnum.OTHER);
            mvlogBean.getJsonParam().set("subs", DbObjEnum.DbSubObjEnum.mviewlog.name() + "," + DbObjEnum.DbSubObjEnum.mview.name());
            jobBeanList.add(mvlogBean);

            JobBean compileBean = new JobBean("Oracle对象编译", JobEnum.oraobj_compile);
            jobBeanList.add(compileBean);
        }

        if (dbTypeEnum == DBTypeEnum.oracle) {
            JobBean compileBean = new JobBean("Oracle对象编译", JobEnum.oraobj_compile);
            jobBeanList.add(compileBean);
        }
        return jobBeanList;
    }

}
