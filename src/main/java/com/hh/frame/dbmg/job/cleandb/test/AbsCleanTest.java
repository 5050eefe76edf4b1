/*
 * Helpers for round-trip clean tests: unpack a per-database tar.gz into a local directory, run a
 * cleaner to completion on its own thread, then import that directory with ImpAllTool. Each helper
 * resolves the same directory through getTmpDir, so genFileData must run before impFileData2Db.
 */
package com.hh.frame.dbmg.job.cleandb.test;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.ClassLoadUtil;
import com.hh.frame.common.util.TarUtil;
import com.hh.frame.dbmg.ImpAllTool;
import com.hh.frame.dbmg.job.cleandb.AbsClean;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class AbsCleanTest {

	protected void genFileData(DBTypeEnum dbType) throws Exception {
		File workDir = new File(getTmpDir().getAbsolutePath());
		// 清理临时文件夹
		FileUtils.cleanDirectory(workDir);
		// 解压数据文件到临时文件
		TarUtil.unTar(getTargz(dbType), workDir, true);
	}

	protected void clearDb(AbsClean clean) throws Exception {
		// An exception from run is recorded in the cleaner's info rather than thrown, so a failed
		// clean does not abort the caller.
		Thread t = new Thread(() -> {
			try {
				clean.run();
			} catch (Exception e) {
				clean.getInfo().addErr(e);
			}
		});
		t.start();
		while (t.isAlive()) {
			Thread.sleep(1000);
		}
		System.out.println("完成数据清理.................");
	}

	protected void impFileData2Db(JdbcBean bean) throws Exception {
		ImpAllTool tool = new ImpAllTool(bean, getTmpDir().getAbsolutePath());
		tool.cleanWorkDir();
		tool.setThreadNum(5);
		tool.startRun(null);
		// Polls once a second, printing progress, until the importer reports DONE.
		while (tool.getStatus() != JobStatus.DONE) {
			System.out.println("正在初始化数据至数据库---------------");
			System.out.println(tool.getLogBean());
			System.out.println("");
			Thread.sleep(1000);
		}
		tool.cleanWorkDir();
		System.out.println(tool.getLogBean());
		System.out.println("完成数据初始化************************");
	}

	protected File getTargz(DBTypeEnum dbType) throws Exception {
		// For DBTypeEnum.mysql this resolves to mysql.tar.gz inside the class directory of
		// AbsCleanTest.
		return new File(ClassLoadUtil.getClassDir(AbsCleanTest.class) + File.separator + dbType.name() + ".tar.gz");
	}

	protected File getTmpDir() throws IOException {
		File f = new File("clean_test");
		if (!f.exists()) {
			FileUtils.forceMkdir(f);
		}
		return f;
	}
}
