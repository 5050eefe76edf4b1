/*
 * Imports a SQL file using several ExecSQL threads. exeSql adds names recorded as successful in
 * the status file to the exclude list and parses the file into name-to-SQL maps. It then opens one
 * connection and one worker per thread, never more threads than there are statements, and waits
 * until the queue is empty or a stop is requested. Next it waits for the workers, writes a perfect
 * or error log, and merges the success names into the status file. getInfo builds progress text
 * from the queue size, each worker's current object and the collected failures. For Oracle, stop
 * can kill worker sessions through a separate connection, using SIDs recorded when each connection
 * was opened.
 */
package com.hh.frame.dbmg.imp;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.base.AbsMThread;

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

public class ImpSqlMTool extends AbsMThread {

    private File sqlFile;
    
	/**
	 * These initializers run after the superclass constructor, so they rely on the inherited
	 * dirFile being set there.
	 */
	private File pefectFile = new File(dirFile.getAbsolutePath() + "/" + "perfect.log");
	
	private File errorFile = new File(dirFile.getAbsolutePath() + "/" + "error.log");

	private List<String> includeList = new ArrayList<String>();

	private List<String> excludeList = new ArrayList<String>();

    private List<Connection> connList = new ArrayList<Connection>();
    /**
     * Holds the "sid,serial#" of each worker connection. The value is null for non-Oracle
     * databases or when the lookup failed.
     */
    private Map<Connection,String> sidMap = new HashMap<Connection,String>();

    private List<Map<String, String>> sqls = new ArrayList<Map<String, String>>();
	private LinkedBlockingQueue<Map<String, String>> queue = new LinkedBlockingQueue<>();
	
	private List<ExecSQL> eList = new ArrayList<ExecSQL>();
	
	private boolean isRemoveLastSem=false;
    
    public ImpSqlMTool(File dirFile, File sqlFile, JdbcBean jb, Integer threadNum,boolean isRemoveLastSem) {
		super(dirFile,jb,threadNum);
		this.sqlFile=sqlFile;
		this.isRemoveLastSem=isRemoveLastSem;
	}
    
    public ImpSqlMTool(File dirFile, File sqlFile, JdbcBean jb, Integer threadNum,List<String> includeList,List<String> excludeList, boolean isRemoveLastSem) {
		this(dirFile,sqlFile,jb,threadNum,isRemoveLastSem);
		// A null or empty list leaves the matching default list empty.
		if(includeList!=null&&includeList.size()!=0) {
			this.includeList.addAll(includeList);
		}
		if(excludeList!=null&&excludeList.size()!=0) {
			this.excludeList.addAll(excludeList);
		}
	}
     


