/*
 * Runs a LogMiner export for schema TEST from a fixed start SCN into a scratch directory, prints
 * the collected log lines, and then removes the directory.
 */
package com.hh.frame.dbmg.exp.data.logminer.test;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.dbmg.exp.data.logminer.LogMinerConfig;
import com.hh.frame.dbmg.exp.data.logminer.OraExpCDCSqlTool;
import com.hh.frame.test.FrameTestUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;

/**
 *
 * @Description oracle导出CDC测试类
*/
public class LogminerTest {

    //测试基于scn导出cdc语句
    @Test
    public void scn_test() throws Exception {
    	String schema = "TEST";
    	LogMinerConfig logMinerConfig = new LogMinerConfig();
    	logMinerConfig.setStartScn("51919067");
    	logMinerConfig.setReadPosition("scn");
    	List<String> includeList = new ArrayList<String>();
    	List<String> excludeList = new ArrayList<String>();
    	try {
			// expCDCSql catches its own export errors, so the test fails only when construction,
			// getting the JdbcBean or printing the log throws. The empty include and exclude lists
			// are passed through unchanged.
			OraExpCDCSqlTool oraExpCDCSqlTool = new OraExpCDCSqlTool(getTmpDir(), schema, includeList, excludeList);
			oraExpCDCSqlTool.expCDCSql(FrameTestUtil.getJdbcBean(DBTypeEnum.oracle), logMinerConfig);
			oraExpCDCSqlTool.getInfo().getLogList().forEach(s->System.out.println(s));
		}  catch (Exception e) {
			e.printStackTrace();
			Assert.assertTrue(false);
		}finally {
			if(getTmpDir().exists()) {
				FileUtils.forceDelete(getTmpDir()); 
			}
		}
    }
    
	/**
	 * Creates the relative directory ora_test in the working directory if it is absent. The
	 * finally block calls this again, so it may recreate the directory only to delete it.
	 */
	private File getTmpDir() throws IOException {
		File file = new File("ora_test");
		if(!file.exists()) {
			FileUtils.forceMkdir(file);
		}
		return file;
	}
    
}
