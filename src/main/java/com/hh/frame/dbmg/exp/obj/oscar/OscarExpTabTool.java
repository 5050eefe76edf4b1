/*
 * Writes CREATE TABLE DDL for the schema's tables into the single sqlFile. expObj deletes the old
 * file and loads table names only if tabNames is still empty. It then builds an OscarTable for
 * each name and appends its statement with a comment header and a "/" line. Unlike the other
 * exporters, an error on one table is logged and the loop goes on. getInfo reports progress from
 * finishedTabNum and curTableName.
 */
package com.hh.frame.dbmg.exp.obj.oscar;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpTab;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.oscar.tab.OscarTable;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class OscarExpTabTool extends AbsExpTab {
	/**
	 * 已经导出的完成对象个数
	 */
	private Integer finishedTabNum = 0;
	/**
	 * 当前正在导出的对象
	 */
	private String curTableName = "(正在初始化表信息......)";
	
	/**
	 * 方法描述：构建导出Oscar库表结构
	 * @param dirFile
	 * @param schema
	 * @param includeList
	 * @param excludeList 不需要导出或特殊需求导出的表格（可包括指定的表或前缀一样的表）
	 * @throws Exception 
	 */
	public OscarExpTabTool(File dirFile,String schema,List<String> includeList,
			List<String> excludeList) throws Exception {
		super( dirFile, schema, includeList, excludeList);
	}

	@Override
	public void expObj(Connection conn) {
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出表结构");
		//步骤1：删除旧的相应数据库的sql导出文件
		if(sqlFile.exists()) {
			FileUtils.deleteQuietly(sqlFile);
		}
		//步骤2：获取所有表格的名称
		if(tabNames.size() == 0) {
			tabNames = getTabNames(conn);
		}
		//步骤3：循环导出每个表格的创建语句
		int i = 0;
		while(i < tabNames.size()) {
			String tabName = tabNames.get(i);
			curTableName = tabName;
			// The stop check runs before the table's DDL is fetched, so the named table is not
			// written.
			if(receStop) {
				info.addInfo("手动结束"+tabName+"-表结构导出");
				break;
			}
			OscarTable oscarTable = new OscarTable(conn, schema, tabName);
			try {
				StringBuffer sb = new StringBuffer();
				String sql = oscarTable.getCreateSql();
				sb.append(this.getObjCmt(tabName));
				sb.append(sql);
				sb.append("\n/\n");
				FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
			} catch (SQLException | IOException e) {
				e.printStackTrace();
				info.addErr(e);
			}
			// Both counters advance whether the write succeeded or failed.
			i++;
			finishedTabNum++;
		}
		
		info.addInfo("完成导出表结构");
		jobStatus = JobStatus.DONE;
	}
	
	/**
	 * 方法描述：获取任务日志信息
	 * @return
	 */
	@Override
	public LogBean getInfo() {
		if(jobStatus == JobStatus.DONE) {
			if(receStop) {
				this.curTableName = "(已手动结束导出......)";
			}else {
				this.curTableName = "(已完成导出......)";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("总共要导出的表格数为："+tabNames.size()+"\n");
		sb.append("还未导出的表格数为："+(tabNames.size() - finishedTabNum)+"\n");
		sb.append("正在导出的表格："+this.curTableName+"\n");
		sb.append('\n');
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	@Override
	public List<String> getTabNames(Connection conn) {
		StringBuffer sb = new StringBuffer();
		sb.append("select c.relname as name ");
		sb.append("from sys_class c LEFT JOIN sys_description d  ON c.oid = d.objoid AND d.objsubid = 0 ,sys_namespace nsp ");
		// relkind values 'r', 'f' and 's' select the table kinds exported; the schema's quotes are
		// doubled for the literal.
		sb.append("where nsp.nspname ='"+StringUtils.replace(schema, "'", "''")+"' AND c.relnamespace = nsp.oid AND c.relkind IN ('r','f','s') ");
		sb.append(getFilterIncludeOrExcludeSQLFragment("c.relname"));
		// Grouping by name returns each table name once.
		sb.append("group by c.relname ");
		//获取所有表格的名称
		try {
			// On a query error the error is logged and tabNames keeps its earlier contents, which
			// are returned.
			tabNames = SqlQueryUtil.selectOneColumn(conn, sb.toString());
		} catch (SQLException e) {
			info.addErr(e);
		}
		return tabNames;
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.UPPER;
	}

}
