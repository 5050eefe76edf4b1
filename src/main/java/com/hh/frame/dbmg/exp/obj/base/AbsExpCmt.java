/*
 * Base for comment exporters whose output goes to cmt.sql; both constructors resolve that path and
 * delete the old file, which needs a non-null export directory because getSqlFile reads it.
 */
package com.hh.frame.dbmg.exp.obj.base;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public abstract class AbsExpCmt extends AbsTabNames {


    public AbsExpCmt(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile, schema, includeList, excludeList);
        sqlFile=getSqlFile("cmt.sql");
        //先删除绑定文件
        FileUtils.deleteQuietly(sqlFile);
    }

    public AbsExpCmt(File dirFile, String schema) throws Exception {
        super(dirFile, schema);
        sqlFile=getSqlFile("cmt.sql");
        //先删除绑定文件
        FileUtils.deleteQuietly(sqlFile);
    }

}
