/*
 * Loads CSV data that is already on HDFS into tables by running one load-data statement per local
 * table directory over the given JDBC connection. doImp marks the job running, loads every table
 * under uri plus destDirName, and then marks it done. getInfo reports completion. The connection
 * is closed in a finally block, so it cannot be used again after doImp.
 */
package com.hh.frame.dbmg.imp.hive;

import com.hh.frame.common.base.BaseJob;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.base.DirNameUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * @Description: 用于装载数据到表
 */
public class HiveLoadDataTool extends BaseJob {

	private Set<File> tabDirSet;
	
	private Connection conn;
	
	private String destDirName;
	
	private String uri;

	protected LogBean info = new LogBean();
	
	public HiveLoadDataTool(Set<File> tabDirSet, Connection conn, String destDirName, String uri) {
		this.tabDirSet = tabDirSet;
		this.conn = conn;
		this.destDirName = destDirName;
		this.uri = uri;
	}

	public void doImp() {
		jobStatus = JobStatus.RUNNING;
		// uri and destDirName are joined with no separator, so any slash between them must already
		// be part of one of the two values.
		loadDataFromHdfs(uri + destDirName, tabDirSet);
		jobStatus = JobStatus.DONE;
	}

	@Override
	public LogBean getInfo() {
		String curObjInfos = "";
		if (jobStatus == JobStatus.DONE) {
			curObjInfos = "(已完成数据上传......)";
		}
		info.setRunTimeInfo(curObjInfos);
		return info;
	}
	
	/** 
	 * @Description: 从hdfs上装载csv数据
	 * @param hdfsPath
	 * @param tabDirSet
	 */
	private void loadDataFromHdfs(String hdfsPath, Set<File> tabDirSet) {
		try {
			for(File tableFile : tabDirSet){
				List<File> allCsvFiles = ExpFileUtil.getCsvFilesNoTmp(tableFile);
				// Tables with no CSV files are skipped. The upload tool creates no HDFS directory
				// for such tables, so a load for them would point at a missing path.
				if (allCsvFiles.size() <= 0) {
					continue;
				}
				String tableName = DirNameUtil.toObjName(tableFile.getName());				
				String hdfsTablePath = hdfsPath + "/" + tableName;
				String sql = "load data  inpath '" + hdfsTablePath + "' into table " + tableName;
				SqlExeUtil.executeUpdate(conn, sql);
			}
		} catch (SQLException e) {
			info.addErr(e);
			e.printStackTrace();
		} finally {
			ConnUtil.close(conn);
		}
	}

}
