/*
 * Imports exported CSV files into a database, one table directory at a time, using up to threadNum
 * import workers that subclasses create. Masking tools can be applied to columns along the way.
 * doImp walks tabDirSet and registers an ImpTabInfo per table in tabNameImpTabMap. It then builds
 * the insert SQL and lists the CSVs not yet named in the table's csv_imported.txt ledger under
 * dirFile. It fills threadList slots with workers, polling until a slot frees up. A successful CSV
 * is appended to the ledger, and the table's progress is recounted from stat files reading "DONE".
 * A failed CSV is rolled back, logged and given a fresh worker, up to three times. getInfo turns
 * tabNameImpTabMap and threadList into JSON progress for monitoring.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.csv.CsvUtil;
import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.base.AbsMThread;
import com.hh.frame.dbmg.base.DirNameUtil;
import com.hh.frame.json.JsonArray;
import com.hh.frame.json.JsonObject;
import com.hh.frame.mask.HHMaskTool;
import com.hh.frame.mask.LobMaskTool;
import com.hh.frame.mask.MaskTool;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Subclasses supply column types, the insert statement and the worker for each CSV; this class
 * owns scheduling, the ledger, progress counts and retries.
 */
public abstract class AbsImpData extends AbsMThread {
	// 第一个元素是字段索引 int 第二个元素是脱敏类型 BuzType 第三个是脱敏参数
	protected Map<File, List<Object[]>> maskMap;
	/**
	 * Passed to every MaskTool and LobMaskTool built in toMaskIndexObj, so setSeed only takes
	 * effect if called before doImp.
	 */
	protected int seed = 0;
	/**
	 * Each slot holds the worker for one CSV, or null when creation returned null or retries ran
	 * out; the list grows to threadNum, then slots are replaced in place, and the final drain
	 * tracks finished slot indexes in doneThreads.
	 */
	protected List<AbsImpCsv> threadList = new ArrayList<AbsImpCsv>();
	// 表名 -> 表导入信息
	private ConcurrentHashMap<String, ImpTabInfo> tabNameImpTabMap = new ConcurrentHashMap<String, ImpTabInfo>();

	/**
	 * Table directories holding the exported CSVs and meta.txt; with the masking constructor this
	 * is the mask map's key set, so only tables that have a key there are imported.
	 */
	protected Set<File> tabDirSet = new HashSet<File>();
	protected int commitLineNum = 100;
	/**
	 * Ledger file kept per table under dirFile, one imported CSV name per line; getTodoCsvs skips
	 * names found here, which lets a rerun resume.
	 */
	protected String csvImported = "csv_imported.txt";
	// 需要屏蔽的csv行信息
	protected Map<File, List<String>> excludeCsvRowsInfo = new HashMap<File, List<String>>();
	// 每个csv已重做的次数
	private Map<File, Integer> csvTries = new HashMap<File, Integer>();

	/**
	 * A null maskMap leaves tabDirSet as the empty set, so doImp then imports no tables.
	 */
	public AbsImpData(File dirFile, Map<File, List<Object[]>> maskMap, JdbcBean impJdbc, int threadNum,
			int commitLineNum) {
		super(dirFile, impJdbc, threadNum);
		this.commitLineNum = commitLineNum;
		this.maskMap = maskMap;
		if (maskMap != null) {
			this.tabDirSet = maskMap.keySet();
		}
	}

	/**
	 * Without a mask map, toMaskIndexObj yields an empty map for every table and getInfo labels
	 * every table as a plain import.
	 */
	public AbsImpData(File dirFile, Set<File> tabDirSet, JdbcBean impJdbc, int threadNum) {
		super(dirFile, impJdbc, threadNum);
		this.tabDirSet = tabDirSet;
	}

	/**
	 * Merges into the existing map rather than replacing it; null or empty input is ignored, and
	 * entries must be in place before doImp reads them through getExcludeRowIndexs.
	 */
	public void setExcludeCsvRowsInfo(Map<File, List<String>> excludeCsvRowsInfo) {
		if (excludeCsvRowsInfo == null || excludeCsvRowsInfo.size() == 0) {
			return;
		}
		this.excludeCsvRowsInfo.putAll(excludeCsvRowsInfo);
	}

