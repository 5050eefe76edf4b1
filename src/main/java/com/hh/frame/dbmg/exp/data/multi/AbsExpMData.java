/*
 * Runs a multi-threaded table export. expData walks tabNames and keeps at most threadNum ExpTab
 * workers in threadList slots. createNewThread starts each worker on its own Thread, with a
 * connection and a per-table AbsExpData built by the subclass's newExpData. When a worker
 * succeeds, its slot hands the open connection to the next table. When a worker fails, its error
 * is recorded, its connection is closed and its table is retried on a fresh connection, within the
 * attempts counted by tryTabAgain. After the list is used up, a drain loop waits for every slot,
 * and getInfo reports progress from threadList and tabNameExpTabMap.
 */
package com.hh.frame.dbmg.exp.data.multi;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.base.AbsMThread;
import com.hh.frame.dbmg.base.DirNameUtil;
import com.hh.frame.dbmg.exp.data.AbsExpData;
import com.hh.frame.dbmg.exp.data.Db2ExpDataTool;
import com.hh.frame.dbmg.exp.data.SqlServerExpDataTool;
import com.hh.frame.json.JsonArray;
import com.hh.frame.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public abstract class AbsExpMData extends AbsMThread {
	protected List<String> tabNames = null;
	/**
	 * Worker slots indexed by position; the list never grows past threadNum, and a null entry
	 * marks a slot that was never filled, has finished, or whose table was given up.
	 */
	private List<ExpTab> threadList = new ArrayList<ExpTab>();
	/**
	 * Latest worker per unquoted table name, read by getInfo; a retry of the same table replaces
	 * the earlier entry.
	 */
	private ConcurrentHashMap<String, ExpTab> tabNameExpTabMap = new ConcurrentHashMap<String, ExpTab>();
	private Map<String, Integer> tabTries = new HashMap<String, Integer>(); // 每个表已尝试导出的次数
	protected int fetchSize;
	protected int linePerFile;
	/**
	 * -1 is the value getInfo treats as unset; it is passed to every ExpTab as its row limit.
	 */
	protected int top = -1;
	/**
	 * 脱敏规则。 格式：表-字段-（脱敏规则,脱敏规则中的参数…）
	 */
	protected Map<String, Map<String, Object[]>> maskRule = new HashMap<String, Map<String, Object[]>>();
	/**
	 * Seed handed, together with a table's rules, to AbsExpData.setMaskRule when that table's
	 * worker is built.
	 */
	protected int maskSeed = 100;

	public AbsExpMData(JdbcBean jdbc, File dirFile, List<String> tabNames, int linePerFile, int fetchSize,
			int threadNum) {
		// Without a top argument, -1 is passed.
		this(jdbc, dirFile, tabNames, linePerFile, fetchSize, threadNum, -1);
	}

	public AbsExpMData(JdbcBean jdbc, File dirFile, List<String> tabNames, int linePerFile, int fetchSize,
			int threadNum, int top) {
		super(dirFile, jdbc, threadNum);
		this.tabNames = tabNames;
		this.fetchSize = fetchSize;
		this.linePerFile = linePerFile;
		this.top = top;
	}

	/**
	 * Blocks until every slot is drained; receStop ends the filling loop early, and the drain loop
	 * then stops each worker.
	 */
	public void expData() {
		this.jobStatus = JobStatus.RUNNING;
		this.info.addInfo("开始执行导出...");
		String schemaName = this.jdbc.getSchema().trim();
		for (int i = 0; i < tabNames.size() && receStop == false; i++) {
			// Filling phase: slots are appended, one table each, until threadNum workers exist.
			if (threadList.size() < threadNum) {
				ExpTab expThread = createNewThread(schemaName, tabNames.get(i), null);
				threadList.add(expThread);
			} else {
				// All slots are busy, so poll them until one can take table i; doneOneTab turns
				// true only when table i has been placed.
				boolean doneOneTab = false;
				while (doneOneTab == false && receStop == false) {
					for (int j = 0; j < threadList.size(); j++) {
						ExpTab expThread = threadList.get(j);
						// 可能程序出现非线程内产生的错误，导致线程未创建成功
						if (expThread == null) {
							expThread = createNewThread(schemaName, tabNames.get(i), null);
							threadList.set(j, expThread);
							doneOneTab = true;
							break;
						}
						if (expThread.getStatus() == JobStatus.DONE) {// 线程已经执行完成
							if (expThread.isSuc()) {// 判断线程是否成功执行
								super.finishedTabNum++;
								// The finished worker's open connection is reused for the next
								// table, so it is not closed here.
								expThread = createNewThread(schemaName, tabNames.get(i), expThread.getConn());
								threadList.set(j, expThread);
								doneOneTab = true;
								break;
							} else {
								// The freed slot is given to a retry of the failed table, not
								// table i, so the scan keeps looking for a slot for table i.
								closeErrThread(expThread);
								expThread = createNewThread(schemaName, expThread.getTabName(), null);
								threadList.set(j, expThread);
							}
						}
						SleepUtil.sleep100();
					}
				}
			}
		}
		// Drain phase: loops until every slot index has been recorded in doneThreads.
		while (super.doneThreads.size() < threadList.size()) {
			for (int i = 0; i < this.threadList.size(); i++) {
				ExpTab t = this.threadList.get(i);
				// 可能程序出现非线程内产生的错误，导致线程未创建成功
				if (t == null) {
					// A null slot counts as done; slots are nulled below once their worker has
					// been handled.
					super.doneThreads.add(i);
				} else {
					// On stop, each worker is asked to stop and, once DONE, is passed to
					// closeErrThread and nulled without counting its table as finished.
					if (receStop == true) {
						t.stop();
						if (t.getStatus() == JobStatus.DONE && super.doneThreads.contains(i) == false) {
							closeErrThread(t);
							this.threadList.set(i, null);
						}
					} else if (t.getStatus() == JobStatus.DONE && super.doneThreads.contains(i) == false) {
						if (t.isSuc()) {// 判断线程是否成功执行
							// No further table will use this connection, so, unlike in the filling
							// phase, it is closed here.
							closeConn(t);
							super.finishedTabNum++;
							this.threadList.set(i, null);
						} else {
							closeErrThread(t);
							ExpTab expThread = createNewThread(schemaName, t.getTabName(), null);
							threadList.set(i, expThread);
						}
					}
				}
				SleepUtil.sleep100();
			}
		}
		this.info.addInfo("结束导出");
		this.jobStatus = JobStatus.DONE;
	}

	/**
	 * Rebuilds the run-time info on each call: a text overview plus one row per entry in
	 * tabNameExpTabMap, stored as pretty JSON in info.
	 */
	@Override
	public LogBean getInfo() {
		StringBuffer sb = new StringBuffer();
		if (this.top != -1) {
			sb.append("每个表导出行数为：" + this.top + "\n");
		}
		sb.append("总共导出线程数为：" + this.threadNum + "\n");
		// Running count is slots minus done slots; for example, 4 slots with 1 done shows 3.
		sb.append("正在运行线程数为：" + (this.threadList.size() - super.doneThreads.size()) + "\n");
		sb.append("总共要导出的表格数为：" + this.tabNames.size() + "\n");
		sb.append("完成导出的表格数为：" + this.finishedTabNum + "\n");
		// Tables given up after their attempts stay in this remaining count, because
		// finishedTabNum only grows on success.
		sb.append("还未导出的表格数为：" + (this.tabNames.size() - finishedTabNum) + "\n");
		sb.append("正在导出的表格有：" + "\n");
		for (int i = 0; i < this.threadList.size(); i++) {
			if (this.threadList.get(i) != null) {
				String tabName = this.threadList.get(i).getTabName();
				sb.append(tabName + "\n");
			}
		}
		sb.append('\n');
		
		JsonArray rows = new JsonArray();
		JsonArray header = new JsonArray();
		header.add("导出方式");
		header.add("表名");
		header.add("开始时间");
		header.add("结束时间");
		header.add("导出记录行数");
		header.add("表数据量大小(M)");
		header.add("是否异常");
		rows.add(header);
		this.tabNameExpTabMap.keySet().forEach(sourceTabName -> {
			try {
				JsonArray row = new JsonArray();
				String tabName = SqlStrUtil.toProperDbObjName(sourceTabName, this.getDbType());
				// Shows a masked export when a non-empty rule map exists for the name converted by
				// toProperDbObjName.
				if (this.maskRule.get(tabName) != null && this.maskRule.get(tabName).size() > 0) {
					row.add("脱敏导出");
				} else {
					row.add("原样导出");
				}
				row.add(sourceTabName);
				ExpTab expTab = this.tabNameExpTabMap.get(sourceTabName);
				// getStartTime returns a Long that is unboxed for format; for a worker that has
				// not stamped its start yet this throws, and the catch drops that row.
				row.add(DateFormatUtils.format(expTab.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
				if (expTab.getEndTime() != null) {
					row.add(DateFormatUtils.format(expTab.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
				}else {
					row.add("");
				}
				row.add(expTab.getInfo().getCurrentRow() + "");
				// Dividing the byte count by 1024 twice gives the size column in megabytes.
				row.add(expTab.getInfo().getExpBytes() / 1024 / 1024 + "");
				if(StringUtils.isNotBlank(expTab.getErrMsg())) {
					row.add(expTab.getErrMsg());
				}else {
					row.add("无");
				}
				rows.add(row);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		
		JsonObject runTimeInfo = new JsonObject();
		runTimeInfo.set("overview", sb.toString());
		runTimeInfo.set("tabInfo", rows);
		this.info.setRunTimeInfo(runTimeInfo.toPrettyString());
		return this.info;
	}

	/**
	 * Replaces the whole rule map; rules are read when each worker is created, so this must be
	 * called before expData to affect those workers.
	 */
	public void setMaskRule(Map<String, Map<String, Object[]>> maskRule, int maskSeed) {
		this.maskRule = maskRule;
		this.maskSeed = maskSeed;
	}

	/**
	 * 记一次该表的导出尝试：同一个表最多尝试导出3次，之后返回false，放弃该表（错误已记录）；重试前等1秒
	 */
	protected boolean tryTabAgain(String tabName) {
		// Counts persist for the whole job, and each pass of createNewThread's loop calls this, so
		// a failed connection or IOException also uses up an attempt; for example, two connection
		// failures leave only the third try for the export itself.
		int tries = this.tabTries.merge(tabName, 1, Integer::sum);
		if (tries > 1 && tries <= 3) {
			SleepUtil.sleep1000();
		}
		return tries <= 3;
	}

	/**
	 * Returns a started worker, or null when stop was received or the table's attempts ran out; in
	 * the latter case the passed connection is closed. A passed-in connection is used instead of
	 * opening a new one and is kept across retries within this call.
	 */
	private ExpTab createNewThread(String schemaName, String tabName, Connection conn) {
		String sourceTabName = tabName;
		String sourceSchemaName = schemaName;

		// Only the query uses quoted names; the raw names are kept for the output directory, the
		// mask-rule lookup and the sqlserver and db2 tools.
		schemaName = SqlStrUtil.dealDoubleQuote(this.getDbType(), schemaName);
		tabName = SqlStrUtil.dealDoubleQuote(this.getDbType(), tabName);

		// For schema S and table T this gives select * from quoted S dot quoted T, followed by
		// getFlashbackQueryStr().
		String select = "select * from " + schemaName + "." + tabName + this.getFlashbackQueryStr() ;
		ExpTab expTab = null;
		while (expTab == null && receStop == false) {
			if (!tryTabAgain(sourceTabName)) {
				super.closeConn(conn);
				break;
			}
			if (conn == null) {
				try {
					conn = this.newConn(jdbc);
				} catch (ClassNotFoundException | SQLException e) {
					this.info.addErr(e);
					e.printStackTrace();
					// The next pass uses up another attempt before it tries to connect again.
					continue;
				}
			}
			try {
				// Each table writes under its own subdirectory of dirFile, named by DirNameUtil.
				File tabFile = new File(dirFile, DirNameUtil.toDirName(sourceTabName));
				AbsExpData expData = this.newExpData(select, tabFile, linePerFile);
				if (this.maskRule.get(sourceTabName) != null) {
					expData.setMaskRule(this.maskRule.get(sourceTabName), maskSeed);
				}
				// These casts rely on the subclass's newExpData returning the matching tool for
				// these database types.
				if(this.getDbType() == DBTypeEnum.sqlserver) {
					((SqlServerExpDataTool)expData).setSchemNameAndTableName(sourceSchemaName, sourceTabName);
				}
				if(this.getDbType() == DBTypeEnum.db2) {
					((Db2ExpDataTool)expData).setSchemNameAndTableName(sourceSchemaName, sourceTabName);
				}
				expTab = new ExpTab(expData, conn, sourceTabName, fetchSize, this.top);
			} catch (IOException e) {
				this.info.addErr(e);
				e.printStackTrace();
			}
			if (expTab != null) {
				// The worker is registered before its thread starts, so getInfo can list a worker
				// whose start time is still null.
				this.tabNameExpTabMap.put(sourceTabName, expTab);
				Thread t = new Thread(expTab);
				t.start();
			}
		}
		return expTab;
	}

	/**
	 * Subclasses return the database-specific tool that runs select and writes under dirFile with
	 * the given linePerFile.
	 */
	protected abstract AbsExpData newExpData(String select, File dirFile, int linePerFile) throws IOException;

	/**
	 * With a blank error message, nothing is recorded or closed.
	 */
	private void closeErrThread(ExpTab expThread) {
		if (!StringUtils.isBlank(expThread.getErrMsg())) {// 线程执行完毕后有误，记录错误并关闭连接
			addThreadError(expThread.getErrMsg(), expThread.getTabName());
			closeConn(expThread);
		}
	}

	private void closeConn(ExpTab expThread) {
		Connection conn = expThread.getConn();
		super.closeConn(conn);
		// After this, getConn on this worker returns null.
		expThread.setConnToNull();
	}

	/**
	 * Suffix appended after the table name in every select; it is empty here and can be overridden
	 * per database.
	 */
	protected String getFlashbackQueryStr() {
		return "";
	}
}
