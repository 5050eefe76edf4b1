/*
 * Runs an export from the command line: parses arguments, builds an ExpAllTool on the JDBC
 * settings and local directory, logs the masked arguments and, with -c, cleans that directory. It
 * starts the tool with jobs parsed from -t, or an empty list when -t is blank, then reports
 * progress until the status is DONE and saves the final log.
 */
package com.hh.frame.dbmg.cmd;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.dbmg.ExpAllTool;
import com.hh.frame.dbmg.job.base.JobBean;
import com.hh.frame.dbmg.job.base.JobEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 命令行导出工具启动器
 */
public class ExpMain extends BaseExpRun {

    public static void main(String[] args) throws Exception {
        ExpMain main = new ExpMain();
        main.dealArgs(args);

        ExpAllTool tool = new ExpAllTool(jdbcBean, dirFile.getAbsolutePath());
        tool.getLogBean().addInfo("运行参数：" + getArgsForLog(args));
        if (clean) {
            tool.cleanLocalDir();
        }

        List<JobBean> jobBeanList = new ArrayList<>();

        if (StringUtils.isNotBlank(dbObj)) {
            jobBeanList.addAll(main.getJobBeanList(JobEnum.exp, dbObj));
        }

        setToolCommonParam(tool);

        tool.startRun(jobBeanList);

        // Prints the log each second; a STOP file asks the tool to stop and is deleted so it is
        // acted on once.
        while (tool.getStatus() != JobStatus.DONE) {
            System.out.println(tool.getLogBean());
            System.out.println("");
            if (stopIt()) {
                tool.setStop();
                FileUtils.forceDelete(new File("STOP"));
            }
            Thread.sleep(1000);
        }
        // Written in the current working directory, replacing any earlier exp.log.
        File file = new File("exp.log");
        System.out.println(tool.getLogBean());
        FileUtils.writeStringToFile(file, tool.getLogBean().toString(), "utf-8");
    }
}
