/*
 * Empties the target database by running a database-specific cleaner chosen from the type parsed
 * out of the connection URL. Connection details are logged first. The cleaner's connection is
 * closed in finally whatever happens, and setStop passes a stop request on to the cleaner when one
 * exists.
 */
package com.hh.frame.dbmg.job.other;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbmg.job.AbrJob;
import com.hh.frame.dbmg.job.base.JobEnum;
import com.hh.frame.dbmg.job.cleandb.AbsClean;
import com.hh.frame.dbmg.job.cleandb.Db2Clean;
import com.hh.frame.dbmg.job.cleandb.DmClean;
import com.hh.frame.dbmg.job.cleandb.HHsqlClean;
import com.hh.frame.dbmg.job.cleandb.HiveClean;
import com.hh.frame.dbmg.job.cleandb.InformixClean;
import com.hh.frame.dbmg.job.cleandb.KingbaseClean;
import com.hh.frame.dbmg.job.cleandb.MongoDbClean;
import com.hh.frame.dbmg.job.cleandb.MysqlClean;
import com.hh.frame.dbmg.job.cleandb.OracleClean;
import com.hh.frame.dbmg.job.cleandb.OscarClean;
import com.hh.frame.dbmg.job.cleandb.PgsqlClean;
import com.hh.frame.dbmg.job.cleandb.SqlServerClean;

/**
 * 执行db清理任务
 */
public class CleanDBJob extends AbrJob {

	//具体清理工作
	private AbsClean cleaner;
	
	@Override
	public JobEnum getJobEnum() {
		return JobEnum.cleandb;
	}

	@Override
	public void doJob() {
		try {
			
			// Builds one "key----value" line for each connection detail in the log message.
			String format="%s----%s\n";
			StringBuffer sb=new StringBuffer();
			sb.append(String.format(format,"dbUrl",jdbcBean.getDbUrl()));
			sb.append(String.format(format,"schema",jdbcBean.getSchema()));
			sb.append(String.format(format,"user",jdbcBean.getUser()));
			logBean.addInfo("清空数据库信息:\n"+sb.toString());
			
			// The type comes from the URL, not from the inherited dbTypeEnum field.
			DBTypeEnum dbtype = DriverUtil.getDbTypeByUrl(jdbcBean.getDbUrl());

			//针对不同的平台,有专门的功能
			if (dbtype == DBTypeEnum.oracle) {
				cleaner=new OracleClean(jdbcBean,logBean);
			}else if (dbtype == DBTypeEnum.sqlserver) {
				cleaner=new SqlServerClean(jdbcBean,logBean);
			}else if (dbtype == DBTypeEnum.mysql) {
				cleaner=new MysqlClean(jdbcBean,logBean);
			}else if(dbtype==DBTypeEnum.mongodb) {
				cleaner=new MongoDbClean(jdbcBean,logBean);
			}else if(dbtype==DBTypeEnum.pgsql) {
				// Only the pgsql and hhdb cleaners also receive the inherited clean flag.
				cleaner=new PgsqlClean(jdbcBean,logBean,clean);
			}else if(dbtype==DBTypeEnum.hhdb) {
				cleaner=new HHsqlClean(jdbcBean,logBean,clean);
			}else if(dbtype==DBTypeEnum.hive) {
				cleaner=new HiveClean(jdbcBean,logBean);
			}else if(dbtype==DBTypeEnum.db2) {
				cleaner=new Db2Clean(jdbcBean,logBean);
			}else if(dbtype==DBTypeEnum.oscar) {
				cleaner=new OscarClean(jdbcBean,logBean);
			}else if(dbtype==DBTypeEnum.dm) {
				cleaner=new DmClean(jdbcBean,logBean);
			}else if(dbtype==DBTypeEnum.kingbase) {
				cleaner=new KingbaseClean(jdbcBean,logBean);
			}else if(dbtype==DBTypeEnum.informix) {
				cleaner=new InformixClean(jdbcBean,logBean);
			}else {
				// An unsupported type logs an error and returns with cleaner still null, so
				// finally has nothing to close.
				logBean.addErr(dbTypeEnum + "--清理功能暂未实现");
				return;
			}
			
			cleaner.run();
			
			
		}catch(Exception e) {
			logBean.addErr(e);
			e.printStackTrace();
		}finally {
			// cleaner is null when the type is unsupported or when an exception came before it was
			// assigned.
			if(cleaner!=null) {
				cleaner.closeConn();
			}
		}

	}
	/**
	 * 增加停止命令
	 */
	@Override
	public void setStop() {
		// Can run from another thread while doJob is active; before the cleaner is assigned, only
		// the receStop flag is set.
		logBean.addInfo("调用了结束命令...");
		this.receStop=true;
		if(cleaner!=null) {
			cleaner.stop();
		}
	}
}
