/*
 * Exports Informix constraints of one kind (check, unique, foreign or primary key) for a schema
 * into one SQL file. expObj first queries sysconstraints joined with systables for the table and
 * constraint names the schema owns. That query is narrowed by the include/exclude fragment and by
 * the type code. For each row it builds the ALTER statement with the matching Informix key class
 * and appends it after the constraint's comment. tabConNames, current and finishedConNum are
 * shared with getInfo for progress.
 */
package com.hh.frame.dbmg.exp.obj.informix;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCon;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.informix.tab.InformixCK;
import com.hh.frame.dbobj2.informix.tab.InformixFK;
import com.hh.frame.dbobj2.informix.tab.InformixPk;
import com.hh.frame.dbobj2.informix.tab.InformixUK;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 指定类型约束导出工具类
 * 
 *
 */

public class InformixExpConTool extends AbsExpCon {
	// 已经完成导出的约束数
	private Integer finishedConNum = 0;

	// 约束类型名称
	private String consTypeStr = "";

	// 用于存放表名和key名的List

	private List<Map<String, String>> tabConNames = new ArrayList<Map<String, String>>();

	/**
	 * This holds the row being exported; getInfo shows its constrname.
	 */
	private Map<String, String> current;

	public InformixExpConTool(File dirFile, String schema, TabObjEnum consType)
			throws Exception {
		// Delegates with null include and exclude lists.
		this(dirFile,schema,consType,null,null);
	}
	
	public InformixExpConTool(File dirFile, String schema, TabObjEnum consType,
			List<String> includeList,List<String> excludeList)
			throws Exception {
		super(dirFile, schema, consType, includeList, excludeList);
		// A null type leaves the label empty and adds no type condition to the query, so every
		// constraint kind is selected.
		if (consType != null) {
			consTypeStr = consType.getDesc();
		}

	}

	@Override
	@SuppressWarnings({ "unused", "rawtypes" })
	public void expObj(Connection conn) {
		try {

			jobStatus = JobStatus.RUNNING;
			info.addInfo("开始导出表-" + consTypeStr);

			// 如果文件已经存在则删除
			if (sqlFile.exists()) {
				FileUtils.deleteQuietly(sqlFile);
				// The file is recreated empty; if it did not exist, the appending writes below
				// create it.
				sqlFile.createNewFile(); // 创建新文件
			}

			// The names are loaded before the loop, so getInfo's total is set once the loop
			// starts.
			tabConNames = getTabConNamesConsType(conn, consType);

			StringBuffer sb = new StringBuffer();
			for (Map<String, String> tabConsName : tabConNames) {
				current = tabConsName;
				// The map keys are the selected column names from the query.
				String consName = tabConsName.get("constrname");
				String tableName = tabConsName.get("tabname");

				// 导出注释
				sb.append(getObjCmt(consName));

				try {
					// The comment is already in sb here, and stopping leaves it unwritten.
					if (receStop) {
						info.addInfo("手动结束" + consTypeStr + "[" + consName + "]导出");
						break;
					}

					List<String> objNames = new ArrayList<String>();
					objNames.add(consName);
					AbsKey key = null;
					// The key class follows the configured type. The export schema is passed
					// because the query returns only tables that this schema owns.
					if (consType == TabObjEnum.CK) {
						key = new InformixCK(conn, schema, tableName,
								objNames);
					} else if (consType == TabObjEnum.UK) {
						key = new InformixUK(conn, schema, tableName,
								objNames);
					} else if (consType == TabObjEnum.FK) {
						key = new InformixFK(conn, schema, tableName,
								objNames);
					} else if (consType == TabObjEnum.PK) {
						key = new InformixPk(conn, schema, tableName,
								objNames);
					}

					key.setConstainStoreInfo(constainStoreInfo);
					// Only the first ALTER statement is written.
					sb.append(key.getAlterSqls().get(0) + ";");
					sb.append("\n/\n");
					// 写到文件
					FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
					// sb is cleared here and in the catch, so a failure does not carry text into
					// the next constraint.
					sb.setLength(0);
					
					// Only successful writes are counted, so failures remain in the remaining
					// count.
					finishedConNum++;

				} catch (Exception e) {
					e.printStackTrace();
					info.addErr(e);
					sb.setLength(0);
				}

			}
			info.addInfo("完成导出表-" + consTypeStr);
			jobStatus = JobStatus.DONE;

		} catch (Exception e) {
			// Any failure outside the per-constraint handling, such as the name query, still marks
			// the job DONE.
			e.printStackTrace();
			info.addErr(e);
			jobStatus = JobStatus.DONE;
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
				curConInfo = current.get("constrname");
			} else {
				curConInfo = "(正在初始化" + consTypeStr + "导出......)";
			}
		}

		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("总共要导出" + consTypeStr + "的个数为：" + tabConNames.size() + "\n");
		sb.append("还未导出" + consTypeStr + "的个数为："
				+ (tabConNames.size() - finishedConNum) + "\n");
		sb.append("正在导出" + consTypeStr + "：" + curConInfo);
		info.setRunTimeInfo(sb.toString());
		
		return info;
	}

	  /** 
	    选择指定类型的表名和key名. 
	  * @param conn 
	  * @param consType 约束枚举类型
	  * @return 
	  * @throws SQLException 
	  */  
	private List<Map<String, String>> getTabConNamesConsType(Connection conn,TabObjEnum consType) throws SQLException {
		StringBuffer sql = new StringBuffer();
		// The %s is filled later by String.format with the schema quoted by SqlStrUtil, after the
		// fragments below are appended.
		sql.append("select b.tabname,a.constrname from sysconstraints a,systables b where a.tabid=b.tabid and b.owner = %s ");
		// Adds the include or exclude conditions on b.tabname.
		sql.append(getFilterIncludeOrExcludeSQLFragment("b.tabname"));
		
		if (consType != null) {
			// The enum is mapped to Informix's constraint type code, quoted, and formatted in
			// immediately, so it does not use the owner placeholder.
			sql.append(String.format(" and a.constrtype=%s", SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, TabObjEnum.getDBTypeName(consType, DBTypeEnum.informix))));
		}
		return SqlQueryUtil.selectStrMapList(conn,
				String.format(sql.toString(),SqlStrUtil.dealSingleQuote(DBTypeEnum.informix,schema)));
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.LOWER;
	}
}
