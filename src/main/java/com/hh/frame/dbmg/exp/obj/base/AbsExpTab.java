/*
 * Base for table exporters that write to tab.sql in the export directory when one is given, and
 * that must list table names for a connection through getTabNames as well as export them.
 */
package com.hh.frame.dbmg.exp.obj.base;

import java.io.File;
import java.sql.Connection;
import java.util.List;

public abstract class AbsExpTab extends AbsTabNames {


    public AbsExpTab(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile, schema, includeList, excludeList);

        if (dirFile != null) {
            //建立导出 文件
            sqlFile=getSqlFile("tab.sql");
        }
    }

    @Override
    public abstract void expObj(Connection conn);

    public abstract List<String> getTabNames(Connection connection);
}
