/*
 * Exports the structure of one schema's tables into a local directory: tables, comments, foreign,
 * unique, primary and check constraints, and indexes. doJob reads the "store" and "subs" options
 * and works out the database type from jdbcBean. It then opens one connection, a JDBC Connection
 * or a MongoClient for mongodb, and keeps it for the whole run. For each sub-object kind returned
 * by getExecSubJobArr it builds the export tool for that database type and hands it to
 * threadHandlerExp. Failures are written to logBean instead of being thrown, and the connection is
 * closed in finally whichever kind it is.
 */
package com.hh.frame.dbmg.job.exp;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsTabNames;
import com.hh.frame.dbmg.exp.obj.db2.Db2ExpCmtTool;
import com.hh.frame.dbmg.exp.obj.db2.Db2ExpConTool;
import com.hh.frame.dbmg.exp.obj.db2.Db2ExpIndexTool;
import com.hh.frame.dbmg.exp.obj.db2.Db2ExpTabTool;
import com.hh.frame.dbmg.exp.obj.dm.DmExpCmtTool;
import com.hh.frame.dbmg.exp.obj.dm.DmExpConTool;
import com.hh.frame.dbmg.exp.obj.dm.DmExpIndexTool;
import com.hh.frame.dbmg.exp.obj.dm.DmExpTabTool;
import com.hh.frame.dbmg.exp.obj.hhdb.HHdbExpCmtTool;
import com.hh.frame.dbmg.exp.obj.hhdb.HHdbExpConTool;
import com.hh.frame.dbmg.exp.obj.hhdb.HHdbExpIndexTool;
import com.hh.frame.dbmg.exp.obj.hhdb.HHdbExpTabTool;
import com.hh.frame.dbmg.exp.obj.hive.HiveExpTabTool;
import com.hh.frame.dbmg.exp.obj.informix.InformixExpConTool;
import com.hh.frame.dbmg.exp.obj.informix.InformixExpIndexTool;
import com.hh.frame.dbmg.exp.obj.informix.InformixExpTabTool;
import com.hh.frame.dbmg.exp.obj.kingbase.KingbaseExpCmtTool;
import com.hh.frame.dbmg.exp.obj.kingbase.KingbaseExpConTool;
import com.hh.frame.dbmg.exp.obj.kingbase.KingbaseExpIndexTool;
import com.hh.frame.dbmg.exp.obj.kingbase.KingbaseExpTabTool;
import com.hh.frame.dbmg.exp.obj.mongodb.MongoDbExpIndexTool;
import com.hh.frame.dbmg.exp.obj.mongodb.MongoDbExpTabTool;
import com.hh.frame.dbmg.exp.obj.mysql.MysqlExpCmtTool;
import com.hh.frame.dbmg.exp.obj.mysql.MysqlExpConTool;
import com.hh.frame.dbmg.exp.obj.mysql.MysqlExpIndexTool;
import com.hh.frame.dbmg.exp.obj.mysql.MysqlExpTabTool;
import com.hh.frame.dbmg.exp.obj.ora.OraExpCmtTool;
import com.hh.frame.dbmg.exp.obj.ora.OraExpConTool;
import com.hh.frame.dbmg.exp.obj.ora.OraExpIndexTool;
import com.hh.frame.dbmg.exp.obj.ora.OraExpTabTool;
import com.hh.frame.dbmg.exp.obj.oscar.OscarExpCmtTool;
import com.hh.frame.dbmg.exp.obj.oscar.OscarExpConTool;
import com.hh.frame.dbmg.exp.obj.oscar.OscarExpIndexTool;
import com.hh.frame.dbmg.exp.obj.oscar.OscarExpTabTool;
import com.hh.frame.dbmg.exp.obj.pg.PgExpCmtTool;
import com.hh.frame.dbmg.exp.obj.pg.PgExpConTool;
import com.hh.frame.dbmg.exp.obj.pg.PgExpIndexTool;
import com.hh.frame.dbmg.exp.obj.pg.PgExpTabTool;
import com.hh.frame.dbmg.exp.obj.sqlserver.SqlServerExpCmtTool;
import com.hh.frame.dbmg.exp.obj.sqlserver.SqlserverExpConTool;
import com.hh.frame.dbmg.exp.obj.sqlserver.SqlserverExpIndexTool;
import com.hh.frame.dbmg.exp.obj.sqlserver.SqlserverExpTabTool;
import com.hh.frame.dbmg.job.base.DbObjEnum;
import com.hh.frame.dbmg.job.base.DbObjEnum.DbSubObjEnum;
import com.hh.frame.dbobj2.TabObjEnum;
import com.mongodb.client.MongoClient;

