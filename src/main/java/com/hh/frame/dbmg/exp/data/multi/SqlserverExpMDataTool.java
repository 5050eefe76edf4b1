/*
 * SQL Server variant of the multi-table exporter: both constructors hand everything, including the
 * optional top value, to AbsExpMData, and the overrides supply a SqlServerExpDataTool for each
 * select and the sqlserver DB type.
 */
package com.hh.frame.dbmg.exp.data.multi;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.dbmg.exp.data.AbsExpData;
import com.hh.frame.dbmg.exp.data.SqlServerExpDataTool;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SqlserverExpMDataTool extends AbsExpMData {

    public SqlserverExpMDataTool(JdbcBean jdbcBean, File dirFile, List<String> tabNames,
                                 int linePerFile, int fetchSize, int threadNum) {
        super(jdbcBean, dirFile, tabNames, linePerFile, fetchSize, threadNum);
    }

    public SqlserverExpMDataTool(JdbcBean jdbcBean, File dirFile, List<String> tabNames,
                                 int linePerFile, int fetchSize, int threadNum, int top) {
        super(jdbcBean, dirFile, tabNames, linePerFile, fetchSize, threadNum, top);
    }

    @Override
    protected AbsExpData newExpData(String select, File dirFile, int linePerFile)
            throws IOException {
        // Creates one exporter per call from the select, target directory and lines-per-file
        // limit. Any IOException from construction reaches the caller.
        return new SqlServerExpDataTool(select, dirFile, linePerFile);
    }

    @Override
    protected DBTypeEnum getDbType() {
        return DBTypeEnum.sqlserver;
    }
}
