/*
 * Exports the create statements of an Oracle schema's tables into the single file `sqlFile`, one
 * table after another. `expObj` clears the file, loads the table names through `getTabNames` if
 * none were preset, and appends each table's DDL. `tabNames`, `finishedTabNum` and `curTableName`
 * hold the progress that `getInfo` reports. `getTabNames` filters out tables that belong to other
 * object kinds. It orders tables by segment size when it can read size data, and by name when it
 * cannot.
 */
package com.hh.frame.dbmg.exp.obj.ora;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpTab;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.ora.tab.OraTable;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * ORACLE表结构导出工具
 */
public class OraExpTabTool extends AbsExpTab {

	private Integer finishedTabNum = 0;
	private String curTableName = "(正在初始化表信息......)";

	public OraExpTabTool(File dirFile, String schema, List<String> includeList, List<String> excludeList)
			throws Exception {
		super(dirFile, schema, includeList, excludeList);
	}

	@Override
	public void expObj(Connection conn) {
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出表结构");
		// Each table is appended below, so any earlier export in the file is removed first.
		if (sqlFile.exists()) {
			FileUtils.deleteQuietly(sqlFile);
		}
		// A list that is already filled, whether preset or left from an earlier run, is reused
		// without querying again.
		if (tabNames.size() == 0) {
			tabNames = getTabNames(conn);
		}
		for (int i = 0; i < tabNames.size(); i++) {
			String tabName = tabNames.get(i);
			curTableName = tabName;
			if (receStop) {
				info.addInfo("手动结束" + tabName + "-表结构导出");
				break;
			}
			StringBuffer sb = new StringBuffer();
			try {
				sb.append(getObjCmt(tabName));
				OraTable oraTable = new OraTable(conn, schema, tabName);
				// The storage-clause option set on this tool is passed to each table before its
				// DDL is built.
				oraTable.setConstainStoreInfo(constainStoreInfo);
				sb.append(oraTable.getCreateSql() + ";");
				sb.append("\n/\n");
				FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
			} catch (Exception e) {
				e.printStackTrace();
				info.addErr(e);
			}
			// Failed tables still count, so the remaining count in `getInfo` reaches zero once the
			// loop completes.
			finishedTabNum++;
		}
		info.addInfo("完成导出表结构");
		jobStatus = JobStatus.DONE;
	}

	@Override
	public LogBean getInfo() {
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
		Boolean isSameUser = true;
		try {
			// A blank schema falls back to the connection user and overwrites the `schema` field
			// for every later query. A schema that differs from that user switches size lookup to
			// `dba_segments`.
			if (StringUtils.isNotBlank(schema)) {
				String connUser = conn.getMetaData().getUserName();
				if (!connUser.equalsIgnoreCase(schema)) {
					isSameUser = false;
				}
			} else {
				schema = conn.getMetaData().getUserName();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			info.addErr(e);
		}
		// 转义单引号后拼入SQL
		String qSchema = schema == null ? null : schema.replace("'", "''");
		StringBuffer sb = new StringBuffer();
		sb.append("select table_name from ");
		sb.append("(");
		sb.append("select o.object_name as table_name from ");
		// The table list excludes nested tables, recycle-bin names starting with BIN$,
		// non-prebuilt materialized view containers, materialized view log tables, and the RUPD$_
		// tables of primary-key logs.
		sb.append("all_objects o left join all_nested_tables nt on o.OBJECT_NAME = nt.TABLE_NAME ");
		sb.append(" where nt.TABLE_NAME is null and o.object_type='TABLE' ");// 排除嵌套表
		sb.append(" and  o.object_name not like 'BIN$%'");
		sb.append(String.format(
				" and o.object_name not in (select MVIEW_NAME from all_mviews where all_mviews.owner='%s' and BUILD_MODE != 'PREBUILT') ",
				qSchema));// 排除非预建的物化视图
		sb.append(String.format(
				" and o.object_name not in (select log_table from all_mview_logs where all_mview_logs.log_owner='%s') ",
				qSchema));// 排除物化视图日志表
		sb.append(String.format(
				" and o.object_name not in (select 'RUPD$_'||master from all_mview_logs where all_mview_logs.log_owner='%s' and primary_key='YES') ",
				qSchema));// 排除主键物化视图日志的RUPD$_表
		sb.append(" and  o.owner='" + qSchema + "' ");
		sb.append(getFilterIncludeOrExcludeSQLFragment("o.object_name"));
		sb.append(") tt ");
		if (isSameUser) {
			sb.append("left join ");
			sb.append("user_segments s  ");
			sb.append("on tt.table_name=s.segment_name ");
			// Grouping sums the bytes of all segments of one table, such as its partitions. Tables
			// with no segment count as 0 and sort last.
			sb.append("group by tt.table_name    ");
			sb.append("order by ");
			sb.append("SUM((CASE WHEN s.BYTES is null THEN 0 else s.BYTES end)) ");// 按空间大小降序导表格
			sb.append("desc");
		} else {
			int count = 0;
			try {
				// `dba_segments` is queried only when the session holds SELECT ANY DICTIONARY; if
				// the privilege check fails, count stays 0 and tables are sorted by name.
				count = SqlQueryUtil.getCountSql(conn,
						"select privilege from session_privs where privilege='SELECT ANY DICTIONARY'");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (count <= 0) {
				// 没有SELECT ANY DICTIONARY权限，直接按表名顺序排
				sb.append("group by tt.table_name    ");
				sb.append("order by ");
				sb.append(" table_name");
			} else {
				sb.append("left join ");
				sb.append("dba_segments s ");
				sb.append("on tt.table_name=s.segment_name ");
				sb.append("and s.owner='" + qSchema + "' ");
				sb.append("group by tt.table_name    ");
				sb.append("order by ");
				sb.append("SUM((CASE WHEN s.BYTES is null THEN 0 else s.BYTES end)) ");// 按空间大小降序导表格
				sb.append("desc");
			}
		}
		try {
			tabNames = SqlQueryUtil.selectOneColumn(conn, sb.toString());
		} catch (SQLException e) {
			// If the query fails, the error is logged and the previous `tabNames` is returned
			// unchanged.
			info.addErr(e);
		}
		return tabNames;
	}

	@Override
	public DefaultCase getDefaultCase() {
		// Oracle keeps unquoted identifiers in upper case.
		return DefaultCase.UPPER;
	}

}
