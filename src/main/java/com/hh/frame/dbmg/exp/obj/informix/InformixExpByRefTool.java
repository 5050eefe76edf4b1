/*
 * Exports, for Informix, the foreign keys that reference the selected tables into one SQL file.
 * expObj resolves table names through InformixExpTabTool and gets one map per referencing
 * constraint from RefenerceUtil. It then builds each constraint's ALTER statement with InformixFK
 * and appends it after its comment. The map list, the current map and the finished counter are
 * read by getInfo to report progress while the loop runs.
 */
package com.hh.frame.dbmg.exp.obj.informix;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.dbmg.exp.obj.base.AbsExpByRef;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.informix.tab.InformixFK;
import com.hh.frame.dbobj2.util.RefenerceUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 导出被其它表关联引用的外键
 */
public class InformixExpByRefTool extends AbsExpByRef {

	// 已经完成导出的外键数
	private Integer finishedConNum = 0;

	// 用于存放表名和key名的List

	private List<Map<String, String>> tabConNames = new ArrayList<Map<String, String>>();

	private Map<String, String> current;

	public InformixExpByRefTool(File dirFile, String schema,
			List<String> includeList) throws Exception {
		super(dirFile, schema,includeList, null);

	}

	@SuppressWarnings({ "unused" })
	@Override
	public void expObj(Connection conn) {
		try {

			jobStatus = JobStatus.RUNNING;
			info.addInfo("开始导出表被其它表关联引用的外键");

			// 如果文件已经存在则删除
			if (sqlFile.exists()) {
				FileUtils.deleteQuietly(sqlFile);
				// The file is recreated empty after deletion. If it did not exist, the appending
				// writes below create it.
				sqlFile.createNewFile(); // 创建新文件
			}
			
			// 获取传入的表名
			try {
				// The table tool is used only for its name lookup. If this fails, tabConNames
				// keeps its prior value, which is empty on a first run, so nothing is exported.
				InformixExpTabTool expTabTool=new InformixExpTabTool(null, schema, includeList, excludeList);
				tabNames =expTabTool.getTabNames(conn);
				tabConNames=RefenerceUtil.getByRefInfoMap(conn, schema, tabNames, true);
			} catch (Exception ex) {
				ex.printStackTrace();
				info.addErr(ex);
			}

			StringBuffer sb = new StringBuffer();

			for (Map<String, String> tabConsName : tabConNames) {
				current = tabConsName;
				// Each map must hold these four keys, and the values are trimmed before use.
				String consName = tabConsName.get("constraint_name").trim();
				String tableName = tabConsName.get("table_name").trim();
				String tableSchema = tabConsName.get("table_schema").trim();
				String refTabName = tabConsName.get("ref_table_name").trim();
				
				// 导出注释
				sb.append(getObjCmt(consName));

				// The comment is already in sb when the stop flag is checked, and breaking here
				// leaves it unwritten.
				try {
					if (receStop) {
						info.addInfo("手动结束表-" + refTabName + "被其它表关联引用的外键["
								+ consName + "]导出");
						break;
					}

					List<String> objNames = new ArrayList<String>();
					objNames.add(consName);

					// The key is looked up under the referencing table's own schema and name, not
					// the export schema.
					AbsKey key = new InformixFK(conn, tableSchema,
							tableName, objNames);

					key.setConstainStoreInfo(constainStoreInfo);
					// Only the first ALTER statement the key produces is written.
					sb.append(key.getAlterSqls().get(0) + ";");
					sb.append("\n/\n");

					// 写到文件
					FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
					// sb is cleared after each write and also in the catch, so a failed
					// constraint's comment is not carried into the next one.
					sb.setLength(0);
				
					// Only successful writes are counted, so failed constraints stay in getInfo's
					// remaining count.
					finishedConNum++;

				} catch (Exception e) {
					e.printStackTrace();
					info.addErr(e);
					sb.setLength(0);
				}

			}
			info.addInfo("完成所有表被其它表关联引用的外键的导出");
			jobStatus = JobStatus.DONE;

		} catch (IOException e) {
			// This is reached only when recreating the file fails.
			e.printStackTrace();
			info.addErr(e);
		}
	}

	@Override
	public LogBean getInfo() {
		String curConInfo = "";
		if (jobStatus == JobStatus.DONE) {
			if (receStop) {
				curConInfo = "(已手动结束导出......)";
			} else {
				curConInfo = "(已完成导出......)";
			}
		} else {
			if (current != null) {
				// While running, this shows the current map's constraint_name without trimming.
				curConInfo = current.get("constraint_name");
			} else {
				curConInfo = "(正在初始化导出......)";
			}
		}

		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("总共要导出被其它表关联引用的外键的个数为：" + tabConNames.size() + "\n");
		sb.append("还未导出被其它表关联引用的外键的个数为："
				+ (tabConNames.size() - finishedConNum) + "\n");
		sb.append("当前正在导出的外键：" + curConInfo);
		info.setRunTimeInfo(sb.toString());

		return info;
	}



	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.LOWER;
	}

}
