/*
 * Adds the clean option (-c) to the shared static option set before BaseRun parses, so export
 * launchers accept it.
 */
package com.hh.frame.dbmg.cmd;

import org.apache.commons.cli.Options;

/**
 * 导出Job基类命令行用法封装
 */
public abstract class BaseExpRun extends BaseRun {

    @Override
    protected void dealArgs(String[] args) throws Exception {
        getOptions();
        super.setHelpMsg("H2 db import tool");
        super.dealArgs(args);
    }

    protected static Options getOptions() {
        options.addOption("c", "clean", false, "清理模式,备份前先清空目录");
        return options;
    }

}
