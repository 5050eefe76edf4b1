/*
 * Recompiles invalid Oracle objects of the job's schema. doJob exits at once for any other
 * database. Otherwise a CompileThread queries all_objects for INVALID objects, turns each object
 * of a listed type into an ALTER ... COMPILE statement and runs the statements one by one on a
 * single Statement. The job thread polls the worker's volatile status every 100 ms and, on a stop
 * request, cancels the worker's current statement. The wait ends only when the worker marks itself
 * DONE in its finally block.
 */
package com.hh.frame.dbmg.job.other;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.job.AbrJob;
import com.hh.frame.dbmg.job.base.JobEnum;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * oracle专用,执行无效的对象编译
 */
public class OraObjCompileJob extends AbrJob {
	
	
	@Override
	public JobEnum getJobEnum() {
		return JobEnum.oraobj_compile;
	}

	@Override
	public void doJob() {
		try {
			if(dbTypeEnum!=DBTypeEnum.oracle) {
				return;
			}
			logBean.addInfo("开始对无效对象编译...");
			compileOraInValidObject(jdbcBean);
			logBean.addInfo("完成对无效对象编译");
		}catch(Exception e) {
			logBean.addErr(e);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 编译无效对象
	 * @throws SQLException
	 */
	private void compileOraInValidObject(JdbcBean jdbc) throws SQLException, ClassNotFoundException {
		try {
			CompileThread compileThread = new CompileThread();
			compileThread.start();  
			Thread.sleep(1000);
			// The loop ends only when the worker reaches DONE, which its finally block always
			// sets; both PREPARE and RUNNING keep it waiting.
			while (compileThread.getStatus() != JobStatus.DONE) {
				// While stop is set, each poll cancels the statement if it is still open; a failed
				// cancel is only printed.
				if (receStop) {
					if(compileThread.getSt() !=null && !compileThread.getSt().isClosed()) {
						try {
							compileThread.getSt().cancel();
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
				Thread.sleep(100);
			}

		}catch(Exception e) {
			logBean.addErr(e);
			e.printStackTrace();
		}

	}
	
	/**
	 * Worker that owns the connection and the statement; st and status are volatile because the
	 * polling thread reads them.
	 */
	class CompileThread  extends Thread {
		public Connection conn;
		private volatile JobStatus status = JobStatus.PREPARE;
		private volatile Statement st;
		private ResultSet rs;

		@Override
		public void run()  {
			this.status = JobStatus.RUNNING;
			try {
				conn = ConnUtil.getConn(jdbcBean);
				String schemaName=jdbcBean.getSchema();
				// When the schema is blank, the connected user's name is used as the owner.
				if(StringUtils.isBlank(jdbcBean.getSchema())) {
					schemaName=conn.getMetaData().getUserName();
				}
				st = conn.createStatement();
				StringBuffer sql = new StringBuffer();
				sql.append("select  object_type,object_name from  ");
				sql.append(" all_objects where owner=" + SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, schemaName));
				sql.append(" and status='INVALID'  ");
				sql.append(" order by object_type desc ");

				ResultSet rs = st.executeQuery(sql.toString());
				List<String> compileSqlList = new ArrayList<String>();
				String objectType = null;
				String objectName = null;
				while (rs.next()) {
					objectType = rs.getString(1);
					objectName = rs.getString(2);
					// Any other type, such as a table, is skipped; containsAny matches when the
					// type text contains any of these words.
					if (!StringUtils.containsAny(objectType, "VIEW", "FUNCTION", "PROCEDURE", "TYPE", "TYPE BODY",
							"PACKAGE", "PACKAGE BODY", "TRIGGER", "SYNONYM", "MATERIALIZED VIEW")) {
						continue;
					}

					// Body types compile through their parent type: "PACKAGE BODY" becomes ALTER
					// PACKAGE <name> COMPILE BODY, while "MATERIALIZED VIEW" keeps its full type
					// and ends with COMPILE.
					if (objectType.contains("BODY")) {
						compileSqlList.add("ALTER  " + objectType.split(" ")[0] + " "
								+ SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, objectName) + "  COMPILE BODY");
					} else {
						compileSqlList.add("ALTER  " + objectType + " "
								+ SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, objectName) + "  COMPILE");
					}
				}

				rs.close();
				logBean.addInfo("无效对象个数共" + compileSqlList.size() + "个");

				int finishCount = 0;
				if (compileSqlList.size() != 0) {
					for (String sqlStr : compileSqlList) {
						// A failed statement is logged and skipped; finishCount counts only
						// successes, so three statements with one failure report 2.
						try {
							st.executeUpdate(sqlStr);
							finishCount++;
						} catch (Exception e) {
							logBean.addInfo(sqlStr + "-----执行失败");
							logBean.addInfo(e.getMessage());
						}
						// Stop is checked after each statement; the return still runs finally, so
						// status still reaches DONE.
						if (receStop) {
							return;
						}
						logBean.setRunTimeInfo("完成编译 " + finishCount + " 个");
					}
				}

				// Clears the progress text once all statements have run.
				logBean.setRunTimeInfo("");

			}catch(Exception e) {
				logBean.addErr(e);
				e.printStackTrace();
			}finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						logBean.addErr(e);
						e.printStackTrace();
					}
				}
				if (st != null) {
					try {
						st.close();
					} catch (SQLException e) {
						logBean.addErr(e);
						e.printStackTrace();
					}
				}
				if (conn != null) {
					ConnUtil.close(conn);
				}
				// Set last, after resources are closed, so the waiting job thread never returns
				// while the connection is still open.
				this.status = JobStatus.DONE;
			}
			
		}
		public JobStatus getStatus() {
			return status;
		}
		public Statement getSt() {
			return st;
		}
	}
	
}
