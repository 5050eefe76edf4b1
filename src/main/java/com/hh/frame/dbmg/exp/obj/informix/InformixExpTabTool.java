/*
 * Exports the table definitions of a schema into one SQL file, one CREATE statement per table.
 * expObj clears sqlFile, takes table names either from an already filled tabNames or from
 * getTabNames, and appends each table's statement as soon as InformixTable builds it. curTableName
 * and finishedTabNum are updated in the loop and read by getInfo to report progress. The
 * externally set receStop flag ends the loop before the next table.
 */
package com.hh.frame.dbmg.exp.obj.informix;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpTab;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.informix.tab.InformixTable;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Informix表导出工具类
 *
 */
public class InformixExpTabTool extends AbsExpTab {
	//已经导出完成表个数
	private Integer finishedTabNum = 0;
	//正在导出的表名
	private String curTableName = "(正在初始化表信息......)";
	
	public InformixExpTabTool(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception {
		super(dirFile, schema, includeList, excludeList);
	}

	@Override
	public void expObj(Connection conn) {
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出表结构");
		//先删除sql文件,使之可以多次导出
		if (sqlFile.exists()) {
			FileUtils.deleteQuietly(sqlFile);
		}
		// A list that is already non-empty is reused as is, and the catalog is queried only when
		// it is empty.
		if (tabNames.size() == 0) {
			tabNames = getTabNames(conn);
		}
		for (int i = 0; i < tabNames.size(); i++) {
			String tabName = tabNames.get(i);
			curTableName = tabName;
			//外部传来停止标志
			if (receStop) {
				info.addInfo("手动结束" + tabName + "-表结构导出");
				break;
			}
			StringBuffer sb = new StringBuffer();
			try {
				sb.append(getObjCmt(tabName));
				InformixTable table = new InformixTable(conn, schema, tabName);
				table.setConstainStoreInfo(constainStoreInfo);
				// The statement from InformixTable gets a semicolon appended and is followed by a
				// line holding only "/".
				sb.append(table.getCreateSql() + ";");
				sb.append("\n/\n");
				FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
			} catch (Exception e) {
				e.printStackTrace();
				info.addErr(e);
			}
			// A table whose export threw is still counted, so the remaining count drops for every
			// table tried.
			finishedTabNum++;
		}
		info.addInfo("完成导出表结构");
		jobStatus = JobStatus.DONE;
	}

	@Override
	public LogBean getInfo() {
		//判定是否是屈指可数的机率下线程还在获取，而导出已完成
		if (jobStatus == JobStatus.DONE) {
			if (receStop) {
				curTableName = "(已手动结束导出......)";
			} else {
				curTableName = "(已完成导出......)";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("总共要导出的表格数为：" + tabNames.size() + "\n");
		sb.append("还未导出的表格数为：" + (tabNames.size() - finishedTabNum) + "\n");
		sb.append("正在导出的表格：" + curTableName);
		info.setRunTimeInfo(sb.toString());
		return info;
	}
	

	@Override
	public List<String> getTabNames(Connection conn) {
		//当前用户下的所有表名
		StringBuffer sb = new StringBuffer();
		// tabtype 'T' picks ordinary tables, and tabid > 99 skips the Informix system catalog.
		sb.append("select tabname from systables where tabtype='T' and owner = %s and tabid >99 ");//普通表
		sb.append(getFilterIncludeOrExcludeSQLFragment("tabname"));
		sb.append(" order by tabid ");
		try {
			// The result is stored in the tabNames field as well as returned. On an SQLException
			// the error is logged and the earlier list is returned unchanged.
			tabNames = SqlQueryUtil.selectOneColumn(conn, String.format(sb.toString(), SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, schema)));
		} catch (SQLException e) {
			info.addErr(e);
		}
		return tabNames;
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.LOWER;
	}
	
}
