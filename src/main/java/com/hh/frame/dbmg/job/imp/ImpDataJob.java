/*
 * Imports table data from a dump directory in which each subdirectory holds one table. doJob
 * selects table directories through the include and exclude lists and, in clean mode, deletes
 * their progress under the working directory. It then picks an AbsImpData implementation from the
 * target type and the source type recorded in the dump. That tool runs on its own thread, and its
 * log is polled into this job's log until it leaves RUNNING.
 */
package com.hh.frame.dbmg.job.imp;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.ListUtil;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.dbmg.imp.data.AbsImpData;
import com.hh.frame.dbmg.imp.data.Db2ImpDataTool;
import com.hh.frame.dbmg.imp.data.DmImpDataTool;
import com.hh.frame.dbmg.imp.data.InformixImpDataTool;
import com.hh.frame.dbmg.imp.data.KingbaseImpDataTool;
import com.hh.frame.dbmg.imp.data.MongoImpDataTool;
import com.hh.frame.dbmg.imp.data.MysqlImpDataTool;
import com.hh.frame.dbmg.imp.data.Ora2MysqlImpDataTool;
import com.hh.frame.dbmg.imp.data.Ora2PGImpDataTool;
import com.hh.frame.dbmg.imp.data.OraImpDataTool;
import com.hh.frame.dbmg.imp.data.OscarImpDataTool;
import com.hh.frame.dbmg.imp.data.Pg2OraImpDataTool;
import com.hh.frame.dbmg.imp.data.PgImpDataTool;
import com.hh.frame.dbmg.imp.data.SqlServerImpDataTool;
import com.hh.frame.dbmg.job.base.DbObjEnum;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ImpDataJob extends AbsImpJob {

	/**
	 * Passed to every import tool as the commit size. Job parameters don't change it, unlike
	 * threadNum.
	 */
	private int commitLineNum = 100;
	private int threadNum = 5;
	
	@Override
	public DbObjEnum getDbObjEnum() {
		return DbObjEnum.DATA;
	}
	
	@Override
	public void doJob(){
		try {
			if(jobJsonParam.contains("threadNum")) {
				threadNum = jobJsonParam.getInt("threadNum");
			}
			List<String> allTabDirNames = new ArrayList<String>();
			File dirFile = new File(localDir);
			// File.listFiles returns null when localDir is not a readable directory. The loop
			// below then throws, and the outer catch logs the error.
			File[] tabDirs = dirFile.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
			for(File file : tabDirs) {
				allTabDirNames.add(file.getName());
			}
			// Sorts the names in natural String order, so tables are listed alphabetically by
			// directory name.
			Collections.sort(allTabDirNames, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o1.compareTo(o2);
				}
				
			});
			// Include and exclude filtering runs on the list returned by getObjNameList. The
			// result goes through getDirNameList before it is used to find directories.
			allTabDirNames = getObjNameList(allTabDirNames);
			// includeList is overwritten: it becomes its overlap with the names present on disk,
			// or every name when no include list was given.
			if(includeList!=null && !includeList.isEmpty()) {
				includeList = ListUtil.retainAll(allTabDirNames ,includeList, true);
			}else {
				includeList = allTabDirNames;
			}
			List<String> tabDirNames = includeList;
			if(excludeList!=null && excludeList.size()!=0) {
				tabDirNames = ListUtil.removeAll(tabDirNames, excludeList, true);
			}
			tabDirNames = getDirNameList(tabDirNames);
			// With nothing left after filtering, the job logs this and returns before creating any
			// tool.
			if(tabDirNames.size()==0) {
				logBean.addInfo("没有表需要导入...");
				return;
			}
			File wDir = getWdir();
			logBean.addInfo("从目录("+this.localDir+")将表数据导入\n"+"\t\t\t\t\t\t\t至数据库("+jdbcBean.getDbUrl()+")");
			// Clean mode deletes each selected table's folder under the working directory.
			// Otherwise those folders stay as they are for the tool to use.
			if(clean) {
				logBean.addInfo("启动重新导入模式...");
				for(String tabDirName : tabDirNames) {
					FileUtils.deleteQuietly(new File(wDir,tabDirName));
				}
			}else {
				logBean.addInfo("启动继续导入模式...");
				
			}
			AbsImpData impDataTool = null;
			DBTypeEnum dirDbType = null;
			// The file holds the source type's enum name. valueOf needs an exact constant name (a
			// trailing newline would fail), and the resulting exception is caught below.
			File dbTypeFile = new File(this.localDir,DBTYPE_FILE_NAME);
			if(dbTypeFile.exists()) {
				dirDbType = DBTypeEnum.valueOf(FileUtils.readFileToString(dbTypeFile, "utf-8"));
			}
			// Maps each selected table directory to an empty policy list.
			Map<File, List<Object[]>> maskMap = getMaskPolicy(tabDirNames);
			// A source type that differs from the target supports only four pairs. Example: an
			// oracle dump into hhdb or pgsql uses Ora2PGImpDataTool, while any other pair leaves
			// the tool null.
			if(dirDbType!=null && dirDbType!=dbTypeEnum) {
				if(dirDbType == DBTypeEnum.oracle && (dbTypeEnum==DBTypeEnum.hhdb || dbTypeEnum==DBTypeEnum.pgsql)) {
					impDataTool = new Ora2PGImpDataTool(wDir, maskMap, this.jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.oracle && (dirDbType==DBTypeEnum.hhdb || dirDbType==DBTypeEnum.pgsql)) {
					impDataTool = new Pg2OraImpDataTool(wDir, maskMap, this.jdbcBean, threadNum, commitLineNum);
				}else if(dirDbType == DBTypeEnum.oracle && dbTypeEnum==DBTypeEnum.mysql) {
					impDataTool = new Ora2MysqlImpDataTool(wDir, maskMap, this.jdbcBean, threadNum, commitLineNum);
				}else if(dirDbType == DBTypeEnum.oracle && dbTypeEnum==DBTypeEnum.dm) {
					// Oracle into dm uses the same tool as a dm-to-dm import.
					impDataTool = new DmImpDataTool(wDir, maskMap, this.jdbcBean, threadNum, commitLineNum);
				}
			}else {
				// With no type file, or a matching source type, the tool depends only on the
				// target type.
				if(dbTypeEnum == DBTypeEnum.oracle) {
					impDataTool = new OraImpDataTool(wDir, maskMap, this.jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.sqlserver) {
					impDataTool = new SqlServerImpDataTool(wDir, maskMap, this.jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.mysql) {
					impDataTool = new MysqlImpDataTool(wDir, maskMap, this.jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.mongodb) {
					impDataTool = new MongoImpDataTool(wDir, maskMap, this.jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.hhdb || dbTypeEnum == DBTypeEnum.pgsql) {
					impDataTool = new PgImpDataTool(wDir, maskMap, this.jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.db2) {
					impDataTool = new Db2ImpDataTool(wDir, maskMap, this.jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.dm) {
					impDataTool = new DmImpDataTool(wDir, maskMap, this.jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.oscar) {
					impDataTool = new OscarImpDataTool(wDir, maskMap, this.jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.kingbase) {
					impDataTool = new KingbaseImpDataTool(wDir, maskMap, this.jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.informix) {
					impDataTool = new InformixImpDataTool(wDir, maskMap, this.jdbcBean, threadNum, commitLineNum);
				}
			}
			// Example message when a dump's recorded source is oracle and the target is db2:
			// "db2数据库不支持从oracle导入数据".
			if(impDataTool == null) {
				logBean.addInfo(dbTypeEnum + "数据库不支持从" + (dirDbType == null ? dbTypeEnum : dirDbType) + "导入数据");
				return;
			}
			impDataTool.setInfoMaxLineNum(1000);	
			// An effectively final copy, because the anonymous Thread can't capture impDataTool,
			// which is assigned in several branches.
			AbsImpData impData = impDataTool;
			new Thread() {
				@Override
				public void run() {
					impData.doImp();
				};
			}.start();
			
			while(impData.getStatus() == JobStatus.PREPARE) {
				SleepUtil.sleep(1);
			}
			// The job's log text from before the import. It is put in front of the tool's runtime
			// info on every poll, so the earlier messages stay visible.
			String log = this.logBean.toString();
			while(impData.getStatus() == JobStatus.RUNNING) {
				// On stop, the tool gets stop() and the loop exits at once, without waiting for
				// the tool to leave RUNNING.
				if(this.receStop) {
					impData.stop();
					break;
				}
				// From here on, logBean is the tool's own info object, not the job's original one.
				this.logBean = impData.getInfo();
				String currInfo = this.logBean.getRuntimeInfo();
				logBean.setRunTimeInfo(log+"\n"+currInfo);
				SleepUtil.sleep1000();
				
			}
			// One last refresh after the loop ends, so the log shows the tool's final state.
			this.logBean = impData.getInfo();
			String currInfo = this.logBean.getRuntimeInfo();
			this.logBean.setRunTimeInfo(log+"\n"+currInfo);
		} catch (Exception e) {
			this.logBean.addErr(e);
			e.printStackTrace();
		}
	}
	

	@Override
	public String getErrMsg() {
		return this.logBean.getLastErrMsg();
	}
	
	/**
	 * Builds the map from the top-level subdirectories of localDir. Example: with tabDirNames
	 * ["A"] and directories A and B, only A is a key, mapped to an empty list.
	 */
	private Map<File, List<Object[]>> getMaskPolicy(List<String> tabDirNames) {
		Map<File, List<Object[]>> maskPolicyMap = new HashMap<File, List<Object[]>>();
		File localDir = new File(this.localDir);
		File[] tabDirs = localDir.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		for(int i=0;i<tabDirs.length;i++) {
			File tabFile = tabDirs[i];
			if(tabFile.exists() && tabDirNames.contains(tabFile.getName())) {
				List<Object[]> objList = new ArrayList<Object[]>();
				maskPolicyMap.put(tabFile, objList);
			}
		}
		return maskPolicyMap;
	}
}