	public void exeSql() {
		jobStatus=JobStatus.RUNNING;
		try {
			info.addInfo("开始运行"+sqlFile.getName());
			// Names from earlier successful runs go into excludeList before parsing, so the parser
			// receives them along with any user exclusions.
			loadSuccFile();
			// The early return still reaches finally, which marks the job DONE.
			if(!sqlFile.exists()) {
				info.addInfo(sqlFile.getName()+" 不存在!");
				return ;
			}
			sqls = SqlStrUtil.file2SqlListMap(sqlFile, includeList, excludeList, isRemoveLastSem);
			if(sqls==null||sqls.size()==0) {
				info.addInfo("文件"+sqlFile.getName()+"需要导入的SQL个数为0");
				return;
			}
			
			// For example, 3 statements with threadNum 8 start only 3 workers and open only 3
			// connections.
			if(sqls.size()<threadNum) {
				threadNum=sqls.size();
			}
			queue = new LinkedBlockingQueue<>(sqls);
			eList = new ArrayList<ExecSQL>();
			for (int i = 0; i < threadNum; i++) {
				Connection conn = newConn(jdbc);
				connList.add(conn);
				eList.add(new ExecSQL(conn, queue,this));
			}
			
			for(ExecSQL exec:eList) {
				exec.start();
			}
			// Checked every second. An empty queue only means every item was taken, so the inner
			// loop then waits for the workers to finish.
			while(true) {
				if(queue.size()<=0||receStop) {
					// Workers are told to stop only if statements remain; stop() has usually done
					// this already.
					if(receStop&&queue.size()>0) {
						for(ExecSQL exec:eList) {
							exec.stopThread();
						}
					}
					Boolean isEnd = false;
					int killCount = 0;
					// Repeats every 100 ms until no worker is both alive and lacking handlerEnd.
					// Each pass restarts the scan at the first such worker.
					while(!isEnd) {
						isEnd = true;
						for(ExecSQL exec:eList) {
							if(exec.isAlive()&&!exec.handlerEnd) {
								if(receStop){
									// killCount is shared by all workers and reset by each
									// successful kill. For a non-Oracle database there is no SID,
									// so every attempt fails. On the fifth pass killCount reaches
									// 5, and the worker is given up on: its last object is
									// recorded and handlerEnd is set, which ends the wait.
									boolean killed = killSession(exec.conn);
									if(killed){
										killCount = 0;
									}else{
										killCount ++ ;
									}
									if(killCount != 0 && killCount >= 5){
										// 强杀后为了防止没有最后一条导入日志的问题，这里需要做一次成功对象的存储弥补
										exec.addLastedObj();
										exec.handlerEnd = true;
										jobStatus=JobStatus.DONE;
									}
								}
								isEnd = false;	
								break;
							}
						}
						Thread.sleep(100);
					}
					info.addInfo("完成运行"+sqlFile.getName());
					// Any recorded error message sends the whole log to error.log; otherwise it
					// goes to perfect.log.
					if(StringUtils.isNoneBlank(info.getLastErrMsg())) {
						FileUtils.write(errorFile, info.toString(),"UTF-8",false);
					}else {
						FileUtils.write(pefectFile, info.toString(),"UTF-8",false);
					}
					// Each worker still holds the names it took after its last 100-name flush, so
					// all of these are merged and written once.
					Set<String> setObjs = new HashSet<String>();
					for(ExecSQL exec:eList){
						setObjs.addAll(exec.getExecObjSet());
					}
					writeSuccFile(setObjs);
					break;
				}else {
					Thread.sleep(1000);
				}
			}
		} catch (Exception e) {
			info.addErr(e);
			e.printStackTrace();
			try {
				FileUtils.write(errorFile, info.toString(),"UTF-8",false);
			} catch (Exception e1) {
				info.addErr(e1);
				e1.printStackTrace();
			}
		}finally{
			// Runs on every path, so worker connections are closed even after an exception and the
			// status always ends as DONE.
			for(Connection conn:connList){
				try {
					ConnUtil.close(conn);
				} catch (Exception e1) {
					info.addErr(e1);
					e1.printStackTrace();
				}
			}
			jobStatus=JobStatus.DONE;
		}
	}

	
	@Override
	public LogBean getInfo() {
		String curObjInfos = "";
		if(jobStatus==JobStatus.DONE) {
			curObjInfos="(已完成导入......)";
		}else {
			curObjInfos = this.curObjInfo();
		}
		// An empty statement list means parsing has not finished or nothing was imported.
		if (sqls.size() != 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("导入线程数为：" + threadNum + "\n");
			sb.append("总共要导入对象" + "(" + this.sqlFile.getName() + ")" + "个数为：" + sqls.size() + "\n");
			// Items are removed from the queue when taken, so statements that are still running
			// are not counted as remaining.
			sb.append("还未导入对象" + "(" + this.sqlFile.getName() + ")" + "个数为：" + queue.size() + "\n");
			sb.append("正在导入对象" + "(" + this.sqlFile.getName() + ")" + "为：" + curObjInfos);
			Map<String, String> errorInfo = this.execErrorObjInfo();
			if (errorInfo != null) {
				String errorObjInfo = errorInfo.get("error_info");
				String errorObjCount = errorInfo.get("error_count");
				String errorObjNames = errorInfo.get("error_objs");
				if (StringUtils.isNotBlank(errorObjInfo)) {
					sb.append("\n");
					sb.append("导入对象" + "(" + sqlFile.getName() + ")" + "失败个数：" + errorObjCount + "\n");
					sb.append("导入对象" + "(" + sqlFile.getName() + ")" + "失败名称：" + errorObjNames + "\n");
					sb.append("导入对象" + "(" + sqlFile.getName() + ")" + "失败脚本为：\n" + errorObjInfo);
				}
			}
			info.setRunTimeInfo(sb.toString());
		}else {
			if(jobStatus==JobStatus.DONE) {
				info.setRunTimeInfo("");
			}else {
				info.setRunTimeInfo("(正在初始化......)");
			}

		}
		return info;
	}
	

	
	private void loadSuccFile() throws IOException {
		String statusFileName = this.getStatusFileName();
		File sucFile = new File(dirFile,statusFileName);
		if(sucFile.exists()) {
			List<String> sucList = FileUtils.readLines(sucFile,"utf-8");
			excludeList.addAll(sucList);
		}
	}
	
