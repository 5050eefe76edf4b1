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
                                 int rowsPerFile, int maxPageSize, int allNum) {
        super(jdbcBean, dirFile, tabNames, rowsPerFile, maxPageSize, allNum);
    }

    public SqlserverExpMDataTool(JdbcBean jdbcBean, File dirFile, List<String> tabNames,
                                 int rowsPerFile, int maxPageSize, int allNum, int top) {
        super(jdbcBean, dirFile, tabNames, rowsPerFile, maxPageSize, allNum, top);
    }

    @Override
    protected AbsExpData newExpData(String tablName, File htmlFile, int maxRows)
            throws IOException {
        AbsExpData sqlServerExpDataTool = new SqlServerExpDataTool(tablName, htmlFile, maxRows);
        return sqlServerExpDataTool;
    }

    @Override
    protected DBTypeEnum getDbType() {
        return DBTypeEnum.sqlserver;
    }
}