import java.io.File;
import java.sql.Connection;

/**
 * Uses localDir, jdbcBean, jobJsonParam, includeList, excludeList, logBean, receStop and expObj
 * without declaring them, so they are inherited from AbsExpJob. Every tool built here receives the
 * same directory, schema and include/exclude lists.
 */
public class ExpTabJob extends AbsExpJob {

	/**
	 * Raw "subs" option, passed unparsed to getExecSubJobArr together with the database type. It
	 * stays null when the option is absent, and getExecSubJobArr decides what that means.
	 */
	private String subTypes;
	/**
	 * Value of the "store" option, false when absent. Only the Oracle tools receive it, and only
	 * for the tab, cmt, uk, pk and index kinds; the Oracle fk and ck constraint tools are built
	 * without it.
	 */
	private boolean constainStoreInfo =false;

	/**
	 * Tags this job as the table kind so the surrounding job code can tell it apart from other
	 * export jobs.
	 */
	@Override
	public DbObjEnum getDbObjEnum() {
		return DbObjEnum.TAB;
	}

	/**
	 * Runs the whole export on the calling thread, one sub-object kind at a time in the order
	 * getExecSubJobArr returns. A stop request is honoured only between kinds.
	 */
	@Override
	public void doJob() {
		// Typed as Object because it holds either a JDBC Connection or a MongoClient; the finally
		// block uses instanceof to close it the right way.
		Object conn=null;
		try {
			// Only wrapped here, not created or checked; each tool receives this same File as its
			// output location.
			File dir = new File(localDir);
			// Both options must be read before getExecSubJobArr, because subTypes feeds it. A key
			// that is missing leaves the field's default in place.
			if(jobJsonParam.contains("store")) {
				constainStoreInfo = jobJsonParam.getBoolean("store");
			}
			if(jobJsonParam.contains("subs")) {
				subTypes = jobJsonParam.getString("subs");
			}
			// The database type drives three choices: which connection is opened, which kinds
			// getExecSubJobArr returns, and which tool class each branch builds.
			DBTypeEnum dbtype = DriverUtil.getDbType(jdbcBean);
			DbSubObjEnum[] subs = this.getExecSubJobArr(subTypes, dbtype);
			// Makes JOB_LOG_DELIMITER appear between kinds but not before the first one. For
			// example, with subs [tab, index, pk] the delimiter is logged before index and before
			// pk, two times in all.
			boolean flag=false;
			// MongoDB has no JDBC driver path here, so it gets its own client; every other type
			// goes through ConnUtil.getConn.
			if(dbtype != DBTypeEnum.mongodb) {
				conn = ConnUtil.getConn(jdbcBean);
			}else {
				conn = ConnUtil.getMongoDbConn(jdbcBean);
			}
			logBean.addInfo("表结构相关导出至目录--"+localDir);
			//循环子任务导出
			for (DbSubObjEnum sub : subs) {
				if(flag) {
					logBean.addInfo(JOB_LOG_DELIMITER);
				}
				flag=true;
				// Cleared at the start of each kind so that a branch with no match for the
				// database type leaves null here. Without it, the tool from the previous kind
				// would be handed on again.
				expObj = null;
				if(sub == DbSubObjEnum.tab) {
					// Hive and MongoDB tools appear in this branch and in the index branch, but
					// not among the comment or constraint tools.
					if(dbtype == DBTypeEnum.oracle) {
						// setConstainStoreInfo is reached through a cast to AbsTabNames, so each
						// Oracle tool that gets the flag must be a subclass of it; otherwise the
						// cast throws and the catch ends the job.
						expObj = new OraExpTabTool(dir,jdbcBean.getSchema(),includeList,excludeList);
						((AbsTabNames) expObj).setConstainStoreInfo(constainStoreInfo);
					}else if(dbtype == DBTypeEnum.sqlserver){
						expObj = new SqlserverExpTabTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.mysql){
						expObj = new MysqlExpTabTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.mongodb){
						expObj = new MongoDbExpTabTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.hive){
						expObj = new HiveExpTabTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.hhdb) {
						expObj = new HHdbExpTabTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.pgsql) {
						expObj = new PgExpTabTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.db2) {
						expObj = new Db2ExpTabTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.dm) {
						expObj = new DmExpTabTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.kingbase) {
						expObj = new KingbaseExpTabTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.oscar) {
						expObj = new OscarExpTabTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.informix) {
						expObj = new InformixExpTabTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}
					
					// Passes the tool together with the shared conn. Because the same connection
					// object serves every kind in the loop, it is closed only in finally, after
					// the loop ends.
					this.threadHandlerExp(expObj,conn);
				}else if(sub == DbSubObjEnum.cmt) {
					if(dbtype == DBTypeEnum.oracle) {
						expObj = new OraExpCmtTool(dir,jdbcBean.getSchema(),includeList,excludeList);
						((AbsTabNames) expObj).setConstainStoreInfo(constainStoreInfo);
					}else if(dbtype == DBTypeEnum.sqlserver){
						expObj = new SqlServerExpCmtTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.mysql){
						expObj = new MysqlExpCmtTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.hhdb) {
						expObj = new HHdbExpCmtTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.pgsql) {
						expObj = new PgExpCmtTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.db2) {
						expObj = new Db2ExpCmtTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.dm) {
						expObj = new DmExpCmtTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.kingbase) {
						expObj = new KingbaseExpCmtTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.oscar) {
						expObj = new OscarExpCmtTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}
					
					this.threadHandlerExp(expObj,conn);
				}else if(sub == DbSubObjEnum.fk) {
					if(dbtype == DBTypeEnum.oracle) {
						expObj = new OraExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.FK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.sqlserver) {
						expObj = new SqlserverExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.FK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.mysql) {
						expObj = new MysqlExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.FK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.hhdb) {
						expObj = new HHdbExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.FK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.pgsql) {
						expObj = new PgExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.FK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.db2) {
						expObj = new Db2ExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.FK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.dm) {
						expObj = new DmExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.FK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.kingbase) {
						expObj = new KingbaseExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.FK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.oscar) {
						expObj = new OscarExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.FK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.informix) {
						expObj = new InformixExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.FK,includeList,excludeList);
					}
					this.threadHandlerExp(expObj,conn);
				}else if(sub == DbSubObjEnum.uk) {
					if(dbtype == DBTypeEnum.oracle) {
						expObj = new OraExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.UK,includeList,excludeList);
						((AbsTabNames) expObj).setConstainStoreInfo(constainStoreInfo);
					}else if(dbtype == DBTypeEnum.sqlserver) {
						expObj = new SqlserverExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.UK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.mysql) {
						expObj = new MysqlExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.UK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.hhdb) {
						expObj = new HHdbExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.UK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.pgsql) {
						expObj = new PgExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.UK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.db2) {
						expObj = new Db2ExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.UK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.dm) {
						expObj = new DmExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.UK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.kingbase) {
						expObj = new KingbaseExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.UK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.oscar) {
						expObj = new OscarExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.UK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.informix) {
						expObj = new InformixExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.UK,includeList,excludeList);
					}
					this.threadHandlerExp(expObj,conn);
				}else if(sub == DbSubObjEnum.pk) {
					if(dbtype == DBTypeEnum.oracle) {
						expObj = new OraExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.PK,includeList,excludeList);
						((AbsTabNames) expObj).setConstainStoreInfo(constainStoreInfo);
					}else if(dbtype == DBTypeEnum.sqlserver) {
						expObj = new SqlserverExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.PK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.mysql) {
						expObj = new MysqlExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.PK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.hhdb) {
						expObj = new HHdbExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.PK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.pgsql) {
						expObj = new PgExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.PK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.db2) {
						expObj = new Db2ExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.PK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.dm) {
						expObj = new DmExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.PK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.kingbase) {
						expObj = new KingbaseExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.PK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.oscar) {
						expObj = new OscarExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.PK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.informix) {
						expObj = new InformixExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.PK,includeList,excludeList);
					}
					this.threadHandlerExp(expObj,conn);
				}else if(sub == DbSubObjEnum.index) {
					if(dbtype == DBTypeEnum.oracle) {
						expObj = new OraExpIndexTool(dir,jdbcBean.getSchema(),includeList,excludeList);
						((AbsTabNames) expObj).setConstainStoreInfo(constainStoreInfo);
					}else if(dbtype == DBTypeEnum.sqlserver) {
						expObj = new SqlserverExpIndexTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.mysql) {
						expObj = new MysqlExpIndexTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.mongodb) {
						expObj = new MongoDbExpIndexTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.hhdb) {
						expObj = new HHdbExpIndexTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.pgsql) {
						expObj = new PgExpIndexTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.db2) {
						expObj = new Db2ExpIndexTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.dm) {
						expObj = new DmExpIndexTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.kingbase) {
						expObj = new KingbaseExpIndexTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.oscar) {
						expObj = new OscarExpIndexTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}else if(dbtype == DBTypeEnum.informix) {
						expObj = new InformixExpIndexTool(dir,jdbcBean.getSchema(),includeList,excludeList);
					}
					this.threadHandlerExp(expObj,conn);
				}else if(sub == DbSubObjEnum.ck) {
					// For MongoDB it logs a notice and skips to the next kind. The continue also
					// skips the receStop check below for this iteration, though the check still
					// runs after the next kind.
					if(dbtype == DBTypeEnum.mongodb) {
						logBean.addInfo("mongodb不支持约束导出...");
						continue;
					}
					if(dbtype == DBTypeEnum.oracle) {
						expObj = new OraExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.CK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.sqlserver) {
						expObj = new SqlserverExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.CK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.mysql) {
						expObj = new MysqlExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.CK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.hhdb) {
						expObj = new HHdbExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.CK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.pgsql) {
						expObj = new PgExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.CK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.db2) {
						expObj = new Db2ExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.CK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.dm) {
						expObj = new DmExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.CK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.kingbase) {
						expObj = new KingbaseExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.CK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.oscar) {
						expObj = new OscarExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.CK,includeList,excludeList);
					}else if(dbtype == DBTypeEnum.informix) {
						expObj = new InformixExpConTool(dir,jdbcBean.getSchema(),TabObjEnum.CK,includeList,excludeList);
					}
					this.threadHandlerExp(expObj,conn);
				}
				// Checked only after a kind has finished exporting, so a stop request lets the
				// current tool complete and then drops the remaining kinds.
				if(receStop) {
					break;
				}
			}
		} catch (Exception e) {
			// Any exception, including one thrown during connection setup, abandons the remaining
			// kinds. It is logged and not rethrown, so the caller sees doJob return normally.
			logBean.addErr(e);
			e.printStackTrace();
		} finally {
			// When conn is still null because the connection failed, neither test passes and
			// nothing is closed. A failure while closing is logged like any other error.
			try {
				if(conn!=null && conn instanceof Connection) ConnUtil.close((Connection) conn);
				if(conn!=null && conn instanceof MongoClient) ((MongoClient) conn).close();
			} catch (Exception e) {
				logBean.addErr(e);
			}
		}

	}

}
