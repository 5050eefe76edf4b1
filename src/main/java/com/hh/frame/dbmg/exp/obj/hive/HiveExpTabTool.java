/*
 * Writes Hive table definitions to one SQL file. expObj takes the tables given, or the database's
 * tables when none were given. For each table it appends the object comment and the SHOW CREATE
 * TABLE text, with storage location lines dropped and delimiters set to a comma. finishedTabNum
 * and curTableName are updated in that loop and feed getInfo's progress report, and receStop ends
 * the loop early.
 */
package com.hh.frame.dbmg.exp.obj.hive;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpTab;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 表结构导出工具类
 * 
 *
 */
public class HiveExpTabTool extends AbsExpTab {
	// 已经完成导出的表格数
	private Integer finishedTabNum = 0;

	// 当前正在导出的表格名称
	private String curTableName = "(正在初始化表信息......)";

	public HiveExpTabTool(File dirFile, String schema,
			List<String> includeList,List<String> excludeList) throws Exception {
		super(dirFile, schema,includeList, excludeList);
	}

	@Override
	public void expObj(Connection conn) {
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出表结构");
		
		// 如果文件已经存在则删除
		if (sqlFile.exists()) {
			FileUtils.deleteQuietly(sqlFile);
		}
		
		if(tabNames.size()==0) {
			tabNames=getTabNames(conn);
		}

		for (int i = 0; i < tabNames.size(); i++) {
			String tabName = tabNames.get(i);
			curTableName = tabName;
			// The flag is checked before any output for the table, so the table that sees it is
			// neither written nor counted.
			if (receStop) {
				info.addInfo("手动结束" + tabName + "-表结构导出");
				break;
			}

			StringBuffer sb = new StringBuffer();
			// 导出注释
			try {
				sb.append(getObjCmt(tabName));
				sb.append(getCreateSql(curTableName,conn)+";");
				// Each table ends with ';' and a lone '/' line. The write that follows appends,
				// which is why the file is deleted first.
				sb.append("\n/\n");
				// 写到文件
				FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
			} catch (SQLException | IOException e) {
				// The error is logged and the loop goes on. finishedTabNum is still incremented
				// below, so the remaining count can reach zero despite failures.
				e.printStackTrace();
				info.addErr(e);
			}

			finishedTabNum++;
		}
		info.addInfo("完成导出表结构");
		jobStatus = JobStatus.DONE;
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.NONE;
	}

	@Override
	public List<String> getTabNames(Connection conn) {
		try {
			List<String> tables=SqlQueryUtil.selectOneColumn(conn, "show tables");
			// 如果 包含列表数量不为0 直接返回包含列表
			if(includeList!=null&&includeList.size()!=0) {
				return includeList;
			}
			if(excludeList!=null&&excludeList.size()!=0) {
				Iterator<String> iterator=tables.iterator();
				while(iterator.hasNext()) {
					String tableName=iterator.next();
					for(String excludeTableName:excludeList) {
						// Names match case-insensitively: for example, the exclude entry Orders
						// removes the table orders.
						if(excludeTableName.toUpperCase().equals(tableName.toUpperCase())) {
							iterator.remove();
						}
						
					}
				}
			}
			return tables;
		} catch (SQLException e) {
			info.addErr(e);
		}
		// On a query error the error is logged and the existing tabNames is returned.
		return tabNames;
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
		// Remaining is total minus finished: with 10 tables and 4 finished, it shows 6.
		sb.append("还未导出的表格数为：" + (tabNames.size() - finishedTabNum) + "\n");
		sb.append("正在导出的表格："+curTableName);
		info.setRunTimeInfo(sb.toString());
		return info;
	}
	
	private String getCreateSql(String curTableName,Connection conn) throws SQLException {
		// The name is backquoted before being spliced in, and the output is read as one column
		// with one line per row.
		List<String> tableInfos=SqlQueryUtil.selectOneColumn(conn, "show create table "+quoteIdentifier(curTableName)); 
		StringBuffer sql=new StringBuffer();
		for(String line:tableInfos) {
			// 去掉存储位置，并把分隔符统一成逗号
			if(line.startsWith("LOCATION")||line.startsWith("  'hdfs://")) {
				continue;
			}else if(line.startsWith("  'field.delim'=")) {
				// The delimiter becomes a comma and keeps a trailing comma, while the
				// serialization.format replacement below ends with ')'.
				sql.append("  'field.delim'=',',\n");
				continue;
			}else if(line.startsWith("  'serialization.format'=")) {
				sql.append("  'serialization.format'=',')\n");
				continue;
			}
			sql.append(line+"\n");
		}
		return sql.toString();
	}

	private static String quoteIdentifier(String name) {
		// Backquotes inside the name are doubled, so a`b becomes `a``b`.
		return "`" + name.replace("`", "``") + "`";
	}

}
