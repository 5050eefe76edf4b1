/*
 * Exports the create statements of a schema's tables into the single sqlFile provided by the
 * parent class. expObj deletes that file and resolves the table list through getTabNames unless
 * the list is already filled. It then appends each table's comment header and create SQL, followed
 * by a "/" separator line. curTableName, finishedTabNum and tabNames are updated during the export
 * and read by getInfo to report progress.
 */
package com.hh.frame.dbmg.exp.obj.pg;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpTab;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.hhdb.tab.HHdbTable;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class PgExpTabTool extends AbsExpTab {
	private Integer finishedTabNum = 0;
	private String curTableName = "(正在初始化表信息......)";
	public HHdbPgsqlPrefixEnum prefix = HHdbPgsqlPrefixEnum.pg;

	/**
	 * 构造器
	 *
	 * @param dirFile
	 *            导出sql文件名
	 * @param schema
	 *            导出sql表结构的schema
	 * @param includeList
	 *            导出哪些表
	 * @param excludeList
	 *            不导出的表
	 * @throws Exception
	 *             异常
	 */
	public PgExpTabTool(File dirFile, String schema, List<String> includeList, List<String> excludeList)
			throws Exception {
		super(dirFile,schema,includeList,excludeList);
	}

	/**
	 * 导出Hdb对象到文件里
	 */
	public void expObj(Connection conn) {
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出表结构");
		// The file is rebuilt from scratch on each run because every table is appended to it.
		if (sqlFile.exists())
			FileUtils.deleteQuietly(sqlFile);
		// A list that is already filled is kept as is; only an empty list triggers the catalog
		// query.
		if (tabNames.size() == 0)
			tabNames = getTabNames(conn);

		for (int i = 0; i < tabNames.size(); i++) {
			String tabName = tabNames.get(i);
			this.curTableName = tabName;
			if (receStop) {// 是否被手动停止
				info.addInfo("手动结束" + tabName + "-表结构导出");
				break;
			}
			HHdbTable hHdbTable = new HHdbTable(conn, this.schema, tabName, prefix);

			try {
				StringBuffer sb = new StringBuffer();
				String sql = hHdbTable.getCreateSql();
				sb.append(this.getObjCmt(tabName));
				sb.append(sql);
				sb.append("\n/\n");

				FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);

			} catch (SQLException | IOException e) {

				e.printStackTrace();
				info.addErr(e); // 添加信息中心
			}
			// The count also rises for failed tables, so getInfo's remaining number reflects
			// tables attempted, not tables written.
			finishedTabNum++;
		}
		info.addInfo("完成导出表结构");
		jobStatus = JobStatus.DONE;

	}

	/**
	 *
	 * @return 运行时信息
	 */
	@Override
	public LogBean getInfo() {
		if (jobStatus == JobStatus.DONE) {
			if (receStop) {
				this.curTableName = "(已手动结束导出......)";
			} else {
				this.curTableName = "(已完成导出......)";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("总共要导出的表格数为：" + tabNames.size() + "\n");
		sb.append("还未导出的表格数为：" + (tabNames.size() - finishedTabNum) + "\n");
		sb.append("正在导出的表格：" + curTableName + "\n");
		sb.append('\n');
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	/**
	 * 获取schema下的所有表名
	 *
	 * @return 表名
	 */
	@Override
	public List<String> getTabNames(Connection conn) {
		// Type "0" lists both ordinary and partitioned tables.
		return getExcludePartitionTab(conn,"0");
	}

	/**
	 * type "1" keeps only relkind 'r', and type "2" takes 'r' and 'p' but drops tables that are
	 * partitions of another table. The optional exclude and include lists then narrow the result
	 * by name, and the results are stored in tabNames and returned.
	 */
	public List<String> getExcludePartitionTab(Connection conn, String type) {
		StringBuffer sb = new StringBuffer();
		sb.append("select c.relname AS name ");
		sb.append("FROM " + prefix + "_class c LEFT JOIN " + prefix + "_description d  ON c.oid = d.objoid AND d.objsubid = 0 ," + prefix + "_namespace nsp ");
		if (type.equals("0")) {
			sb.append("WHERE nsp.nspname ='" + escapeLiteral(schema) + "' AND c.relnamespace = nsp.oid AND c.relkind IN ('r' ,'p') ");
		} else if (type.equals("1")) {
			sb.append("WHERE nsp.nspname ='" + escapeLiteral(schema) + "' AND c.relnamespace = nsp.oid AND c.relkind IN ('r') ");
		}else if (type.equals("2")) {
			sb.append("WHERE nsp.nspname ='" + escapeLiteral(schema) + "' AND c.relnamespace = nsp.oid AND c.relkind IN ('r','p') and c.relispartition = false ");
		}



		// For example, ["a", "", "b'c"] becomes AND c.relname not in('a','b''c'); blank entries
		// are skipped.
		if (excludeList != null && excludeList.size() > 0) {
			sb.append(" AND c.relname not in(");
			boolean isFirst = true;
			for (String s : excludeList) {
				if (StringUtils.isBlank(s))
					continue;
				s = "'" + escapeLiteral(s) + "'";
				if (isFirst) {
					sb.append(s);
					isFirst = false;
				} else
					sb.append("," + s);
			}
			sb.append(")");
		}

		if (includeList != null && includeList.size() > 0) {
			sb.append(" AND c.relname in(");
			boolean isFirst = true;
			for (String s : includeList) {
				if (StringUtils.isBlank(s))
					continue;
				s = "'" + escapeLiteral(s) + "'";
				if (isFirst) {
					sb.append(s);
					isFirst = false;
				} else
					sb.append("," + s);
			}
			sb.append(")");
		}
		// The description join can add rows, so grouping by name returns each table only once.
		sb.append("group by c.relname ");
		try {
			tabNames = SqlQueryUtil.selectOneColumn(conn, sb.toString());
		} catch (SQLException e) {
			info.addErr(e); // 添加信息中心
		}
		return tabNames;
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeLiteral(String value) {
		// Doubling single quotes keeps names containing quotes inside their literals; null passes
		// through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	public DefaultCase getDefaultCase() {
		return DefaultCase.NONE;
	}
}
