/*
 * Exports the standalone indexes of one SQL Server schema to a script file. expObj lists the table
 * and index names, builds each index's CREATE statement through SqlIndex, and appends it to
 * sqlFile one at a time. getInfo reads tabIndexNames, finishedIndexNum and curIndexName to report
 * progress, and receStop can end the loop early.
 */
package com.hh.frame.dbmg.exp.obj.sqlserver;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpIndex;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.sqlserver.tab.SqlIndex;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 功能：用于迁移索引
 *
 */
public class SqlserverExpIndexTool extends AbsExpIndex {
	// 记录已完成的索引
	private Integer finishedIndexNum = 0;

	// 记录当前正在执行的索引名
	private String curIndexName = "(正在初始化表信息......)";

	// 索引名称
	private List<Map<String, String>> tabIndexNames = new ArrayList<>();

	public SqlserverExpIndexTool(File dirFile, String schema) throws Exception {
		super(dirFile, schema);
	}
	
	public SqlserverExpIndexTool(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception  {
		super(dirFile, schema,includeList,excludeList);
	}

	@Override
	public void expObj(Connection conn) {
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出表索引");

		// 如果文件存在，先删除
		if (sqlFile.exists()) {
			// The file is only deleted here. Each append below creates it again when needed.
			FileUtils.deleteQuietly(sqlFile);
		}

		
		try {
			// On failure the list keeps its previous value, which is empty on a first run, and no
			// index is exported.
			this.tabIndexNames = getTabIndexNames(conn);
		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e);
		}
		
		StringBuffer sb = new StringBuffer();

		// 逐个处理
		for (Map<String, String> tabIndex : tabIndexNames) {
			// curIndexName is shared with getInfo, which shows it as the index in progress.
			this.curIndexName = tabIndex.get("index_name");
			String tabName = tabIndex.get("table_name");
			try {
				if (this.receStop) {
					//如果接受到停止信号，则跳出本循环
					info.addInfo("手动结束" + this.curIndexName + "-索引导出");
					break;
				} else {
					sb.append(getObjCmt(this.curIndexName));
					List<String> objNames = new ArrayList<String>();
					objNames.add(this.curIndexName);
					// With a single name, the first CREATE statement is the one for this index.
					SqlIndex sqlIndex = new SqlIndex(conn, schema,tabName, objNames);
					sb.append(sqlIndex.getCreateSqls().get(0) + ";");
					sb.append("\n/\n");

					// 这里进行逐个 迁移到本地
					if (sb.length() != 0) {
						FileUtils.write(this.sqlFile, sb.toString(), "UTF-8", true);
						sb.setLength(0);
					}
				}
			} catch (SQLException | IOException e) {
				// The partial entry is dropped so it does not get into the next index's text.
				sb.setLength(0);
				e.printStackTrace();
				info.addErr(e);
			}
			// 处理完 + 1
			this.finishedIndexNum++;
		}
		info.addInfo("完成导出表索引");
		jobStatus = JobStatus.DONE;
	}

	@Override
	public LogBean getInfo() {
		// Once DONE, the index name is replaced by a final status message.
		if (jobStatus == JobStatus.DONE) {
			if (receStop) {
				this.curIndexName = "(已手动结束导出......)";
			} else {
				this.curIndexName = "(已完成导出......)";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("总共要导出的索引个数为：" + this.tabIndexNames.size() + "\n");
		// For example, 8 indexes with 3 processed shows 5 remaining.
		sb.append("还未导出索引个数为：" + (this.tabIndexNames.size() - this.finishedIndexNum) + "\n");
		sb.append("正在导出索引：" + this.curIndexName);
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	/**
	 * 获取所有的表索引
	 * 
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public List<Map<String, String>> getTabIndexNames(Connection conn) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT o.NAME AS table_name,i.NAME AS index_name from ");
		sql.append("sys.objects o ");
		sql.append("INNER JOIN sys.indexes i ON i.object_id = o.object_id ");
		sql.append("INNER JOIN sys.SCHEMAS s ON o.schema_id = s.schema_id ");
		sql.append("WHERE  ");
		// sys.indexes has rows with no name for tables that have no clustered index. Those rows
		// are excluded here.
		sql.append("i.NAME IS NOT NULL ");
		if (StringUtils.isNoneBlank(this.schema)) {
			sql.append(String.format("AND s.NAME = '%s' ", this.schema.replace("'", "''")));
		} else {
			sql.append(String.format("AND s.NAME = '%s' ", "dbo"));
		}
		// Indexes backing primary keys or unique constraints are left out, since they are
		// constraints rather than standalone indexes.
		sql.append("AND i.is_primary_key = 0 AND i.is_unique_constraint = 0");
		// The include and exclude lists filter on the table name.
		sql.append(getFilterIncludeOrExcludeSQLFragment("o.name"));
		return SqlQueryUtil.selectStrMapList(conn, sql.toString());
	}
	
	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.LOWER;
	}
}
