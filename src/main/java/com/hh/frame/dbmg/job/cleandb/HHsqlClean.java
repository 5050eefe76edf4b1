/*
 * Cleans an HHsql schema by delegating to PgsqlClean with the fixed argument "hh" and the caller's
 * cleanAll flag.
 */
package com.hh.frame.dbmg.job.cleandb;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;

/**
 * 清理HHsql Schema下的全部对象
 */
public class HHsqlClean extends PgsqlClean {

    public HHsqlClean(JdbcBean jb, LogBean info ,boolean cleanAll ) throws Exception {
        super(jb, info ,"hh" ,cleanAll);
    }

}
