package com.hh.frame.dbmg.exp.data.multi;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.dbmg.exp.data.AbsExpData;
import com.hh.frame.dbmg.exp.data.OscarExpDataTool;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class OscarExpMDataTool extends AbsExpMData {

    public OscarExpMDataTool(JdbcBean jdbcBean, File dirFile, List<String> sheets,
                             int rowsPerFile, int maxPageSize, int allNum) {
        super(jdbcBean, dirFile, sheets, rowsPerFile, maxPageSize, allNum);
    }

    public OscarExpMDataTool(JdbcBean jdbcBean, File dirFile, List<String> sheets, int rowsPerFile,
                             int maxPageSize, int allNum, int top) {
        super(jdbcBean, dirFile, sheets, rowsPerFile, maxPageSize, allNum, top);
    }

    @Override
    protected AbsExpData newExpData(String tablName, File htmlFile, int maxRows)
            throws IOException {
        return new OscarExpDataTool(tablName, htmlFile, maxRows);
    }

    @Override
    protected DBTypeEnum getDbType() {
        return DBTypeEnum.oscar;
    }
}
