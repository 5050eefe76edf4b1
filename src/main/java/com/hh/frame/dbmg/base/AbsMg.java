/*
 * Base job type holding the dump directory for subclasses, plus the public marker constant
 * null_flag.
 */
package com.hh.frame.dbmg.base;

import com.hh.frame.common.base.BaseJob;

import java.io.File;

public abstract class AbsMg extends BaseJob {
    protected File dirFile;
    public static final String null_flag = "____null";

    public AbsMg(File dirFile) {
        this.dirFile = dirFile;
    }
}
