/*
 * Worker thread that empties a shared queue of one-entry maps, each mapping an object name to a
 * JSON command, and runs each command against a MongoDB database. The names of successful objects
 * collect in objSet and are flushed through tool.writeSuccFile every 100 names. The owner reads
 * whatever remains in objSet after the thread ends. Failed commands and their object names go into
 * concurrent sets that the owner reads for progress reports.
 */
package com.hh.frame.dbmg.imp.mongodb;

import com.hh.frame.common.util.db.MongoDBUtil;
import com.mongodb.client.MongoDatabase;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;

public class ExecJson extends Thread {

	protected volatile boolean receStop = false;

	private LinkedBlockingQueue<Map<String, String>> queue;
	
	private Map<String, String> current;
	
	private MongoDatabase database;

	private ImpMongoMTool tool;


	private String objName;
	
	private String jsonStr;
	
	private Set<String> objSet = new HashSet<String>();

	private Set<String> execErrorSQL = ConcurrentHashMap.newKeySet();
	private Set<String> execErrorObjs = ConcurrentHashMap.newKeySet();

	public ExecJson(MongoDatabase database, LinkedBlockingQueue<Map<String, String>> queue, ImpMongoMTool tool) {
		this.database = database;
		this.queue = queue;
		this.tool = tool;
	}

	@Override
	public void run() {

		// poll does not block, so the thread ends as soon as the queue is empty or the stop flag
		// is set.
		while (!receStop && (current = queue.poll()) != null) {
			try {
				objName = current.keySet().iterator().next();
				jsonStr = current.get(objName);
				MongoDBUtil.runCommand(database, jsonStr);
				// Clearing jsonStr means that if the success-file write below fails, the error is
				// logged but the command is not recorded as failed.
				jsonStr = null;
				objSet.add(objName);
				if(objSet.size() >= 100){
					tool.writeSuccFile(objSet);
					objSet.clear();
				}
			} catch (Exception e) {
				if (StringUtils.isNoneBlank(jsonStr)) {
					execErrorObjs.add(objName);
					// Stored failed commands always end with a semicolon; for example "{ping:1}"
					// is stored as "{ping:1};".
					if (!jsonStr.trim().endsWith(";")) {
						execErrorSQL.add(jsonStr.trim() + ";");
					} else {
						execErrorSQL.add(jsonStr);
					}
				}
				tool.getInfo().addErr(e);
			}
		}
		// A null current tells the owner's curObjInfo that this worker is no longer running an
		// object.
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
	
	public void stopThread() {
		receStop = true;
	}

}
