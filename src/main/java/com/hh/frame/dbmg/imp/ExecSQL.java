/*
 * A worker thread that takes single-entry maps of object name to SQL from a queue it shares with
 * other workers and runs each statement on its own connection. Successful names are buffered and
 * flushed to the owning tool's success file every 100. Failures record the object name and its
 * SQL, with a trailing ";" ensured. The volatile stop flag is checked before each poll; handlerEnd
 * is set from outside by ImpSqlMTool.
 */
package com.hh.frame.dbmg.imp;

import com.hh.frame.common.util.db.SqlExeUtil;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;

public class ExecSQL extends Thread{
	
	protected volatile boolean receStop=false;
	protected boolean handlerEnd=false;
	private LinkedBlockingQueue<Map<String, String>> queue ;
	private Map<String, String> current;
	protected Connection conn;
	private ImpSqlMTool tool;
	private String objName;
	private String sql;
	private Set<String> objSet = Collections.synchronizedSet(new HashSet<String>());
	private Set<String> execErrorSQL = ConcurrentHashMap.newKeySet();
	private Set<String> execErrorObjs = ConcurrentHashMap.newKeySet();

	public ExecSQL(Connection conn,LinkedBlockingQueue<Map<String, String>> queue,ImpSqlMTool tool) {
		this.conn=conn;
		this.queue = queue;
		this.tool = tool;
	}
	

	@Override
	public void run() {
		// poll does not block, so the thread ends as soon as the queue is empty. The statement
		// already running is never interrupted by the flag.
		while(!receStop&&(current = queue.poll())!=null) {
			try {
				objName = current.keySet().iterator().next();
				sql = current.get(objName);
				SqlExeUtil.executeUpdate(conn, sql);
				// sql is cleared after success, so a failure while writing the success file is
				// only logged and not recorded as a failed statement.
				sql=null;
				objSet.add(objName);
				// The set is flushed and cleared once it holds 100 names, so progress is saved
				// during long imports.
				if(objSet.size()>=100) {
					tool.writeSuccFile(objSet);
					objSet.clear();
				}
			} catch (Exception e) {
				if(StringUtils.isNoneBlank(sql)) {
					execErrorObjs.add(objName);
					if(!sql.trim().endsWith(";")) {
						execErrorSQL.add(sql.trim()+";");
					}else {
						execErrorSQL.add(sql);
					}
				}
				tool.getInfo().addErr(e);
			}
		}
		// Cleared so curObjInfo no longer lists this thread.
		current = null;
	}



	public Set<String> getExecObjSet() {
		return objSet;
	}
	

	public Set<String> getExecErrorSQLSet() {
		return execErrorSQL;
	}


	public Set<String> getExecErrorObjs() {
		return execErrorObjs;
	}
	
	public Map<String, String> getCurrentObj() {
		return current;
	}


	/**
	 * 处理已经运行结束，但没添加至成功对象集合中的对象
	 */
	public void addLastedObj() {
		// objName holds the last object taken. It is counted as done only after a stop, and only
		// if it is not already recorded as failed or successful.
		if(receStop&&!execErrorObjs.contains(objName)&&!objSet.contains(objName)) {
			objSet.add(objName);
		}
	}

	/**
	 * 通知线程停止处理后续SQL
	 */
	public void stopThread() {
		this.receStop=true;
	}
}
