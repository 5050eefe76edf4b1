/*
 * Copies exported CSV files from local table directories to HDFS, putting each table's files under
 * uri plus destDirName plus "/" plus the table name. doImp marks the job running and calls
 * uploadCsvFiles. That method creates the root directory unless isExitsDestDir says it already
 * exists, then creates a directory for each table that has files and uploads them one by one. Job
 * status becomes DONE on success and on failure, so getInfo reports completion either way. Table
 * names come from DirNameUtil.toObjName, as in HiveLoadDataTool, so both tools address the same
 * HDFS paths.
 */
package com.hh.frame.dbmg.imp.hive;

import com.hh.frame.common.base.BaseJob;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.base.DirNameUtil;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;

/**
 * @Description: 用于将导出的数据文件HDFS上传文件
 */
public class HiveUploadDataTool extends BaseJob {

	private Set<File> tabDirSet;
	
	private String destDirName;
	
	private Configuration conf;
	
	private boolean isExitsDestDir;
	
	private String uri;

	protected LogBean info = new LogBean();

	public HiveUploadDataTool(Set<File> tabDirSet, String destDirName, Configuration conf,
			boolean isExitsDestDir, String uri) {
		this.tabDirSet = tabDirSet;
		this.destDirName = destDirName;
		this.conf = conf;
		this.isExitsDestDir = isExitsDestDir;
		this.uri = uri;
	}

	public void doImp() {
		jobStatus = JobStatus.RUNNING;
		// Status is not set to DONE here; uploadCsvFiles sets it on both its success path and its
		// error path.
		uploadCsvFiles(uri, tabDirSet, destDirName, conf, isExitsDestDir);
	}

	/** 
	 * @Description: 上传csv文件
	 * @param uri
	 * @param tabDirSet
	 * @param destDirName
	 * @param conf
	 * @param isExitsDestDir 
	 */
	private synchronized void uploadCsvFiles(String uri, Set<File> tabDirSet, String destDirName, Configuration conf, boolean isExitsDestDir) {
		try {
			if (!isExitsDestDir) {
				HdfsUtil.makeDir(conf, uri, uri + destDirName);
			}
			for (File tabDir : tabDirSet) {
				info.addInfo("开始上传：" + tabDir.getAbsolutePath());
				
				String tableName = DirNameUtil.toObjName(tabDir.getName());				
				String destTableDir = uri + destDirName + "/" + tableName;
				List<File> allCsvFiles = ExpFileUtil.getCsvFilesNoTmp(tabDir);
				// A table with no CSV files is still logged as started but gets no HDFS directory.
				if (allCsvFiles.size() > 0) {
					HdfsUtil.makeDir(conf, uri, destTableDir);
				}
				for (File csvFile : allCsvFiles) {
					HdfsUtil.uploadFile(conf, uri, csvFile.getAbsolutePath(), destTableDir);
				}
			}
			jobStatus = JobStatus.DONE;
		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e.getMessage());
			jobStatus = JobStatus.DONE;
		}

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
}
