/*
 * Oracle variant of the multi-table exporter: it gives AbsExpMData an OraExpDataTool for each
 * select, the oracle DB type and an optional flashback clause that stays empty until
 * setFlashbackQueryScn stores one.
 */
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

    /**
     * Null until setFlashbackQueryScn runs, and it then holds the whole clause, not just the SCN.
     */
    private String flashbackQueryStr;

    public OraExpMDataTool(JdbcBean jdbcBean, File dirFile, List<String> tabNames,
                           int linePerFile, int fetchSize, int threadNum) {
        super(jdbcBean, dirFile, tabNames, linePerFile, fetchSize, threadNum);
    }

    public OraExpMDataTool(JdbcBean jdbcBean, File dirFile, List<String> tabNames, int linePerFile,
                           int fetchSize, int threadNum, int top) {
        super(jdbcBean, dirFile, tabNames, linePerFile, fetchSize, threadNum, top);
    }

    @Override
    protected AbsExpData newExpData(String select, File dirFile, int linePerFile) throws IOException {
        return new OraExpDataTool(select, dirFile, linePerFile);
    }

    @Override
    protected DBTypeEnum getDbType() {
        return DBTypeEnum.oracle;
    }

    @Override
    protected String getFlashbackQueryStr() {
        // A null or blank value means no SCN was set, so an empty string is returned instead of
        // null.
        if (StringUtils.isNotBlank(flashbackQueryStr)) {
            return this.flashbackQueryStr;
        }
        return "";
    }

    /**
     * 设置闪回查询的 SCN
     */
    public void setFlashbackQueryScn(String scn) {
        // For scn "1000" this stores "  as of scn 1000". The argument is used exactly as given.
        this.flashbackQueryStr = "  as of scn " + scn;
    }

}
