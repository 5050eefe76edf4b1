/*
 * Imports a file of MongoDB JSON commands using several worker threads, and records which objects
 * succeeded so that a rerun skips them. exeJson first reads the status file into excludeList, then
 * parses the command file into one-entry maps and puts them on a queue. It starts up to threadNum
 * ExecJson workers, each with its own client, and waits until the queue drains or a stop is
 * requested and every worker has finished. It then writes the log to error.log or perfect.log,
 * merges each worker's unflushed success names into the status file, and closes all clients.
 * getInfo builds a progress report from the queue size, the objects the workers are currently
 * running, and their failures.
 */
package com.hh.frame.dbmg.imp.mongodb;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.base.AbsMThread;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class ImpMongoMTool extends AbsMThread {
	
	private File sqlFile;
	
	private File pefectFile = new File(dirFile.getAbsolutePath() + "/" + "perfect.log");
	
	private File errorFile = new File(dirFile.getAbsolutePath() + "/" + "error.log");

	private List<String> includeList = new ArrayList<String>();
	
	private List<String> excludeList = new ArrayList<String>();

	private List<MongoClient> connList = new ArrayList<MongoClient>();
	
	private List<Map<String,String>> sqls = new ArrayList<Map<String,String>>();
	
	private LinkedBlockingQueue<Map<String, String>> queue = new LinkedBlockingQueue<Map<String, String>>();
	
	private List<ExecJson> eList = new ArrayList<ExecJson>();
	
	private boolean  isRemoveLastSem = false;

	public ImpMongoMTool(File dirFile, File sqlFile, JdbcBean jb, Integer threadNum, boolean isRemoveLastSem) {
		super(dirFile, jb, threadNum);
		this.sqlFile = sqlFile;
		this.isRemoveLastSem = isRemoveLastSem;
	}

	public ImpMongoMTool(File dirFile, File sqlFile, JdbcBean jb, Integer threadNum, List<String> includeList, List<String> excludeList, boolean isRemoveLastSem) {
		this(dirFile, sqlFile, jb, threadNum, isRemoveLastSem);
		if(includeList!=null && includeList.size()!=0)
			this.includeList.addAll(includeList);
		if(excludeList!=null && excludeList.size()!=0)
			this.excludeList.addAll(excludeList);
	}
	
	
	public void exeJson() {
		jobStatus = JobStatus.RUNNING;
		try {
			info.addInfo("开始运行" + sqlFile.getName());
			
			// This must run before parsing, so that names already recorded as successful are in
			// excludeList when file2SqlListMap filters the commands.
			loadSuccFile();
			
			//文件不存在，则返回
			if (!sqlFile.exists()) {
				info.addInfo(sqlFile.getName() + " 不存在!");
				return;
			}
			
			sqls = SqlStrUtil.file2SqlListMap(sqlFile, includeList, excludeList, isRemoveLastSem);
			
			if(sqls==null || sqls.size()==0){
				info.addInfo("文件" + sqlFile.getName() +  "需要导入的SQL个数为0" );
				return ;
			}
			
			// The worker count is capped at the number of commands; for example, 3 commands with
			// threadNum 5 give 3 workers.
			if(sqls.size() < threadNum){
				threadNum = sqls.size();
			}
			
			queue = new LinkedBlockingQueue<Map<String, String>>(sqls);
			eList = new ArrayList<ExecJson>();

			for (int i = 0; i < threadNum; i++) {
				MongoClient conn = newMongodbConn(jdbc);
				connList.add(conn);
				MongoDatabase database = conn.getDatabase(jdbc.getSchema());
				eList.add(new ExecJson(database, queue, this));
			}

			for (ExecJson exec : eList) {
				exec.start();
			}

			// Checks once per second. On stop, every worker is told to stop, and any commands
			// still in the queue are never run.
			while (queue.size() > 0) {
				if (receStop) {
					for (ExecJson exec : eList) {
						exec.stopThread();
					}
					break;
				}
				Thread.sleep(1000);
			}
			
			Boolean isEnd = false;
			// Checks again and again, with no pause, until no worker thread is alive.
			while(!isEnd){
				isEnd = true;
				for(ExecJson exec : eList){
					if(exec.isAlive()){
						isEnd = false;
						break;
					}
				}
			}
			
			info.addInfo("完成运行" + sqlFile.getName());
			
			// Any recorded error, whether from a worker or from earlier, sends the whole log to
			// error.log instead of perfect.log.
			if(StringUtils.isNoneBlank(info.getLastErrMsg())){
				FileUtils.write(errorFile, info.toString(), "UTF-8", false);
			}else{
				FileUtils.write(pefectFile, info.toString(), "UTF-8", false);
			}
			
			// Workers flush every 100 names, so these are the fewer than 100 names left in each
			// worker.
			Set<String> setObjs = new HashSet<String>();
			for (ExecJson exec : eList) {
				setObjs.addAll(exec.getExecObjSet());
			}
			writeSuccFile(setObjs);
		} catch (Exception e) {
			info.addErr(e);
			e.printStackTrace();
			try {
				FileUtils.write(errorFile, info.toString(), "UTF-8", false);
			} catch (Exception e1) {
				info.addErr(e1);
				e1.printStackTrace();
			}
		} finally {
			try {
				for (MongoClient conn : connList) {
					conn.close();
				}
			} catch (Exception e) {
				info.addErr(e);
				e.printStackTrace();
			}
			// Runs in finally, so status becomes DONE even after an early return or an exception.
			jobStatus = JobStatus.DONE;
		}
	}

	@Override
	public LogBean getInfo() {
		String curObjInfos = "";
		if (jobStatus == JobStatus.DONE) {
			curObjInfos = "(已完成导入......)";
		} else {
			curObjInfos = curObjInfo();
		}

		// sqls is non-empty only after exeJson has parsed commands; before that the report shows
		// initializing, or an empty string once done.
		if(sqls.size() != 0){
			StringBuffer sb = new StringBuffer();			
			sb.append("导入线程数为：" + threadNum + "\n");
			sb.append("总共要导入对象(" + sqlFile.getName() + ")个数为：" + sqls.size() + "\n");
			sb.append("还未导入对象(" + sqlFile.getName() + ")个数为：" + queue.size() + "\n");
			sb.append("正在导入对象(" + sqlFile.getName() + ")为：" + curObjInfos);		
			
			// execErrorObjInfo never returns null. The failure section is added only when some
			// worker has recorded failed script text.
			Map<String, String> errorInfo = execErrorObjInfo();
			if (errorInfo != null) {
				String errorObjInfo = errorInfo.get("error_info");
				String errorObjCount = errorInfo.get("error_count");
				String errorObjNames = errorInfo.get("error_objs");
				if (StringUtils.isNotBlank(errorObjInfo)) {
					sb.append("\n");
					sb.append("导入对象(" + sqlFile.getName() + ")失败个数：" + errorObjCount + "\n");
					sb.append("导入对象(" + sqlFile.getName() + ")失败名称：" + errorObjNames + "\n");
					sb.append("导入对象(" + sqlFile.getName() + ")失败脚本为：" + "\n" + errorObjInfo);
				}
			}
			info.setRunTimeInfo(sb.toString());
		} else if (jobStatus == JobStatus.DONE) {
			info.setRunTimeInfo("");
		} else {
			info.setRunTimeInfo("(正在初始化......)");
		}
		
		
		return info;
	}

	
	
	

	/** 
	 * @Description: 加载导入成功的对象文件
	 * @throws IOException
	 */
	private void loadSuccFile() throws IOException {
		String statusFileName = getStatusFileName();
		File sucFile = new File(dirFile,statusFileName);
		if (sucFile.exists()) {
			List<String> sucList = FileUtils.readLines(sucFile, "utf-8");
			excludeList.addAll(sucList);
		}
	}
	
	/** 
	 * @Description: 将导入成功的对象输出至相应文件 
	 * @param objNames
	 * @throws IOException 
	 */
	public synchronized void writeSuccFile(Set<String> objNames) throws IOException {
		String statusFileName = getStatusFileName();
		File sucFile = new File(dirFile,statusFileName);

		if(!sucFile.exists()){
			FileUtils.writeLines(sucFile, "utf-8", objNames);
		} else {
			Set<String> sucList = new HashSet<String>(FileUtils.readLines(sucFile, "utf-8"));
			sucList.addAll(objNames);
			FileUtils.writeLines(sucFile, "utf-8", sucList, false);
		}
		
	}
	
	/** 
	 * @Description: 获取出现异常的对象以及SQL脚本信息
	 * @return Map<String,String>
	 */
	private Map<String, String> execErrorObjInfo() {
		// errorCount adds up each worker's set of failed commands, so a duplicate command within
		// one worker counts once.
		int errorCount = 0;
		Map<String, String> errorInfo = new HashMap<String, String>();
		StringBuffer errorInfoBuffer = new StringBuffer();
		List<String> execErrorObjs = new ArrayList<String>();
		if (eList != null && eList.size() != 0) {
			String delimiter = "";
			for (ExecJson exec : eList) {
				if (exec.getExecErrorSQLSet().size() != 0) {
					errorInfoBuffer
							.append(delimiter + StringUtils.join(exec.getExecErrorSQLSet(), "\n"));
					delimiter = "\n";
				}
				errorCount += exec.getExecErrorSQLSet().size();
				execErrorObjs.addAll(exec.getExecErrorObjs());
			}
		}

		String delimiter = "";
		StringBuffer errorObjsBuffer = new StringBuffer();
		// A line break comes before names at index 7, 15, 23 and so on. For 10 names, the first
		// line holds 7 names and the next line holds 3.
		for (int i = 0; i < execErrorObjs.size(); i++) {
			if ((i + 1) % 8 == 0) {
				delimiter = ",\n";
			} else if (i != 0) {
				delimiter = ",";
			}
			errorObjsBuffer.append(delimiter).append(execErrorObjs.get(i));
		}
		errorInfo.put("error_objs", errorObjsBuffer.toString());
		errorInfo.put("error_count", errorCount + "");
		errorInfo.put("error_info", errorInfoBuffer.toString() + "");
		return errorInfo;
	}
	
	/** 
	 * @Description: 获取Mongo多线程中当前正在运行对象的列表
	 * @return String
	 */
	private String curObjInfo() {
		if (eList == null || eList.size() == 0) {
			return "(正在初始化......)";
		} else {
			String delimiter = "";
			StringBuffer sb = new StringBuffer();
			for (ExecJson exec : eList) {
				if (exec.getCurrentObj() != null) {
					// Each map has exactly one key, the object name.
					sb.append(delimiter + exec.getCurrentObj().keySet().iterator().next());
					delimiter = ",";
				}
			}
			return sb.toString();
		}
	}

	@Override
	public void stop() {
		info.addInfo("调用了结束命令...");
		receStop = true;
		if (eList != null && eList.size() != 0) {
			for (ExecJson exec : eList) {
				exec.stopThread();
			}
		}
	}
	
	protected MongoClient newMongodbConn(JdbcBean jdbc) throws Exception {
		return ConnUtil.getMongoDbConn(jdbc);
	}

	@Override
	protected Connection newConn(JdbcBean jdbc) throws ClassNotFoundException, SQLException {
		// This tool uses MongoClient connections from newMongodbConn, not JDBC, so it returns null
		// here.
		return null;
	}
	
	private String getStatusFileName() {
		String sqlFileName = sqlFile.getName();
		// For example, "user_01.sql" becomes "user_01", then "user01", then "user". A file name
		// with no dot makes substring throw.
		sqlFileName = sqlFileName.substring(0, sqlFileName.lastIndexOf("."));
		String statusFileName = sqlFileName.replaceAll(".sql", "").replaceAll("_", "").replaceAll("\\d", "");
		return statusFileName;
	}

	@Override
	protected DBTypeEnum getDbType() {
		return DriverUtil.getDbType(jdbc);
	}
	
	
}
