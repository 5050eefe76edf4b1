/*
 * Exports several MongoDB collections in parallel, with one ExpMongoTab thread per collection and
 * at most threadNum running at a time. expData first fills threadList up to threadNum, then polls
 * the slots every 100 ms for each further collection until one is empty or done. A successful slot
 * hands its client to the next collection, while a failed slot is restarted on the same collection
 * with a new client. A final loop waits until every slot is recorded in doneThreads, stopping
 * threads on request. getInfo summarises progress from the same list and counters.
 */
package com.hh.frame.dbmg.exp.data.mdb_mutil;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbmg.base.DirNameUtil;
import com.hh.frame.dbmg.exp.data.AbsExpData;
import com.hh.frame.dbmg.exp.data.MongoDbExpDataTool;
import com.hh.frame.dbmg.exp.data.multi.AbsExpMData;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 
 * @Description 多线程导出工具类
 */

public class MongoExpMDataTool extends AbsExpMData{
	
	private List<ExpMongoTab> threadList = new ArrayList<ExpMongoTab>();

	public MongoExpMDataTool(JdbcBean jdbc,File dirFile,List<String> tabNames,int linePerFile,int fetchSize,int threadNum) {
		super(jdbc,dirFile,tabNames,linePerFile,fetchSize,threadNum);
	}

	/**
	 * 多线程导出数据
	 * @param jdbc
	 * @param dirFile
	 * @param tabNames
	 * @param linePerFile
	 * @param fetchSize
	 * @param threadNum
	 * @param top
	 */
	public MongoExpMDataTool(JdbcBean jdbc,File dirFile,List<String> tabNames,int linePerFile,int fetchSize,int threadNum,int top) {
		super(jdbc,dirFile,tabNames,linePerFile,fetchSize,threadNum,top);
	}

	public void expData(){
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始执行导出...");
		String schemaName = jdbc.getSchema().trim();
		for (int i = 0; i < tabNames.size() && !receStop; i++) {
			if (threadList.size() < threadNum) {
				ExpMongoTab expThread = createNewThread(schemaName,tabNames.get(i), null);
				threadList.add(expThread);
			} else {
				boolean doneOneTab = false;
				// Only a free slot or a successfully finished slot takes collection i. Restarting
				// a failed collection leaves doneOneTab false, so the scan goes on.
				while (!doneOneTab && !receStop) {
					for (int j = 0; j < threadList.size(); j++) {
						ExpMongoTab expThread = threadList.get(j);
						if (expThread == null) {
							expThread = createNewThread(schemaName,tabNames.get(i), null);
							threadList.set(j, expThread);
							doneOneTab = true;
							break;
						}else if (expThread.getStatus() == JobStatus.DONE) {
							if(expThread.isSuc()) {
								finishedTabNum++;
								// The finished thread's client is passed on instead of opening a
								// new one, so it is not closed here.
								expThread = createNewThread(schemaName,tabNames.get(i),expThread.getConn()); //复用conn
								threadList.set(j, expThread);
								doneOneTab = true;
								break;
							}else {
								closeErrThread(expThread);
								expThread = createNewThread(schemaName,expThread.getTabName(),null);
								threadList.set(j, expThread);
							}
						}
						SleepUtil.sleep100();
					}
				}
			}
		}

		// A slot counts as done once it is null: finished or stopped slots are set to null on one
		// pass and added to doneThreads on the next.
		while (doneThreads.size() < threadList.size()) {
			for (int i = 0; i < threadList.size(); i++) {
				ExpMongoTab t = threadList.get(i);
				if(t == null) {
					doneThreads.add(i);
				}else if(receStop) {
					t.stop();
					if(t.getStatus() == JobStatus.DONE && !doneThreads.contains(i)) {
						closeErrThread(t);
						threadList.set(i, null);
					}
				}else if(t.getStatus() == JobStatus.DONE && !doneThreads.contains(i)){
					if(t.isSuc()) {
						closeMongoConn(t);
						finishedTabNum++;
						threadList.set(i, null);
					}else {
						closeErrThread(t);
						threadList.set(i, createNewThread(schemaName,t.getTabName(),null));//创建新的，不复用
					}
				}
				SleepUtil.sleep100();
			}
		}

		info.addInfo("结束导出");
		jobStatus = JobStatus.DONE;
	}

	/**
	 * Loops until an ExpMongoTab is created and started or a stop arrives, and a failed connect is
	 * retried. When tryTabAgain refuses further attempts, the passed client is closed and null is
	 * returned, which leaves a null slot in the list.
	 */
	private ExpMongoTab createNewThread(String schemaName,String tabName,MongoClient conn) {
		MongoDatabase database = null;
		MongoCollection<Document> collection = null;
		ExpMongoTab expTab = null;
		while(expTab == null && !receStop) {
			if (!tryTabAgain(tabName)) {
				if (conn != null) {
					conn.close();
				}
				break;
			}
			if(conn == null) {
				try {
					conn = newMongoConn(jdbc);
				} catch (Exception e) {
					info.addErr(e);
					e.printStackTrace();
					continue;
				}
			}
			try {
				database = conn.getDatabase(schemaName);
				collection = database.getCollection(tabName);
				//每个集合导出到以集合名命名的子目录
				File tabFile = new File(dirFile,DirNameUtil.toDirName(tabName));
				MongoDbExpDataTool expData = new MongoDbExpDataTool(tabFile,linePerFile);
				expTab = new ExpMongoTab(expData, conn,collection,tabName,fetchSize,top);
			} catch (IOException e) {
				info.addErr(e);
				e.printStackTrace();
			}
			if (expTab != null) {
				Thread t = new Thread(expTab);
				t.start();
			}
		}
		return expTab;
	}
	
	private MongoClient newMongoConn(JdbcBean jdbc) throws Exception {		
		return ConnUtil.getMongoDbConn(jdbc);
	}
	
	private void closeErrThread(ExpMongoTab expThread) {
		// The client is closed only when the thread reported an error message; with a blank
		// message the thread's client stays open.
		if (!StringUtils.isBlank(expThread.getErrMsg())) {
			addThreadError(expThread.getErrMsg(),expThread.getTabName());
			closeMongoConn(expThread);
		}
	}
	
	private void closeMongoConn(ExpMongoTab expThread) {
		MongoClient conn = expThread.getConn();
		conn.close();
		expThread.setConnToNull();
	}

	@Override
	public LogBean getInfo() {
		StringBuffer sb = new StringBuffer();
		if(top != -1) {
			sb.append("每个集合导出行数为：" + top + "\n");
		}
		sb.append("总共导出线程数为：" + threadNum + "\n");
		// Counts as running every slot not yet recorded in doneThreads, including null slots that
		// are still to be counted.
		sb.append("正在运行线程数为：" + (threadList.size() - doneThreads.size()) + "\n");
		sb.append("总共要导出的集合数为：" + tabNames.size() + "\n");
		sb.append("完成导出的集合数为：" + finishedTabNum + "\n");
		sb.append("还未导出的集合数为：" + (tabNames.size() - finishedTabNum) + "\n");
		sb.append("正在导出的集合有：" + "\n");
		for (int i = 0; i < threadList.size(); i++) {
			if(threadList.get(i) != null) {
				String tabName = threadList.get(i).getTabName();
				sb.append(tabName + "\n");
			}
		}
		sb.append('\n');
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	@Override
	protected AbsExpData newExpData(String select, File dirFile, int linePerFile) throws IOException {
		return null;
	}

	@Override
	protected DBTypeEnum getDbType() {
		return DBTypeEnum.mongodb;
	}


}
