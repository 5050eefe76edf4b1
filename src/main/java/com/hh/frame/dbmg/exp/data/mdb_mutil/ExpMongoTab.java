/*
 * Exports one MongoDB collection on its own thread for the multi-threaded pool. run sets the
 * inherited status to RUNNING, makes a single call into the MongoDbExpDataTool, then sets the
 * status to DONE. The pool polls that status, the success flag and the error message to decide
 * whether to reuse, close or replace the client held here.
 */
package com.hh.frame.dbmg.exp.data.mdb_mutil;

import com.hh.frame.common.base.BaseJob;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.dbmg.exp.data.ExpDataInfo;
import com.hh.frame.dbmg.exp.data.MongoDbExpDataTool;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import org.bson.Document;

/**
 * @Description 单个mongodb集合的导出任务
*/
public class ExpMongoTab extends BaseJob implements Runnable {

	private MongoDbExpDataTool expData;
	private MongoClient conn;
	private MongoCollection<Document> collection;
	private int fetchSize;
	private String tabName;
	private int top;
	
	public ExpMongoTab(MongoDbExpDataTool expData,MongoClient conn,MongoCollection<Document> collection,String tabName,int fetchSize,int top) {
		this.expData = expData;
		this.collection = collection;
		this.conn = conn;
		this.fetchSize = fetchSize;
		this.tabName = tabName;
		this.top = top;
	}
	
	@Override
	public void run() {
		jobStatus = JobStatus.RUNNING;
		expData.setFetchSize(fetchSize);
		expData.expMongoDbData(collection,top);
		jobStatus = JobStatus.DONE;
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}
	
    public void stop(){
    	expData.stop();
    }

	public MongoClient getConn() {
		return conn;
	}
	
	/**
	 * Called after the pool closes the client, so a later getConn returns null instead of the
	 * closed client.
	 */
	public void setConnToNull() {
		this.conn = null;
	}
	
	public boolean isSuc(){
		return expData.getDoSuc();
	}

	public String getErrMsg() {
		return expData.getErrMsg();
	}
	
	public ExpDataInfo getInfo() {
		return expData.getInfo();	
	}
	

}
