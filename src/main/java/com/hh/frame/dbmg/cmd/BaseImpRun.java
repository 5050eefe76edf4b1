/*
 * Registers the import-only -w work directory and -c options on the shared option set, lets
 * BaseRun parse, then reads -w.
 */
package com.hh.frame.dbmg.cmd;

import org.apache.commons.cli.Options;

/**
 * 导入Job基类命令行用法封装
 */
public abstract class BaseImpRun extends BaseRun {

    /**
     * Relative default, used when -w is absent; ImpMain hands it to the tool.
     */
    protected String workDir = "workDir";

    @Override
    protected void dealArgs(String[] args) throws Exception {
        getOptions();
        super.setHelpMsg("H2 db import tool");
        super.dealArgs(args);
        if (line.hasOption('w')) {
            workDir = line.getOptionValue('w');
        }
    }

    protected static Options getOptions() {
        options.addOption("w", "work dir", true, "数据恢复时工作目录,默认当前目录workDir");
        options.addOption("c", "clean", false, "清理模式,恢复前先清空工作目录(-w 所指目录)");
        return options;
    }
}
