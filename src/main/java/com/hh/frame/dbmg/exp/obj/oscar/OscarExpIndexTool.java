/*
 * Writes the CREATE statements for a schema's ordinary indexes, meaning those that are neither
 * primary nor unique, into the single sqlFile. expObj first loads every index/table name pair
 * through getTabIndexNames. For each pair it builds an OscarIndex and appends the first statement,
 * preceded by the object comment header and followed by a "/" line. finishedIndexNum and
 * curIndexName hold progress that getInfo turns into a status text. The receStop flag is checked
 * once per index, so an export can end part way through.
 */
package com.hh.frame.dbmg.exp.obj.oscar;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpIndex;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.oscar.tab.OscarIndex;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class OscarExpIndexTool extends AbsExpIndex {
	/**
	 * 已经导出的索引个数
	 */
	private Integer finishedIndexNum = 0;
	/**
	 * 当前正在导出的索引
	 */
	private String curIndexName = "(正在初始化索引信息......)";
	/**
	 * 表名（String）所有索引（String）名称集合
	 */
	private List<Map<String, String>> tabIndexNames = new ArrayList<Map<String, String>>();
	
	public OscarExpIndexTool(File dirFile, String schema) throws Exception{
		this(dirFile, schema, null, null);
	}
	
	public OscarExpIndexTool(File dirFile,String schema, List<String> includeList, 
			 List<String> excludeList) throws Exception {
		super(dirFile, schema, includeList, excludeList);
		// A non-blank schema is normalized into Oscar object-name form; a blank one keeps whatever
		// the superclass stored.
		if(StringUtils.isNoneBlank(schema)) {
			this.schema = SqlStrUtil.toProperDbObjName(schema.trim(), DBTypeEnum.oscar);
		}
	}
	
	@Override
	public void expObj(Connection conn) {
		try {
			jobStatus = JobStatus.RUNNING;
			info.addInfo("开始导出表索引");
			// Every write below appends, so the old file is removed first to keep a rerun from
			// repeating its statements.
			if(sqlFile.exists()) {
				FileUtils.deleteQuietly(sqlFile);
			}
			//获取索引名称
			this.tabIndexNames = getTabIndexNames(conn);
			StringBuffer sb = new StringBuffer();
			//获取索引SQL
			for (Map<String, String> tabIndex : this.tabIndexNames) {
				// The keys "relname" and "tablename" match the column aliases in getTabIndexNames.
				this.curIndexName = tabIndex.get("relname");
				String tabName = tabIndex.get("tablename");
				// The stop check runs before the current index is written, so a stopped index
				// never reaches the file.
				if(receStop) {
					info.addInfo("手动结束"+curIndexName+"-索引导出");
					break;
				}
				OscarIndex index = new OscarIndex(conn, schema, tabName, Arrays.asList(curIndexName));
				List<String> sqls = index.getCreateSqls();
				// An empty statement list is treated as an expression index: it is logged and
				// counted but not written.
				if(sqls.isEmpty()) {
					info.addInfo("跳过表达式索引:"+curIndexName);
					finishedIndexNum++;
					continue;
				}
				sb.append(getObjCmt(tabName));
				// Only the first statement from the list is written.
				sb.append(sqls.get(0) + ";");
				sb.append("\n/\n");
				if(sb.length() != 0) {
					// Each index is appended as soon as it is built and the buffer is cleared, so
					// memory holds one index at a time.
					FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
					sb.setLength(0);
				}
				finishedIndexNum++;
			}
			info.addInfo("完成导出表索引");
			jobStatus = JobStatus.DONE;
		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e);
			jobStatus = JobStatus.DONE;
		}
	}
	
	/**
	 * 方法描述：获取任务日志信息
	 * @return
	 */
	@Override
	public LogBean getInfo() {
		if(jobStatus == JobStatus.DONE) {
			if(receStop) {
				this.curIndexName = "(已手动结束导出......)";
			}else {
				this.curIndexName = "(已完成导出......)";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("总共要导出的索引个数为："+this.tabIndexNames.size()+"\n");
		// For example, 10 indexes with 4 finished reports 6 left.
		sb.append("还未导出索引个数为："+(this.tabIndexNames.size() - this.finishedIndexNum)+"\n");
		sb.append("正在导出索引："+this.curIndexName+"\n");
		sb.append('\n');
		info.setRunTimeInfo(sb.toString());
		return info;
	}
	
	/**
	 * 方法描述：获取索引名称
	 * @param conn
	 * @return Map表名名称(String)所有索引名称(String)的集合
	 * @throws SQLException 
	 */
	public List<Map<String, String>> getTabIndexNames(Connection conn) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select ci.oid as oid,ci.relname,c.relname as tablename ");
		sql.append(" from sys_class ci left join sys_index i on ci.oid = i.indexrelid ");
		sql.append("left join sys_class c on  c.oid = i.indrelid ");
		// Single quotes in the schema are doubled before it is placed in the literal, so a'b
		// becomes 'a''b'.
		sql.append(" WHERE ci.relnamespace in (select oid from sys_namespace where nspname = '"+StringUtils.replace(schema, "'", "''")+"') ");
		sql.append("AND i.indisprimary = FALSE AND i.indisunique = FALSE  ");
		// Leaves out tables of relkind 'l', which the object exporter lists as materialized view
		// logs.
		sql.append(" AND c.relkind != 'l'");
		// The include/exclude filter matches table names, not index names.
		sql.append(getFilterIncludeOrExcludeSQLFragment("c.relname"));
		return SqlQueryUtil.selectStrMapList(conn, sql.toString());
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.UPPER;
	}

}
