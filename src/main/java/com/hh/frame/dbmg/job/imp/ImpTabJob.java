/*
 * Imports table-related SQL scripts from the local export directory into the target database, one
 * object kind at a time, in the order of the resolved sub list. The job reads its thread count and
 * sub selection from the job parameters. For each kind it picks the matching script (tab.sql,
 * index.sql, ck.sql, pk.sql, uk.sql, cmt.sql or fk.sql), builds an import tool for it and hands
 * that tool to the inherited threadHandlerImp. MongoDB targets use ImpMongoMTool for collections
 * and indexes and skip every other kind.
 */
package com.hh.frame.dbmg.job.imp;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.dbmg.imp.ImpSqlMTool;
import com.hh.frame.dbmg.imp.mongodb.ImpMongoMTool;
import com.hh.frame.dbmg.job.base.DbObjEnum;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * 将表相关文件导入数据库
 */
public class ImpTabJob extends AbsImpJob {

	/**
	 * Raw value of the "subs" parameter; it stays null when the parameter is absent and is passed
	 * as is to getExecSubJobArr.
	 */
	private String subTypes;//执行sub的类型
	/**
	 * Upper bound on import threads per script; some database and object kind pairs lower it to 1
	 * for that kind only.
	 */
	private int threadNum=5;//缺省线程数为5
	
	@Override
	public DbObjEnum getDbObjEnum() {
		return DbObjEnum.TAB;
	}

