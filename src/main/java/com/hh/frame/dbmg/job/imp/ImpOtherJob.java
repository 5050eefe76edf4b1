/*
 * Imports non-table database objects, one sub-object kind at a time. For each kind it runs every
 * "<kind>_*.sql" file in localDir through an import tool and threadHandlerImp, one file after
 * another, skipping type kinds for targets that don't take them. Oracle targets then get an object
 * compile run by OraObjCompileJob on a separate thread. A stop request ends the file loop after
 * the current file and the kind loop after the current kind.
 */
package com.hh.frame.dbmg.job.imp;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.dbmg.imp.ImpSqlMTool;
import com.hh.frame.dbmg.imp.mongodb.ImpMongoMTool;
import com.hh.frame.dbmg.job.base.DbObjEnum;
import com.hh.frame.dbmg.job.base.DbObjEnum.DbSubObjEnum;
import com.hh.frame.dbmg.job.other.OraObjCompileJob;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FileUtils;

public class ImpOtherJob extends AbsImpJob {

	/**
	 * Null unless the "subs" parameter is present, and passed as-is to getExecSubJobArr.
	 */
	private String subTypes;
	private int threadNum = 5;
	

	@Override
	public DbObjEnum getDbObjEnum() {
		return DbObjEnum.OTHER;
	}
	
	@Override
	public void doJob() {
		try {
			if(jobJsonParam.contains("threadNum")) {
				threadNum = jobJsonParam.getInt("threadNum");
			}
			if(jobJsonParam.contains("subs")) {
				subTypes = jobJsonParam.getString("subs");
			}
			File wDir = getWdir();
			File dir = new File(localDir);
			logBean.addInfo("从目录:"+localDir+"将非表数据对象导入\n"+"\t\t\t\t\t\t\t至数据库:"+jdbcBean.getDbUrl());
			if(clean) {
				logBean.addInfo("启动重新导入模式...");
			}else {
				logBean.addInfo("启动继续导入模式...");
			}
			DbSubObjEnum[] subs = getExecSubJobArr(subTypes,dbTypeEnum);
			// Prints a delimiter before every kind after the first one that is actually processed.
			boolean flag = false;
			for(DbSubObjEnum sub : subs) {
				if(sub == DbSubObjEnum.type || sub == DbSubObjEnum.typebody) {
					if(dbTypeEnum == DBTypeEnum.mongodb) {
						logBean.addInfo("mongodb不支持类型导入...");
						continue;
					}
					if(dbTypeEnum == DBTypeEnum.sqlserver || dbTypeEnum == DBTypeEnum.pgsql || dbTypeEnum == DBTypeEnum.hhdb) {
						if(sub == DbSubObjEnum.typebody) {
							logBean.addInfo(dbTypeEnum.name()+"不支持类型体导入...");
							continue;
						}
					}
					if(dbTypeEnum == DBTypeEnum.mysql) {
						logBean.addInfo("MYSQL无自定义类型对象需要导入...");
						continue;
					}
				}
				if(flag) {
					logBean.addInfo(JOB_LOG_DELIMITER);
				}
				flag = true;
				// In clean mode, the working folder named after the kind is cleared once, before
				// any of its files are imported.
				if(clean) {
					FileUtils.deleteQuietly(new File(wDir,sub.name()));
				}
				logBean.addInfo("开始导入:"+sub);
				File[] files = dir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						// Example for the view kind: "view_1.sql" matches, but "views.sql" and
						// "view_1.txt" do not.
						return pathname.isFile() && pathname.getName().startsWith(sub.name()+"_") && pathname.getName().endsWith(".sql");
					}
				});
				boolean importFlag = false;
				for(File file : files) {
					importFlag = true;
					File sqlFile = new File(dir,file.getName());
					// Views, materialized views and types import with one thread. So do triggers
					// on oracle or dm, and sequences on pgsql, hhdb, oscar or kingbase.
					int importThreadNum = threadNum; 
					boolean isRemoveLastSem = false;
					if(sub==DbSubObjEnum.view || sub == DbSubObjEnum.mview || sub == DbSubObjEnum.type || sub == DbSubObjEnum.typebody 
							|| (sub == DbSubObjEnum.trigger && (dbTypeEnum == DBTypeEnum.oracle || dbTypeEnum == DBTypeEnum.dm))
							|| (sub == DbSubObjEnum.sequence && (dbTypeEnum==DBTypeEnum.pgsql||dbTypeEnum==DBTypeEnum.hhdb || dbTypeEnum==DBTypeEnum.oscar
							|| dbTypeEnum==DBTypeEnum.kingbase))) {
						importThreadNum = 1;
					}
					
					// On db2, every kind gets this flag. Mongodb tools always receive true,
					// whatever this value is.
					if(sub==DbSubObjEnum.view || sub == DbSubObjEnum.mview || sub == DbSubObjEnum.dblink || sub == DbSubObjEnum.sequence || sub == DbSubObjEnum.synonym || sub==DbSubObjEnum.mviewlog || dbTypeEnum==DBTypeEnum.db2) {
						isRemoveLastSem = true;
					}
					if(dbTypeEnum == DBTypeEnum.mongodb) {
						impTool = new ImpMongoMTool(wDir,sqlFile, this.jdbcBean, importThreadNum,this.includeList,this.excludeList,true);
					}else {
						impTool = new ImpSqlMTool(wDir,sqlFile, this.jdbcBean, importThreadNum,this.includeList,this.excludeList,isRemoveLastSem);
					}
					// Stored in impTool first, so that setStop can stop the file that is currently
					// importing.
					threadHandlerImp(impTool);
					if(this.receStop) {
						break;
					}
				}
				
				if(!importFlag) {
					logBean.addInfo("无"+sub+"需要导入");
				}
				logBean.addInfo("完成导入:"+sub);
				if(this.receStop) {
					break;
				}
			}
			//如果是ORACLE,执行对象编译
			if(dbTypeEnum == DBTypeEnum.oracle) {
				logBean.addInfo("开始对Oracle对象进行编译");
				final OraObjCompileJob compileJob = new OraObjCompileJob();
				compileJob.initData(jdbcBean);
				Thread t = new Thread(() -> compileJob.doJob());
				t.start();
				boolean isSendStopFlag = false;
				// Polls the compile thread every 100 ms, sends stop at most once and mirrors the
				// compile log into the runtime info, which is cleared afterwards.
				while(t.isAlive()) {
					if(this.receStop && !isSendStopFlag) {
						compileJob.setStop();
						isSendStopFlag = true;
					}
					logBean.setRunTimeInfo(compileJob.getLogBean().toString());
					SleepUtil.sleep100();
				}
				logBean.setRunTimeInfo("");
				logBean.addInfo("完成Oracle对象编译");
			}
		}catch (Exception e) {
			this.logBean.addErr(e);
			e.printStackTrace();
		}
	}
}
