/*
 * Base for exporters of objects that reference a table; output goes to byref.sql in the export
 * directory, and any earlier copy of that file is deleted when a directory is given.
 */
package com.hh.frame.dbmg.exp.obj.base;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 表被引用的 导出
 * 比如a 表的字段 被其他表 的外键引用了
 */
public abstract class AbsExpByRef extends AbsTabNames {

    public AbsExpByRef(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile, schema, includeList, excludeList);
        sqlFile =getSqlFile("byref.sql");

        if (dirFile != null) {
            //先删除导出文件
            FileUtils.deleteQuietly(sqlFile);
        }

    }

    public AbsExpByRef(File dirFile, String schema) throws Exception {
        this(dirFile, schema, null, null);
    }


}