	@Override
	public void doJob() {
		try{
			
			if(jobJsonParam.contains("threadNum")) {
				this.threadNum = jobJsonParam.getInt("threadNum");
			}
			
			if(jobJsonParam.contains("subs")) {
				this.subTypes = jobJsonParam.getString("subs");
			}
			
			// Working directory shared by every import tool; each kind has its own subdirectory
			// named after its sub constant.
			File wDir=getWdir();
			System.out.println(wDir.getAbsolutePath());
			logBean.addInfo("从目录:"+localDir+"将表结构相关对象导入\n"
					+ "\t\t\t\t\t\t\t\t 至数据库:"+jdbcBean.getDbUrl());
			
			if(clean) {
				logBean.addInfo("启动重新导入模式...");
			}else {
				logBean.addInfo("启动继续导入模式...");
			}
			
			// The kinds to import, and their order, come from the inherited getExecSubJobArr,
			// given the subs value and the target database type.
			DbObjEnum.DbSubObjEnum[] subs=getExecSubJobArr(subTypes,dbTypeEnum);
			
			boolean flag=false;
			//表相关的(表、索引、约束、注释)
			for(DbObjEnum.DbSubObjEnum sub:subs) {
				// Writes the delimiter only between kinds, so the log has none before the first
				// one.
				if(flag) {
					logBean.addInfo(JOB_LOG_DELIMITER);
				}
				flag=true;
				// In reimport mode the kind's subdirectory under the working directory is removed
				// before the kind runs; in continue mode it is left in place for the tool.
				if(clean) {
					FileUtils.deleteQuietly(new File(wDir,sub.name()));
				}
				
				// Reset from threadNum on each pass so a serial override for one kind does not
				// carry into the next; for example, with threadNum 5 on pgsql, tab runs with 1
				// thread and index runs with 5 again.
				int importThreadNum=threadNum;
				//表结构单独执行
				if(sub==DbObjEnum.DbSubObjEnum.tab) {
					File sqlFile = new File(localDir, "tab.sql");
					
					if(dbTypeEnum==DBTypeEnum.mongodb) {
						logBean.addInfo("开始导入集合定义");
					}else {
						logBean.addInfo("开始导入表结构");
					}
					// For these databases, table DDL is applied on a single thread.
					if(dbTypeEnum==DBTypeEnum.pgsql || dbTypeEnum==DBTypeEnum.hhdb
							|| dbTypeEnum==DBTypeEnum.db2 || dbTypeEnum==DBTypeEnum.informix
							|| dbTypeEnum==DBTypeEnum.kingbase) {
						importThreadNum=1;
					}
					
					
					// A missing script is only logged; the start and finish messages are still
					// written and the loop goes on to the next kind.
					if (sqlFile.exists()) {
						if(DBTypeEnum.mongodb==dbTypeEnum) {
							impTool=new ImpMongoMTool(wDir,sqlFile,jdbcBean,importThreadNum,includeList,excludeList,true);
						}else {
							impTool = new ImpSqlMTool(wDir, sqlFile, jdbcBean, importThreadNum, includeList, excludeList, true);
						}
						
						threadHandlerImp(impTool);
					} else {
						logBean.addInfo(sqlFile.getName() + " 不存在!");
					}
					
					if(dbTypeEnum==DBTypeEnum.mongodb) {
						logBean.addInfo("完成导入集合定义");
					}else {
						logBean.addInfo("完成导入表结构");
					}
					
				}else if(sub==DbObjEnum.DbSubObjEnum.index) {
					logBean.addInfo("开始导入索引");
					
					// Index scripts run on a single thread for these databases.
					if(dbTypeEnum==DBTypeEnum.mysql || dbTypeEnum==DBTypeEnum.db2
							||dbTypeEnum==DBTypeEnum.informix||dbTypeEnum==DBTypeEnum.oscar 
							|| dbTypeEnum==DBTypeEnum.dm) {
						importThreadNum=1;
					}
					
					File sqlFile = new File(localDir, "index.sql");
					if (sqlFile.exists()) {
						if(dbTypeEnum==DBTypeEnum.mongodb) {
							impTool=new ImpMongoMTool(wDir,sqlFile,jdbcBean,importThreadNum,includeList,excludeList,true);
						}else {
							impTool = new ImpSqlMTool(wDir, sqlFile, jdbcBean, importThreadNum, includeList, excludeList, true);
						}
						threadHandlerImp(impTool);
					} else {
						logBean.addInfo(sqlFile.getName() + " 不存在!");
					}
					logBean.addInfo("完成导入索引");
				}else if(sub==DbObjEnum.DbSubObjEnum.ck) {
					// MongoDB has no constraint, primary key, unique key, comment or foreign key
					// import; each of these kinds is logged and skipped with continue.
					if(dbTypeEnum==DBTypeEnum.mongodb) {
						logBean.addInfo("mongodb不支持约束导入...");
						continue;
					}
					logBean.addInfo("开始导入约束");
					
					File sqlFile = new File(localDir, "ck.sql");
					if (sqlFile.exists()) {
						// Check constraints have no database-specific override, so they always use
						// the full threadNum.
						impTool = new ImpSqlMTool(wDir, sqlFile, jdbcBean, importThreadNum, includeList, excludeList, true);
						threadHandlerImp(impTool);
					} else {
						logBean.addInfo(sqlFile.getName() + " 不存在!");
					}
					logBean.addInfo("完成导入约束");
				}else if(sub==DbObjEnum.DbSubObjEnum.pk) {
					
					if(dbTypeEnum==DBTypeEnum.mongodb) {
						logBean.addInfo("mongodb不支持主键导入...");
						continue;
					}
					logBean.addInfo("开始导入主键");
					
					File sqlFile = new File(localDir, "pk.sql");
					if (sqlFile.exists()) {
						impTool = new ImpSqlMTool(wDir, sqlFile, jdbcBean, importThreadNum, includeList, excludeList, true);
						threadHandlerImp(impTool);
					} else {
						logBean.addInfo(sqlFile.getName() + " 不存在!");
					}
					logBean.addInfo("完成导入主键");
				}else if(sub==DbObjEnum.DbSubObjEnum.uk) {
					if(dbTypeEnum==DBTypeEnum.mongodb) {
						logBean.addInfo("mongodb不支持唯一键导入...");
						continue;
					}
					
					// Unique keys run on a single thread for these databases.
					if(dbTypeEnum==DBTypeEnum.oscar||dbTypeEnum==DBTypeEnum.dm
							||dbTypeEnum==DBTypeEnum.kingbase||dbTypeEnum==DBTypeEnum.db2
							||dbTypeEnum==DBTypeEnum.informix) {
						importThreadNum=1;
					}
					
					logBean.addInfo("开始导入唯一键");
					
					File sqlFile = new File(localDir, "uk.sql");
					if (sqlFile.exists()) {
						impTool = new ImpSqlMTool(wDir, sqlFile, jdbcBean, importThreadNum, includeList, excludeList, true);
						threadHandlerImp(impTool);
					} else {
						logBean.addInfo(sqlFile.getName() + " 不存在!");
					}
					logBean.addInfo("完成导入唯一键");
				}else if(sub==DbObjEnum.DbSubObjEnum.cmt) {
					if(dbTypeEnum==DBTypeEnum.mongodb) {
						logBean.addInfo("mongodb不支持注释导入...");
						continue;
					}
					
					// Only SQL Server runs comment scripts on one thread.
					if(dbTypeEnum==DBTypeEnum.sqlserver) {
						importThreadNum=1;
					}
					
					logBean.addInfo("开始导入注释");
					
					File sqlFile = new File(localDir, "cmt.sql");
					if (sqlFile.exists()) {
						impTool = new ImpSqlMTool(wDir, sqlFile, jdbcBean, importThreadNum, includeList, excludeList, true);
						threadHandlerImp(impTool);
					} else {
						logBean.addInfo(sqlFile.getName() + " 不存在!");
					}
					logBean.addInfo("完成导入注释");
				}else if(sub==DbObjEnum.DbSubObjEnum.fk) {
					if(dbTypeEnum==DBTypeEnum.mongodb) {
						logBean.addInfo("mongodb不支持外键导入...");
						continue;
					}
					
					// Foreign keys run on a single thread for these databases.
					if(dbTypeEnum==DBTypeEnum.oracle || dbTypeEnum==DBTypeEnum.oscar
							|| dbTypeEnum==DBTypeEnum.dm || dbTypeEnum==DBTypeEnum.db2
							|| dbTypeEnum==DBTypeEnum.mysql || dbTypeEnum==DBTypeEnum.mariadb
							|| dbTypeEnum==DBTypeEnum.informix) {
						importThreadNum=1;
					}
					
					logBean.addInfo("开始导入外键");
					
					File sqlFile = new File(localDir, "fk.sql");
					if (sqlFile.exists()) {
						impTool = new ImpSqlMTool(wDir, sqlFile, jdbcBean, importThreadNum, includeList, excludeList, true);
						threadHandlerImp(impTool);
					} else {
						logBean.addInfo(sqlFile.getName() + " 不存在!");
					}
					logBean.addInfo("完成导入外键");
				}
				
				// Checked after a kind has come back from threadHandlerImp; when it is set, the
				// remaining kinds are not run.
				if (receStop) {
					return;
				}
			}
			

		}catch(Exception e) {
			// Any exception ends the whole job here, so the kinds after the failing one are not
			// imported.
			this.logBean.addErr(e);
			e.printStackTrace();
		}
		
	}

	
}