	/**
	 * Synchronized because workers and exeSql all call this. When the file already exists, its
	 * lines are merged through a set, which drops duplicates and does not keep the old line order.
	 */
	public synchronized void writeSuccFile(Set<String> objNames) throws IOException {
		String statusFileName = getStatusFileName();
		File sucFile = new File(dirFile,statusFileName);
		if(!sucFile.exists()) {
			FileUtils.writeLines(sucFile, "utf-8", objNames);
		}else {
			Set<String> sucList = new HashSet<String>(FileUtils.readLines(sucFile,"utf-8"));
			sucList.addAll(objNames);
			//写入时覆盖文件中的内容，避免文件中积累大量重复的对象名称
			FileUtils.writeLines(sucFile, "utf-8", sucList,false);
		}
	}
	
	/**
	 * 汇总各线程执行失败的SQL及对象名称
	 * @return
	 */
	private Map<String, String> execErrorObjInfo() {
		// The count is the size of each worker's failed-SQL set, so identical failed SQL within
		// one worker counts once. Names from different workers are simply concatenated.
		int errorCount = 0;
		Map<String, String> errorInfo = new HashMap<String, String>();
		StringBuffer errorInfoBuffer = new StringBuffer();
		List<String> execErrorObjs = new ArrayList<String>();
		if(eList!=null&&eList.size()!=0) {
			String delimiter = "";
			for(ExecSQL exec:eList) {
				if(exec.getExecErrorSQLSet().size()!=0) {
					errorInfoBuffer.append(delimiter+StringUtils.join(exec.getExecErrorSQLSet(), "\n"));
					delimiter = "\n";
				}
				errorCount += exec.getExecErrorSQLSet().size();
				execErrorObjs.addAll(exec.getExecErrorObjs());
			}
		}
		String delimiter = "";
		StringBuffer errorObjsBuffer = new StringBuffer();
		for(int i=0;i<execErrorObjs.size();i++){
			// Names are comma-separated with a line break before every 8th name. For example, 9
			// names a to i give "a,b,c,d,e,f,g,\nh,i".
			if((i+1)%8 == 0){
				delimiter = ",\n";
			}else if(i != 0){
				delimiter = ",";
			}
			errorObjsBuffer.append(delimiter).append(execErrorObjs.get(i));
		}
		errorInfo.put("error_objs", errorObjsBuffer.toString());
		errorInfo.put("error_count", errorCount+"");
		errorInfo.put("error_info", errorInfoBuffer.toString()+"");
		return errorInfo;
	}
	
	/**
	 * 获取各线程当前正在处理的导入对象名称，以逗号分隔
	 * @return
	 */
	private String curObjInfo() {
		// An empty worker list means the workers have not been created yet.
		if(eList!=null&&eList.size()!=0) {
			String delimiter = "";
			StringBuffer sb = new StringBuffer();
			for(ExecSQL exec:eList) {
				if(exec.getCurrentObj()!=null) {
					sb.append(delimiter+exec.getCurrentObj().keySet().iterator().next());
					delimiter = ",";
				}
				
			}
			return sb.toString();
		}else {
			return "(正在初始化......)";
		}
		
	}
	
