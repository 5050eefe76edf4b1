/*
 * Base for index exporters writing to index.sql when a directory is given; unlike the constraint
 * and comment exporters it leaves an existing file in place, which delSqlFile can remove.
 */
package com.hh.frame.dbmg.exp.obj.base;

import java.io.File;
import java.util.List;

public abstract class AbsExpIndex extends AbsTabNames {

    public AbsExpIndex(File dirFile, String schema) throws Exception {
        this(dirFile, schema,null,null);
    }

    public AbsExpIndex(File dirFile, String schema,List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile, schema, includeList, excludeList);
        if (this.dirFile != null) {
            //设置导出文件
            sqlFile=getSqlFile("index.sql");
        }

    }


}
