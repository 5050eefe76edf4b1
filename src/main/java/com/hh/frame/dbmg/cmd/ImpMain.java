/*
 * Runs an import from the command line: parses arguments, builds an ImpAllTool on the JDBC
 * settings and backup directory, logs the masked arguments, and sets the work directory from -w.
 * With -c it cleans that work directory, then starts the tool with jobs from -t, or an empty list
 * when -t is blank, and reports progress until the status is DONE before saving imp.log.
 */
package com.hh.frame.dbmg.cmd;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.dbmg.ImpAllTool;
import com.hh.frame.dbmg.job.base.JobBean;
import com.hh.frame.dbmg.job.base.JobEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 命令行导入工具启动器
 */
public class ImpMain extends BaseImpRun {


    public static void main(String[] args) throws Exception {
        ImpMain main = new ImpMain();
        main.dealArgs(args);
        ImpAllTool tool = new ImpAllTool(jdbcBean, dirFile.getAbsolutePath());
        tool.getLogBean().addInfo("运行参数：" + getArgsForLog(args));
        // Set before cleanWorkDir so the clean acts on the -w directory rather than the tool's own
        // setting.
        tool.setWorkDir(main.workDir);
        if (clean) {
            tool.cleanWorkDir();
        }

        List<JobBean> dbObjBeanList = new ArrayList<>();
        if (StringUtils.isNotBlank(dbObj)) {
            dbObjBeanList.addAll(main.getJobBeanList(JobEnum.imp, dbObj));
        }

        setToolCommonParam(tool);
        tool.startRun(dbObjBeanList);

        // Prints the log each second; a STOP file requests a stop and is deleted so it is acted on
        // once.
        while (tool.getStatus() != JobStatus.DONE) {
            System.out.println(tool.getLogBean());
            System.out.println("");
            if (stopIt()) {
                tool.setStop();
                FileUtils.forceDelete(new File("STOP"));
            }
            Thread.sleep(1000);
        }
        File file = new File("imp.log");
        System.out.println(tool.getLogBean());
        FileUtils.writeStringToFile(file, tool.getLogBean().toString(), "utf-8");
    }
}