	@Override
	public void stop() {
		info.addInfo("调用了结束命令...");
		// The flag is read by exeSql's wait loop. Workers are also told directly, so they take no
		// more items.
		this.receStop=true;
		if(eList!=null&&eList.size()!=0) {
			for(ExecSQL exec:eList) {
				exec.stopThread();
			}
		}
	}
	
    @Override
    protected Connection newConn(JdbcBean jdbc) throws ClassNotFoundException, SQLException {
        Connection conn = ConnUtil.getConn(jdbc);
        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(jdbc);
        // With auto-commit on, each imported statement commits on its own.
        conn.setAutoCommit(true);
        //设置pgsql元数据查询默认查询public schema
        if ((dbTypeEnum == DBTypeEnum.pgsql || dbTypeEnum == DBTypeEnum.hhdb) && StringUtils.isNotBlank(jdbc.getCurSessionSchema())
                && jdbc.getCurSessionSchema().equalsIgnoreCase("public")) {
            //在执行alter语句时, 由于会需要使用check表,所以需要将public schema也设置进去才能解决
            ConnUtil.setCurrentSchema(conn, "public," + jdbc.getCurSessionSchema());
        }
        // The SID is recorded when the connection is opened, so killSession can later find it from
        // the worker's connection.
        sidMap.put(conn, getSid(conn, dbTypeEnum));
        return conn;
    }

    /**
     * 获取sessionid
     *
     * @param conn
     * @param dbTypeEnum
     * @return
     */
    private String getSid(Connection conn, DBTypeEnum dbTypeEnum) {
        try {
            if (dbTypeEnum != DBTypeEnum.oracle) {
                return null;
            }
            // Concatenates sid and serial# as "sid,serial#", the form that ALTER SYSTEM KILL
            // SESSION expects.
            String sql = "SELECT (s.sid || ',' || s.serial#) as sid  FROM v$session s WHERE  s.sid = (SELECT SID FROM V$MYSTAT WHERE ROWNUM =1)";
            return SqlQueryUtil.selectOneColumn(conn, sql).get(0);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * 强制杀掉session
     *
     * @param conn
     * @return
     */
    private boolean killSession(Connection conn) {
        DBTypeEnum dbTypeEnum = getDbType();
        String sid = sidMap.get(conn);
        Connection postConn = null;
        try {
            // A separate connection issues the kill, because the worker's own connection is busy.
            // A missing SID returns false, and that counts toward exeSql's give-up limit.
            if (StringUtils.isNotBlank(sid)) {
                if (dbTypeEnum == DBTypeEnum.oracle) {
                    postConn = ConnUtil.getConn(jdbc);
                    SqlExeUtil.executeUpdate(postConn,
                            String.format("ALTER SYSTEM KILL SESSION '%s' IMMEDIATE", sid));
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (postConn != null) {
                try {
                    postConn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /***
     * 按照约定，状态文件为对象文件的名称
     * 且为 xxx_(\d+)对象进行了拆分，所以状态文件名称以第一个 "_"为准，否则全部使用整个文件名称
     * @return
     */
    private String getStatusFileName() {
        // Removes the extension, then keeps the part before the first "_". For example,
        // "tab_2.sql" gives "tab", "view.sql" gives "view", and "my_tab_1.sql" gives "my".
        String sqlFileName = sqlFile.getName();
        int dotIndex = sqlFileName.lastIndexOf(".");
        String statusFileName = dotIndex != -1 ? sqlFileName.substring(0, dotIndex) : sqlFileName;
        if(statusFileName.indexOf("_") != -1){
        	return statusFileName.substring(0,statusFileName.indexOf("_"));	
        }else{
        	return statusFileName;
        }
    }

    @Override
    protected DBTypeEnum getDbType() {
        return DriverUtil.getDbType(this.jdbc);
    }
    
}
