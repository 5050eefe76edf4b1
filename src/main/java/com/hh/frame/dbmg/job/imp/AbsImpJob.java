/*
 * Runs an import tool on a background thread and blocks until it finishes, forwarding stop
 * requests and copying its progress into the job log. It also works out a per-job working
 * directory. Subclasses set impTool before calling threadHandlerImp, so that setStop can reach the
 * tool that is running.
 */
package com.hh.frame.dbmg.job.imp;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.dbmg.base.AbsMThread;
import com.hh.frame.dbmg.imp.ImpSqlMTool;
import com.hh.frame.dbmg.imp.mongodb.ImpMongoMTool;
import com.hh.frame.dbmg.job.AbrMgJob;
import com.hh.frame.dbmg.job.base.JobEnum;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsImpJob extends AbrMgJob {

	protected AbsMThread impTool = null;
	
	protected String workDir;
	
	@Override
	public JobEnum getJobEnum() {
		return JobEnum.imp;
	}
	
	/**
	 * Blocks the caller until the tool's status is no longer PREPARE or RUNNING. Only ImpSqlMTool
	 * and ImpMongoMTool get a call on the worker thread.
	 */
	protected void threadHandlerImp(AbsMThread impTool){
		new Thread(){
			@Override
			public void run() {
				if(impTool instanceof ImpSqlMTool) {
					((ImpSqlMTool)impTool).exeSql();
				}else if(impTool instanceof ImpMongoMTool) {
					((ImpMongoMTool)impTool).exeJson();
				}
			}
		}.start();
		
		while(impTool.getStatus() == JobStatus.PREPARE) {
			SleepUtil.sleep(1);
		}
		boolean isSendStopFlag = false;
		while(impTool.getStatus() == JobStatus.RUNNING) {
			// The flag makes stop() go out only once, while the loop keeps polling until the tool
			// leaves RUNNING.
			if(receStop && !isSendStopFlag) {
				impTool.stop();
				isSendStopFlag = true;
			}
			if(impTool.getStatus() == JobStatus.DONE) {
				break;
			}
			this.mergeLog(impTool.getInfo(), false);
			SleepUtil.sleep1000();
			this.mergeLog(impTool.getInfo(), false);
		}
		this.mergeLog(impTool.getInfo(), true);
		logBean.setRunTimeInfo("");//清空运行时信息，保留错误信息
	}
	
	@Override
	public void setStop() {
		logBean.addInfo("调用了结束命令...");
		this.receStop = true;
		if(impTool!=null){
			impTool.stop();
		}
	}
	
	public void setWorkDir(String workDir) {
		this.workDir = workDir;
	}
	/**
	 * 获取工作目录
	 */
	protected File getWdir() {
		// Example: localDir "C:\data/x" becomes "C_data_x" after slashes and backslashes turn into
		// underscores and colons are removed.
		String jobDir = localDir.replaceAll("/", "_").replaceAll("\\\\", "_").replaceAll(":", "");
		if(id!=-1) {
			jobDir = String.valueOf(id);
		}
		// A blank workDir falls back to a relative directory named "workDir".
		if(StringUtils.isBlank(workDir)){
			return new File("workDir",jobDir);
		}
		return new File(workDir,jobDir);
	}
	
	

}
