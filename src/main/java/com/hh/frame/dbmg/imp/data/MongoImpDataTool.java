/*
 * Imports table data exported as CSV directories into MongoDB, spreading the CSV files over a
 * fixed pool of worker slots. Each table directory yields column types from meta.txt, column names
 * and mask tools. A per-table status directory is created under dirFile, and every pending CSV is
 * handed to a MongoImpCsv running on its own thread with its own MongoClient. A full pool is
 * polled until a slot frees up; a client from a successful worker is reused, and failed workers go
 * through retry. After the last table, a drain loop waits for every slot, closes the clients and
 * ends the job, and receStop cuts each phase short.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.csv.CsvUtil;
import com.hh.frame.dbmg.base.DirNameUtil;
import com.hh.frame.dbmg.exp.data.seltype.MongoSelType;
import com.hh.frame.mask.MaskTool;
import com.mongodb.client.MongoClient;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class MongoImpDataTool extends AbsImpData {

	public MongoImpDataTool(File dirFile, Map<File, List<Object[]>> maskMap, JdbcBean impJdbc, int threadNum,
			int commitLineNum) {
		super(dirFile, maskMap, impJdbc, threadNum, commitLineNum);

	}

	public MongoImpDataTool(File dirFile, Set<File> tabDirSet, JdbcBean impJdbc, int threadNum) {
		super(dirFile, tabDirSet, impJdbc, threadNum);

	}

	@Override
	public List<Enum<?>> getDataTypes(File tabDir) {
		// Only the second CSV row of meta.txt (index 1) is used, one type name per column; valueOf
		// throws IllegalArgumentException for an unknown name, and this catch does not handle it.
		// On IOException the error is logged and the types collected so far, possibly none, are
		// returned.
		File metaFile = new File(tabDir.getAbsolutePath() + "/" + "meta.txt");
		List<Enum<?>> allTypes = new ArrayList<Enum<?>>();
		try {
			List<String> metaData = CsvUtil.csv2Data(metaFile, "").get(1);
			for (String s : metaData) {
				MongoSelType type = MongoSelType.valueOf(s);
				allTypes.add(type);
			}
		} catch (IOException e) {
			info.addErr(e);
			e.printStackTrace();
		}

		return allTypes;
	}

	public String getInsertSQL(String tabName, List<Enum<?>> dataTypes, List<String> colNameList,
			Map<Integer, Object> maskPolicy) {
		return null;
	}

	@Override
	public void doImp() {
		jobStatus = JobStatus.RUNNING;
		this.info.addInfo("开始导入...");
		if (!this.dirFile.exists()) {
			try {
				FileUtils.forceMkdir(dirFile);
			} catch (IOException e) {
				this.info.addErr(e);
				e.printStackTrace();
			}
		}

		for (File tabDir : tabDirSet) {
			if (receStop) {
				break;
			}
			String tabName = DirNameUtil.toObjName(tabDir.getName());
			// 一、获取表的数据类型
			List<Enum<?>> dataTypes = getDataTypes(tabDir);
			// 二、获取字段名
			List<String> colNameList = getColNameList(tabDir);
			// 三、获取脱敏规则
			Map<String, Object> maskColNameMap = toMaskColNameObj(tabDir);
			// A null map means a mask tool could not be built, so the whole table is skipped and
			// is not counted in finishedTabNum.
			if (maskColNameMap == null) {
				continue;
			}

			// The status directory mirrors the table directory's name and is handed to getTodoCsvs
			// and getStatFile for this table's CSVs.
			File impStatDir = new File(this.dirFile, tabDir.getName());
			if (!impStatDir.exists()) {
				impStatDir.mkdir();
			}
			// 四、获取待导入的CSV
			List<File> csvFiles = getTodoCsvs(tabDir, impStatDir, null);
			// 五、获取非法的数据索引
			List<Integer> excludeTabRowIndexs;

			for (File csv : csvFiles) {
				if (receStop) {
					break;
				}
				excludeTabRowIndexs = getExcludeRowIndexs(tabDir, csv.getName());
				// While the pool has free room, a worker is started directly in a new slot; the
				// slot may hold null if the stop flag was set or a client could not be opened.
				if (threadList.size() < threadNum) {
					File csvStat = getStatFile(impStatDir, csv);
					AbsImpCsv impCsv = createMongoImpThread(null, tabName, jdbc.getSchema(), csv, dataTypes, colNameList,
							maskColNameMap, csvStat, commitLineNum);
					if (impCsv != null) {
						impCsv.setExcludeCsvRowIndexs(excludeTabRowIndexs);
					}
					this.threadList.add(impCsv);
				} else {
					// Pool full: slots are scanned repeatedly until one of them accepts this CSV
					// or a stop is requested.
					boolean oneCsvDone = false;
					while (!oneCsvDone && !receStop) {
						for (int i = 0; i < this.threadList.size(); i++) {
							AbsImpCsv impCsv = this.threadList.get(i);
							// An empty slot, left by a failed creation or by a retry that was
							// refused, takes the CSV at once with a fresh client.
							if (impCsv == null) {
								File csvStat = getStatFile(impStatDir, csv);
								AbsImpCsv impNextCsv = createMongoImpThread(null, tabName, jdbc.getSchema(), csv, dataTypes,
										colNameList, maskColNameMap, csvStat, commitLineNum);
								if (impNextCsv != null) {
									impNextCsv.setExcludeCsvRowIndexs(excludeTabRowIndexs);
								}
								this.threadList.set(i, impNextCsv);
								oneCsvDone = true;
								break;
							} else {
								if (impCsv.getStatus() == JobStatus.DONE) {
									AbsImpCsv impNextCsv = null;
									if (impCsv.isSuc()) {
										writeSucInfo(impCsv);
										File csvStat = getStatFile(impStatDir, csv);
										// The finished worker's MongoClient and commit size are
										// passed on, so a successful slot keeps one open client
										// across CSVs.
										impNextCsv = createMongoImpThread((((MongoImpCsv) impCsv).mongoConn), tabName,
												jdbc.getSchema(), csv, dataTypes, colNameList, maskColNameMap, csvStat,
												impCsv.commmitLineNum);
										if (impNextCsv != null) {
											impNextCsv.setExcludeCsvRowIndexs(excludeTabRowIndexs);
										}
										this.threadList.set(i, impNextCsv);
										oneCsvDone = true;
										break;
									} else {
										// A failed worker is replaced by its own rerun or by null;
										// the current CSV is not placed, so scanning continues.
										AbsImpCsv retryCsv = retry(impCsv);
										if (retryCsv != null) {
											retryCsv.setExcludeCsvRowIndexs(excludeTabRowIndexs);
										}
										this.threadList.set(i, retryCsv);
									}
								}
							}

							// A short pause after each slot check keeps the polling loop from
							// spinning.
							SleepUtil.sleep10();

						}
					}
				}
			}
			this.finishedTabNum++;
		}

		// 最后一批
		while (doneThreads.size() < threadList.size()) {
			for (int i = 0; i < threadList.size(); i++) {
				AbsImpCsv impCsv = threadList.get(i);
				if (receStop && !doneThreads.contains(i)) {
					if (impCsv != null) {
						impCsv.stop();
					}
					doneThreads.add(i);
					break;
				}
				if (impCsv == null) {
					doneThreads.add(i);
					continue;
				}
				if ((impCsv != null) && (impCsv.getStatus() == JobStatus.DONE) && (!doneThreads.contains(i))) {
					if (impCsv.isSuc()) {
						writeSucInfo(impCsv);
						((MongoImpCsv) impCsv).mongoConn.close();
						doneThreads.add(i);
					} else {
						SleepUtil.sleep1000();
						AbsImpCsv impNextCsv = retry(impCsv);
						this.threadList.set(i, impNextCsv);
					}
				}
			}
		}

		this.info.addInfo("导入结束");
		jobStatus = JobStatus.DONE;
	}

	protected MongoImpCsv createMongoImpThread(MongoClient conn, String tabName, String schema, File csv,
			List<Enum<?>> dataTypes, List<String> colNames, Map<String, Object> maskPolicy, File statFile, int cmtLine) {
		// Returns null without opening a client when a stop was requested.
		if (receStop) {
			return null;
		}
		// A client is opened only when none was passed in; a failure to open logs the error and
		// returns null, which callers store in the slot.
		while (conn == null && !receStop) {
			try {
				conn = newMongoConn(this.jdbc);
			} catch (Exception e) {
				this.info.addErr(e);
				e.printStackTrace();
				return null;
			}
		}
		// The worker is started before it is returned, so it is already running when the caller
		// receives it.
		MongoImpCsv impCsv = new MongoImpCsv(conn, schema, tabName, csv, dataTypes, colNames, maskPolicy, statFile,
				cmtLine);
		new Thread(impCsv).start();
		return impCsv;
	}

	private MongoClient newMongoConn(JdbcBean jdbc) throws Exception {
		return ConnUtil.getMongoDbConn(jdbc);
	}

	// 将规则表示为 key：列名，value：MaskTool；脱敏工具创建失败时返回null
	public Map<String, Object> toMaskColNameObj(File tabDir) {
		// Each policy entry is read as type at index 1, argument line at index 2 and column name
		// at index 3. A repeated column name keeps the last tool. No policy yields an empty map,
		// so the table is still imported unmasked.
		Map<String, Object> maskColNameMap = new HashMap<String, Object>();

		try {
			if (this.maskMap != null) {
				List<Object[]> maskPolicyList = maskMap.get(tabDir);
				if (maskPolicyList != null) {
					for (Object[] objs : maskPolicyList) {
						BuzType type = (BuzType) objs[1];
						String argLine = (String) objs[2];
						String colName = (String) objs[3];
						MaskTool mt = new MaskTool(type, seed, argLine);
						maskColNameMap.put(colName, mt);
					}
				}
			}
		} catch (Exception e) {
			this.info.addErr(e);
			e.printStackTrace();
			return null;
		}
		return maskColNameMap;
	}

	@Override
	protected AbsImpCsv createImpThread(Connection conn, File csv, List<Enum<?>> dataTypes,
			Map<Integer, Object> maskPolicy, String sql, File statFile, int cmtLine) {
		return null;
	}

	private AbsImpCsv retry(AbsImpCsv impCsv) {
		// The failed worker's client is closed, so every retry opens a new one.
		MongoClient mongoConn = ((MongoImpCsv) impCsv).mongoConn;
		if (mongoConn != null) {
			mongoConn.close();
		}
		// The logged error holds the worker's message, table name and CSV name, filed under the
		// table.
		StringBuffer errSb = new StringBuffer();
		errSb.append(impCsv.getErrMsg() + "\n");
		errSb.append(((MongoImpCsv) impCsv).tableName + "\n");
		errSb.append(impCsv.csv.getName() + "\n");
		this.addThreadError(errSb.toString(), getTabName(impCsv));
		// When tryCsvAgain refuses, null is returned and the slot stays empty.
		if (!tryCsvAgain(impCsv.csv)) {
			return null;
		}
		// The rerun reuses the table, schema, CSV, types, names, mask map and status file, but
		// takes this tool's commitLineNum instead of the worker's.
		AbsImpCsv impNextCsv = createMongoImpThread(null, ((MongoImpCsv) impCsv).tableName, ((MongoImpCsv) impCsv).schema,
				impCsv.csv, impCsv.dataTypes, ((MongoImpCsv) impCsv).colNames, ((MongoImpCsv) impCsv).maskColNameMap,
				impCsv.statFile, commitLineNum);
		impCsv = null;
		return impNextCsv;
	}

	@Override
	protected Connection newConn(JdbcBean jdbc) throws ClassNotFoundException, SQLException {
		return null;
	}

	@Override
	protected DBTypeEnum getDbType() {
		return DBTypeEnum.mongodb;
	}

}