	public void setSeed(int seed) {
		this.seed = seed;
	}

	/**
	 * Runs the whole import in the calling thread and returns only after every slot has drained or
	 * a stop was received.
	 */
	public void doImp() {
		this.jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导入...");
		// The output directory must exist before per-table stat directories are created under it;
		// a failure is logged and the import still continues.
		if (!dirFile.exists()) {
			try {
				FileUtils.forceMkdir(dirFile);
			} catch (IOException e) {
				info.addErr(e);
				e.printStackTrace();
			}
		}

		for (File tabDir : tabDirSet) {
			if (receStop == true) {
				break;
			}
			// Registered before the mask check, so a table skipped for a masking failure still
			// shows in getInfo, with 0% because its CSV count is never set.
			ImpTabInfo impTabInfo = genImpTabInfo(tabDir);
			String tabName = DirNameUtil.toObjName(tabDir.getName());
			tabNameImpTabMap.put(tabName, impTabInfo);
			List<Enum<?>> dataTypes = getDataTypes(tabDir);
			List<String> colNameList = getColNameList(tabDir);
			// A null result means some mask tool could not be built; the whole table is skipped
			// and is not added to finishedTabNum.
			Map<Integer, Object> maskIndexObjMap = this.toMaskIndexObj(tabDir);
			if (maskIndexObjMap == null) {
				continue;
			}
			String sql = this.getInsertSQL(tabName, dataTypes, colNameList, maskIndexObjMap);
			// 读取待导入的csv
			File impStatDir = new File(dirFile, tabDir.getName());
			if (!impStatDir.exists()) {
				impStatDir.mkdir();
			}
			// 设置该表要导入的csv文件总数
			List<File> csvFiles = getTodoCsvs(tabDir, impStatDir, impTabInfo);
			// With nothing left to import, finished and total are both set to 1, so progress shows
			// 100% and the end time is stamped at once.
			if (csvFiles == null || csvFiles.size() == 0) {
				impTabInfo.setFinishCsvFiles(1);
				impTabInfo.setAllCsvFiles(1);
				impTabInfo.setEndTime(System.currentTimeMillis());
			}
			for (File csv : csvFiles) {
				if (receStop == true) {
					break;
				}
				List<Integer> excludeTabRowIndexs = getExcludeRowIndexs(tabDir, csv.getName());
				// While the pool is still filling, each CSV gets a new worker immediately, with a
				// null connection and the configured commit size.
				if (threadList.size() < threadNum) {
					File csvStat = getStatFile(impStatDir, csv);
					AbsImpCsv impCsv = this.createImpThread(null, csv, dataTypes, maskIndexObjMap, sql, csvStat,
							commitLineNum);
					if (impCsv != null) {
						impCsv.setExcludeCsvRowIndexs(excludeTabRowIndexs);
					}
					threadList.add(impCsv);
				} else {
					// Pool is full: scan the slots, sleeping 10 ms per slot checked, until one
					// slot takes this CSV or a stop is requested.
					boolean oneCsvDone = false;
					while (oneCsvDone == false && receStop == false) {
						for (int i = 0; i < threadList.size(); i++) {
							AbsImpCsv impCsv = threadList.get(i);
							// A null slot is free, so the current CSV is placed there without any
							// bookkeeping.
							if (impCsv == null) {
								File csvStat = getStatFile(impStatDir, csv);
								AbsImpCsv impNextCsv = this.createImpThread(null, csv, dataTypes, maskIndexObjMap, sql,
										csvStat, commitLineNum);
								if (impNextCsv != null) {
									impNextCsv.setExcludeCsvRowIndexs(excludeTabRowIndexs);
								}
								threadList.set(i, impNextCsv);
								oneCsvDone = true;
								break;
							}
							// On success, the ledger is written first; the finished worker's
							// connection and commit size are then handed to the new worker, so the
							// connection is reused.
							if (impCsv.getStatus() == JobStatus.DONE) {
								AbsImpCsv impNextCsv = null;
								if (impCsv.isSuc()) {
									this.writeSucInfo(impCsv);
									File csvStat = getStatFile(impStatDir, csv);
									impNextCsv = this.createImpThread(impCsv.conn, csv, dataTypes, maskIndexObjMap,
											sql, csvStat, impCsv.commmitLineNum);
									if (impNextCsv != null) {
										impNextCsv.setExcludeCsvRowIndexs(excludeTabRowIndexs);
									}
									threadList.set(i, impNextCsv);
									oneCsvDone = true;
									break;
								} else {
									// 系统错误 重试 重做该csv
									AbsImpCsv retryCsv = retry(impCsv);
									// 没有多余的线程 在这里 一直等
									if (retryCsv != null) {
										retryCsv.setExcludeCsvRowIndexs(excludeTabRowIndexs);
									}
									// The slot now holds a re-created worker for the failed CSV,
									// or null once its retries are used up; a null is taken as
									// free on a later pass, and oneCsvDone stays false, so the
									// current CSV keeps waiting.
									threadList.set(i, retryCsv);
								}
							}
							SleepUtil.sleep10();
						}
					}
				}
			}
			// Counts tables whose CSVs have all been handed to workers, not tables whose import
			// has finished.
			finishedTabNum++;
		}
		// 处理最后剩余的线程
		while (doneThreads.size() < threadList.size()) {
			for (int i = 0; i < threadList.size(); i++) {
				AbsImpCsv impCsv = threadList.get(i);
				// On stop, one unmarked slot per scan is stopped and marked, and the break
				// restarts the scan from index 0.
				if (receStop == true && !doneThreads.contains(i)) {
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
				if (impCsv != null && impCsv.getStatus() == JobStatus.DONE && !doneThreads.contains(i)) {

					// Nothing reuses this connection any more, so it is closed here after the
					// ledger is written.
					if (impCsv.isSuc()) {
						this.writeSucInfo(impCsv);
						this.closeConn(impCsv.conn);
						doneThreads.add(i);
					} else {
						// Waits a second, then re-creates the worker; if retries are exhausted the
						// slot becomes null and is marked done on the next scan.
						SleepUtil.sleep1000();
						// 重做该线程的工作
						AbsImpCsv impNextCsv = retry(impCsv);
						threadList.set(i, impNextCsv);
					}
				}
			}
		}
		info.addInfo("导入结束");
		this.jobStatus = JobStatus.DONE;
	}

	/**
	 * @Title: setEndTimeOrDoneCsvNum
	 * @Description: 统计已完成的csv文件数，全部完成时设置表对象的结束时间
	 * @param impCsv 设定文件
	 * @return void 返回类型
	 * @throws
	 */
	private void setEndTimeOrDoneCsvNum(AbsImpCsv impCsv) {
		// 判断是否结束
		String tableName = DirNameUtil.toObjName(impCsv.statFile.getParentFile().getName());
		// The table name comes from the stat file's parent directory name; only tables registered
		// by doImp are updated.
		if (tabNameImpTabMap.containsKey(tableName)) {
			ImpTabInfo impTabInfo = tabNameImpTabMap.get(tableName);
			// 读取该目录下面DONE状态的stat文件 做一个统计
			File impStatDir = new File(dirFile, impCsv.statFile.getParentFile().getName());
			// Counts .csv.stat files whose whole content is exactly "DONE"; unreadable files count
			// as not done. For example, 4 stat files of which 3 read DONE gives 3 finished.
			File[] doneCsvStatFiles = impStatDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.getName().endsWith(".csv.stat")) {
						String info = "";
						try {
							info = FileUtils.readFileToString(pathname, "utf-8");
						} catch (Exception e) {
							info = "";
						}
						if (info.equals("DONE")) {
							return true;
						}
					}
					return false;
				}
			});
			if (doneCsvStatFiles != null) {
				impTabInfo.setFinishCsvFiles(doneCsvStatFiles.length);
			} else {
				impTabInfo.setFinishCsvFiles(0);
			}

			// The end time is stamped only when the DONE count equals the total CSV count that
			// getTodoCsvs set from the table directory.
			if (impTabInfo.getAllCsvFiles() == impTabInfo.getFinishCsvFiles()) {
				impTabInfo.setEndTime(System.currentTimeMillis());
			}

		}
	}

	/**
	 * @Title: genImpTabInfo
	 * @Description: 生成表对象
	 * @param tabDir 设定文件
	 * @return ImpTabInfo 返回类型
	 * @throws
	 */
	private ImpTabInfo genImpTabInfo(File tabDir) {
		// Starts a fresh record with the current time; the record total comes from
		// current_line.txt in the table directory, and a missing or unparsable file gives 0.
		ImpTabInfo impTabInfo = new ImpTabInfo();
		impTabInfo.setTabDir(tabDir);
		String tabName = DirNameUtil.toObjName(tabDir.getName());
		impTabInfo.setTabName(tabName);
		impTabInfo.setStartTime(System.currentTimeMillis());
		try {
			File current_line = new File(tabDir, "current_line.txt");
			if (!current_line.exists()) {
				impTabInfo.setTotalRecords(0l);
			} else {
				impTabInfo.setTotalRecords(Long.valueOf(FileUtils.readFileToString(current_line, "utf-8")));
			}
		} catch (Exception e) {
			impTabInfo.setTotalRecords(0l);
			e.printStackTrace();
		}
		return impTabInfo;
	}

	/**
	 * @Title: setImpTabInfoErrMsg
	 * @Description:设置ImpTabInfo的错误消息，在监控页面显示有错误
	 * @param impCsv
	 * @return void
	 * @throws
	 */
	private void setImpTabInfoErrMsg(AbsImpCsv impCsv) {
		// Failures of tables not in the map are ignored; each new failure overwrites the table's
		// previous error message.
		String tabName = DirNameUtil.toObjName(impCsv.statFile.getParentFile().getName());
		if (tabNameImpTabMap.get(tabName) == null) {
			return;
		}
		tabNameImpTabMap.get(tabName).setErrMsg(impCsv.getErrMsg());
	}

	/**
	 * @Title: getInfo
	 * @Description: 获取导入信息
	 * @return LogBean 返回类型
	 * @throws
	 */
	@Override
	public LogBean getInfo() {
		// Builds a plain-text overview plus a table of per-table rows, then stores both as JSON on
		// info.
		StringBuffer sb = new StringBuffer();
		sb.append("最大线程数为：" + threadNum + "\n");
		sb.append("总共要导入的表格数：" + tabDirSet.size() + "\n");
		sb.append("已经完成的表格数：" + finishedTabNum + "\n");
		// Uses finishedTabNum, which counts dispatched tables, so this can reach 0 while workers
		// are still importing.
		sb.append("没完成的表格数：" + (tabDirSet.size() - finishedTabNum) + "\n");
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < threadList.size(); i++) {
			AbsImpCsv impCsv = threadList.get(i);
			// Only live workers are listed, as "table--csv", and the Set drops duplicates.
			if (impCsv == null || impCsv.getStatus() == JobStatus.DONE) {
				continue;
			}
			String name = this.getTabName(impCsv);
			String csv = impCsv.csv.getName();
			names.add(name + "--" + csv);
		}
		// The running list is printed only while some slot index is still not in doneThreads.
		if (threadList.size() != doneThreads.size()) {
			sb.append("正在导入的表格：" + names.toString() + "\n");
		}

		JsonArray rows = new JsonArray();
		JsonArray header = new JsonArray();
		header.add("导入方式");
		header.add("表名");
		header.add("开始时间");
		header.add("结束时间");
		header.add("表记录总数");
		header.add("已导入(百分数)");
		header.add("是否异常");
		rows.add(header);
		for (Iterator<String> it = tabNameImpTabMap.keySet().iterator(); it.hasNext();) {
			try {
				String tabName = it.next();
				JsonArray row = new JsonArray();
				String dirName = DirNameUtil.toDirName(tabName);
				String maskType = "原样导入";
				// A table is labelled as a masked import when some mask map key matches its
				// directory name (ignoring case) and has a non-empty policy list.
				if (maskMap != null) {
					for (File f : maskMap.keySet()) {
						List<Object[]> maskPolicyList = maskMap.get(f);
						if (f.getName().equalsIgnoreCase(dirName) && maskPolicyList != null && maskPolicyList.size() > 0) {
							maskType = "脱敏导入";
						}
					}
				}
				row.add(maskType);

				row.add(tabName);

				ImpTabInfo impTabInfo = tabNameImpTabMap.get(tabName);
				// 开始时间
				row.add(DateFormatUtils.format(impTabInfo.getStartTime().longValue(), "yyyy-MM-dd HH:mm:ss"));
				// 结束时间
				if (impTabInfo.getEndTime() != null) {
					row.add(DateFormatUtils.format(impTabInfo.getEndTime().longValue(), "yyyy-MM-dd HH:mm:ss"));
				} else {
					row.add("");
				}
				// 表记录总数
				row.add(impTabInfo.getTotalRecords() + "");
				// 已导入csv文件数
				// 如果已完成csv文件数==待导入csv文件数 预示着是已经完成了
				if (impTabInfo.getAllCsvFiles() > 0) {
					// Finished divided by total CSVs with pattern "##.##%"; for example, 2 of 3
					// gives 66.67%. A zero total prints 0% and never divides.
					row.add(new DecimalFormat("##.##%")
							.format(Double.valueOf(impTabInfo.getFinishCsvFiles()).doubleValue()
									/ impTabInfo.getAllCsvFiles()));
				} else {
					row.add("0%");
				}
				// 异常
				if (StringUtils.isNotBlank(impTabInfo.getErrMsg())) {
					row.add(impTabInfo.getErrMsg());
				} else {
					row.add("无");
				}
				rows.add(row);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Stored on info as pretty JSON under the keys "overview" and "tabInfo".
		JsonObject runTimeInfo = new JsonObject();
		runTimeInfo.set("overview", sb.toString());
		runTimeInfo.set("tabInfo", rows);
		info.setRunTimeInfo(runTimeInfo.toPrettyString());
		return info;
	}

	/**
	 * @Title: toMaskIndexObj
	 * @Description: 将该表的脱敏策略转成maskTool 支持blob和clob
	 * @param tabDir
	 * @return Map<Integer,Object> 返回类型,脱敏工具创建失败时返回null
	 * @throws
	 */
	public Map<Integer, Object> toMaskIndexObj(File tabDir) {
		// Maps column index to a mask tool. Each policy array holds the index at [0], the BuzType
		// at [1] and the argument line at [2]; the others type also reads a plugin directory at
		// [4] and a class name at [5]. Blob and clob differ only in the boolean flag. No map or no
		// entry gives an empty map, and any failure gives null, which makes doImp skip the table.
		Map<Integer, Object> maskIndexObjMap = new HashMap<Integer, Object>();
		try {
			if (maskMap != null) {
				List<Object[]> maskPolicyList = this.maskMap.get(tabDir);
				if (maskPolicyList != null) {
					for (Object[] objs : maskPolicyList) {
						int colIndex = (Integer) objs[0];
						BuzType type = (BuzType) objs[1];
						String argLine = (String) objs[2];
						if (BuzType.blob == type) {
							LobMaskTool mt = new LobMaskTool(argLine, true, seed);
							maskIndexObjMap.put(colIndex, mt);
						} else if (BuzType.clob == type) {
							LobMaskTool mt = new LobMaskTool(argLine, false, seed);
							maskIndexObjMap.put(colIndex, mt);
						} else if (BuzType.others == type) {
							String otherPluginDir = (String) objs[4];
							String otherPluginClassName = (String) objs[5];
							HHMaskTool mt = new HHMaskTool(otherPluginDir, otherPluginClassName, argLine);
							maskIndexObjMap.put(colIndex, mt);
						} else {
							MaskTool mt = new MaskTool(type, seed, argLine);
							maskIndexObjMap.put(colIndex, mt);
						}
					}
				}
			}
		} catch (Exception e) {
			info.addErr(e);
			e.printStackTrace();
			return null;
		}

		return maskIndexObjMap;
	}

	/**
	 * @Title: writeSucInfo
	 * @Description: 记录csv导入成功的状态信息
	 * @param impCsv
	 * @return void 返回类型
	 * @throws
	 */
	protected void writeSucInfo(AbsImpCsv impCsv) {
		// The table's progress is recounted first, then the CSV name is appended to the ledger;
		// the ledger path matches the stat directory used by getTodoCsvs.
		String tabDirName = impCsv.csv.getParentFile().getName();
		String csvName = impCsv.csv.getName();
		try {
			this.setEndTimeOrDoneCsvNum(impCsv);
		} catch (Exception e) {
			info.addInfo("csv导入完成后判断表导入是否结束出错");
			info.addInfo(e.getMessage());
			e.printStackTrace();
		}

		File csvImported = new File(dirFile.getAbsoluteFile() + "/" + tabDirName + "/" + this.csvImported);
		try {
			FileUtils.writeStringToFile(csvImported, csvName + "\n", "UTF-8", true);
		} catch (IOException e) {
			// The rows are already committed but the name is missing from the ledger, so a rerun
			// would import this CSV again.
			info.addErr("高危，已经导入到数据库了，但是写状态文件失败。" + DirNameUtil.toObjName(tabDirName) + "--" + csvName);
			info.addErr(e);
			e.printStackTrace();
		}

	}

	/**
	 * @Title: getExcludeRowIndexs
	 * @Description: 获取屏蔽行的索引
	 * @param tabDir
	 * @param csvName
	 * @return List<Integer> 返回类型
	 * @throws
	 */
	protected List<Integer> getExcludeRowIndexs(File tabDir, String csvName) {
		// Entries look like "<csvName>_<row>"; for csv "a.csv", the entry "a.csv_12" yields 12,
		// and the "_" in the prefix keeps "a.csv2_5" from matching.
		List<Integer> ret = new ArrayList<Integer>();
		if (this.excludeCsvRowsInfo == null || this.excludeCsvRowsInfo.size() == 0) {
			return ret;
		}
		List<String> exRowInfo = this.excludeCsvRowsInfo.get(tabDir);
		if (exRowInfo == null || exRowInfo.size() == 0) {
			return ret;
		}
		for (String exStr : exRowInfo) {
			if (exStr.startsWith(csvName + "_")) {
				ret.add(Integer.parseInt(exStr.split("_")[1]));
			}
		}
		return ret;
	}

	/**
	 * @Title: getTodoCsvs
	 * @Description: 读取待处理的csv文件列表
	 * @param tabDir 表目录数据
	 * @param statDir 导入的导入节点
	 * @param impTabInfo 表存放导入的信息
	 * @return List<File> 返回类型
	 * @throws
	 */
	protected List<File> getTodoCsvs(File tabDir, File statDir, ImpTabInfo impTabInfo) {
		// The total is set from every CSV in the table directory before filtering, so progress
		// covers earlier runs too. Names found in the ledger, matched exactly per line, are
		// skipped, and repeated names are kept once. On an IOException, whatever was collected so
		// far is returned.
		List<File> todoCsvFiles = new ArrayList<File>();
		File csvImported = new File(statDir, this.csvImported);
		List<File> allCsvFiles = ExpFileUtil.getCsvFilesNoTmp(tabDir);
		if (impTabInfo != null) {
			impTabInfo.setAllCsvFiles(allCsvFiles.size());
		}
		try {
			List<String> allImported = null;
			if (csvImported.exists()) {
				allImported = FileUtils.readLines(csvImported, "UTF-8");
			}
			for (File f : allCsvFiles) {
				if (allImported == null || !allImported.contains(f.getName())) {
					boolean ignore = false;
					for (File toDof : todoCsvFiles) {
						String fName = toDof.getName();
						if (fName.equals(f.getName())) {
							ignore = true;
							break;
						}
					}
					if (!ignore) {
						todoCsvFiles.add(f);
					}
				}
			}
		} catch (IOException e) {
			info.addErr(e);
			e.printStackTrace();
		}
		return todoCsvFiles;
	}

	/**
	 * @Title: getTabName
	 * @Description: 获取当前csv文件对应的表名称
	 * @param impCsv
	 * @return String 返回类型
	 * @throws
	 */
	protected String getTabName(AbsImpCsv impCsv) {
		return DirNameUtil.toObjName(impCsv.csv.getParentFile().getName());
	}

	/**
	 * @Title: retry
	 * @Description: 导入过程异常时回滚并关闭连接，记录错误后重新创建该csv的导入线程。
	 * @param impCsv
	 * @return AbsImpCsv 返回类型
	 * @throws
	 */
	private AbsImpCsv retry(AbsImpCsv impCsv) {
		// Records the table's error, rolls back and closes the failed connection, and logs the
		// message, SQL and CSV name. The worker is then re-created with a null connection and the
		// class-level commit size, or null is returned when tryCsvAgain refuses.
		try {
			// 重做 设定该表格的错误信息 可能是数据库连接异常 也可能是导入过程引起的异常
			this.setImpTabInfoErrMsg(impCsv);
			if (impCsv.conn != null) {
				impCsv.conn.rollback();
			}
		} catch (SQLException e) {
			info.addErr(e);
			e.printStackTrace();
		}
		// 关闭之前的数据库连接
		this.closeConn(impCsv.conn);

		// 记录线程错误信息
		StringBuffer errSb = new StringBuffer();
		errSb.append(impCsv.getErrMsg() + "\n");
		errSb.append(impCsv.insertSql + "\n");
		errSb.append(impCsv.csv.getName() + "\n");
		this.addThreadError(errSb.toString(), this.getTabName(impCsv));
		if (!tryCsvAgain(impCsv.csv)) {
			return null;
		}
		AbsImpCsv impNextCsv = this.createImpThread(null, impCsv.csv, impCsv.dataTypes, impCsv.maskIndexObjMap,
				impCsv.insertSql, impCsv.statFile, commitLineNum);
		impCsv = null;
		return impNextCsv;
	}

	/**
	 * 记一次该csv的重做：同一个csv最多重做3次，之后返回false，放弃该csv（错误已记录）
	 */
	protected boolean tryCsvAgain(File csv) {
		// merge returns the running count 1, 2, 3, 4 for successive failures of one file, so at
		// most three re-created workers follow the first attempt.
		return csvTries.merge(csv, 1, Integer::sum) <= 3;
	}

	/**
	 * For example, "t1.csv" gives "t1.csv.stat", the suffix counted in setEndTimeOrDoneCsvNum.
	 */
	protected File getStatFile(File impStatDir, File csv) {
		return new File(impStatDir, csv.getName() + ".stat");
	}

	protected abstract List<Enum<?>> getDataTypes(File tabDir);

	protected abstract String getInsertSQL(String tabName, List<Enum<?>> dataTypes, List<String> colNameList,
			Map<Integer, Object> maskIndexObjMap);

	/**
	 * May return null; every caller stores null as a free slot and skips setting excluded rows.
	 */
	protected abstract AbsImpCsv createImpThread(Connection conn, File csv, List<Enum<?>> dataTypes,
			Map<Integer, Object> maskIndexObjMap, String sql, File statFile, int commitLineNum);
	
	/**
	 * Column names are the first row of meta.txt in the table directory; on an IOException an
	 * empty list is returned.
	 */
	public List<String> getColNameList(File tabDir) {
		File metaFile = new File(tabDir.getAbsolutePath() + "/" + "meta.txt");
		List<String> colNameList = new ArrayList<String>();
		try {
			colNameList = CsvUtil.csv2Data(metaFile, "").get(0);
		} catch (IOException e) {
			info.addErr(e);
			e.printStackTrace();
		}
		return colNameList;
	}

	/**
	 * @Title: getInsertSqlColValExpMask
	 * @Description: 对expression类型的列脱敏 获取脱敏之后的结果
	 * @param columnIndex 列号
	 * @param maskPolicy 脱敏策略
	 * @return String 返回null 表示该列不是expression类型的脱敏
	 * @throws
	 */
	protected String getInsertSqlColValExpMask(int columnIndex, Map<Integer, Object> maskPolicy) {
		// Only a MaskTool of the expression type applies; it masks the literal "null" and returns
		// the result as the column's value. Other tools, no tool, or a masking error all give
		// null.
		if ((maskPolicy == null) || (maskPolicy.get(columnIndex) == null)
				|| !(maskPolicy.get(columnIndex) instanceof MaskTool)) {
			return null;
		}
		MaskTool tool = (MaskTool) maskPolicy.get(columnIndex);
		if (tool.getBuzType() == BuzType.expression) {
			try {
				return tool.mask("null");
			} catch (Exception e) {
				info.addErr(e);
				e.printStackTrace();
			}
		}
		return null;
	}

}
