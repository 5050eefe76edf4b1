/*
 * Runs one table's export on its own thread. run stamps the start time, marks RUNNING, applies
 * fetchSize and calls expData.expData with the connection and row limit, then marks DONE and
 * stamps the end time. Success, error message, progress and stop all delegate to the wrapped
 * AbsExpData, and the connection stays held until the owner takes it or nulls it.
 */
package com.hh.frame.dbmg.exp.data.multi;

import com.hh.frame.common.base.BaseJob;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.dbmg.exp.data.AbsExpData;
import com.hh.frame.dbmg.exp.data.ExpDataInfo;

import java.sql.Connection;

public class ExpTab extends BaseJob implements Runnable{
	private AbsExpData expData;
	private Connection conn;
	private int fetchSize;
	private String tabName;
	private int top;
	/**
	 * Null until run begins or ends; DONE is set just before endTime, so a DONE worker can briefly
	 * show no end time.
	 */
	private Long startTime = null;
	private Long endTime = null;
	
	public ExpTab(AbsExpData expData, Connection conn, String tabName, int fetchSize,int top) {
		this.expData = expData;
		this.conn = conn;
		this.fetchSize = fetchSize;
		this.tabName = tabName;
		this.top = top;
	}
	
	@Override
	public void run() {
		this.startTime = System.currentTimeMillis();
		this.jobStatus = JobStatus.RUNNING;
		expData.setFetchSize(this.fetchSize);
		expData.expData(this.conn, this.top);
		this.jobStatus = JobStatus.DONE;
		this.endTime = System.currentTimeMillis();
	}
	
	public Long getStartTime() {
		return startTime;
	}
	
	public Long getEndTime() {
		return endTime;
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}
	
	@Override
	public void stop() {
		expData.stop();
	}

	public Connection getConn() {
		return conn;
	}

	public void setConnToNull() {
		this.conn = null;
	}

	public boolean isSuc() {
		return expData.getDoSuc();
	}

	@Override
	public String getErrMsg() {
		return expData.getErrMsg();
	}

	@Override
	public ExpDataInfo getInfo() {
		return expData.getInfo();
	}
}
