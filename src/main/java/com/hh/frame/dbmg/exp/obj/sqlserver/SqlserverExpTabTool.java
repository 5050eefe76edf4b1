/*
 * Exports SQL Server table definitions into the inherited output file. If no table names were
 * preset, expObj first gets them from getTabNames, which queries the system catalogs for user
 * tables in the chosen schema, largest row count first. It then appends each table's comment text
 * and CREATE statement to the file. The loop updates the finished count and the current table
 * name, and getInfo reads both to build a progress text. The stop flag is checked before each
 * table.
 */
package com.hh.frame.dbmg.exp.obj.sqlserver;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpTab;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.sqlserver.tab.SqlTable;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * SQL Server-表导出
 */
public class SqlserverExpTabTool extends AbsExpTab{
	
	/**
	 * Counts tables the loop has processed, including those whose export failed, because it is
	 * incremented after the catch. getInfo subtracts it from the total to report how many remain.
	 */
	private Integer finishedTabNum=0;
	
	/**
	 * Shown until the loop sets a real name; getInfo replaces it with a final message once the job
	 * is DONE.
	 */
	private String curTableName="(正在初始化表信息......)";

	public SqlserverExpTabTool(File dirFile, String schema, List<String> includeList, List<String> excludeList)
			throws Exception {
		super(dirFile, schema, includeList, excludeList);
	}

	@Override
	public void expObj(Connection conn) {
		jobStatus=JobStatus.RUNNING;
		info.addInfo("开始导出表结构");
		// The writes below append, so the old file is removed first and each run starts from an
		// empty file.
		if(sqlFile.exists()) {
			FileUtils.deleteQuietly(sqlFile);
		}
		// The catalog is queried only when no names were supplied; an empty result makes the loop
		// do nothing.
		if(tabNames.size()==0) {
			tabNames= this.getTabNames(conn);
		}
		for (int i = 0; i < tabNames.size(); i++) {
			String tabName = tabNames.get(i);
			curTableName = tabName;
			// The flag is read before each table, so the table being written finishes and only the
			// remaining ones are skipped.
			if(receStop) {
				info.addInfo("手动结束"+tabName+"-表结构导出");
				break;
			}
			SqlTable sqlTable = new SqlTable(conn,this.schema,tabName);
			try {
				StringBuffer sb = new StringBuffer();
				sb.append(getObjCmt(tabName));
				sb.append(sqlTable.getCreateSql()+";");
				// Every statement ends with ";" followed by a line holding only "/".
				sb.append("\n/\n");
				FileUtils.write(sqlFile, sb.toString(),"UTF-8",true);
			} catch (SQLException | IOException e) {
				e.printStackTrace();
				info.addErr(e);
			}
			finishedTabNum++;
		}
		info.addInfo("完成导出表结构");
		jobStatus=JobStatus.DONE;
	}

	@Override
	public LogBean getInfo() {
		if(jobStatus==JobStatus.DONE) {
			if(receStop) {
				curTableName="(已手动结束导出......)";
			}else {
				curTableName="(已完成导出......)";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("总共要导出的表格数为："+tabNames.size()+"\n");
		sb.append("还未导出的表格数为："+(tabNames.size()-finishedTabNum)+"\n");
		sb.append("正在导出的表格："+curTableName);
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	@Override
	public List<String> getTabNames(Connection conn) {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT obj.name \n");
		sb.append("FROM\n");
		sb.append("	sysobjects obj\n");
		sb.append("	LEFT JOIN sys.objects o ON obj.name= o.name \n");
		sb.append("	AND obj.id= o.object_id\n");
		sb.append("	LEFT JOIN sys.schemas s ON o.schema_id = s.schema_id \n");
		// indid 0 (heap) or 1 (clustered index) keeps one sysindexes row per table, and that row's
		// count drives the largest-first ordering.
		sb.append(" INNER JOIN sysindexes AS i on obj.id = i.id \n");
		sb.append("WHERE\n");
		sb.append("	obj.xtype = 'U' \n");
		sb.append("AND (i.indid IN (0, 1)) \n");
		// A blank schema falls back to dbo. Single quotes are doubled so the name stays one SQL
		// literal.
		if(StringUtils.isNoneBlank(schema)) {
			sb.append(String.format(" AND s.NAME = '%s' ", schema.replaceAll("'", "''")));
		}else {
			sb.append(String.format(" AND s.NAME = '%s' ", "dbo"));
		}
		sb.append(getFilterIncludeOrExcludeSQLFragment("obj.name"));
		sb.append(" ORDER BY i.rows DESC");
		System.out.println(sb.toString());
		
		try {
			// On failure tabNames keeps its previous value, and that value is returned.
			tabNames = SqlQueryUtil.selectOneColumn(conn, sb.toString());
		} catch (SQLException e) {
			info.addErr(e);
			e.printStackTrace();
		}
		return tabNames;
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.LOWER;
	}

}
