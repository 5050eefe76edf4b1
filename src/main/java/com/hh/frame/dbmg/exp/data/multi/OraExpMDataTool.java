package com.hh.frame.dbmg.exp.data.multi;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.dbmg.exp.data.AbsExpData;
import com.hh.frame.dbmg.exp.data.OraExpDataTool;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OraExpMDataTool extends AbsExpMData {

    private String flashbackQueryStr;

    public OraExpMDataTool(JdbcBean jdbcBean, File dirFile, List<String> sheets,
                           int rowsPerFile, int maxPageSize, int allNum) {
        super(jdbcBean, dirFile, sheets, rowsPerFile, maxPageSize, allNum);
    }

    public OraExpMDataTool(JdbcBean jdbcBean, File dirFile, List<String> sheets, int rowsPerFile,
                           int maxPageSize, int allNum, int top) {
        super(jdbcBean, dirFile, sheets, rowsPerFile, maxPageSize, allNum, top);
    }

    @Override
    protected AbsExpData newExpData(String tablName, File htmlFile, int maxRows) throws IOException {
        AbsExpData oraExpDataTool = new OraExpDataTool(tablName, htmlFile, maxRows);
        return oraExpDataTool;
    }

    @Override
    protected DBTypeEnum getDbType() {
        return DBTypeEnum.oracle;
    }

    @Override
    protected String getFlashbackQueryStr() {
        if (StringUtils.isNotBlank(flashbackQueryStr)) {
            return this.flashbackQueryStr;
        }
        return "";
    }

    /**
     * 设置闪回查询的 SCN
     */
    public void setFlashbackQueryScn(String scn) {
        this.flashbackQueryStr = "  as of scn " + scn;
    }

}
