/*
 * Exports the schema's table structures into the single file sqlFile. expObj uses tabNames as
 * given, or fills it through getTabNames when it is empty. It then writes each table's comment
 * header and create SQL one table at a time. getInfo reads the same counters to build progress
 * text.
 */
package com.hh.frame.dbmg.exp.obj.kingbase;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpTab;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseTable;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 导出kingbase的表结构
 */
public class KingbaseExpTabTool extends AbsExpTab {
	private Integer finishedTabNum = 0;//表示已经完成了多少张表格
	private String curTableName = "(正在初始化表信息......)";//正在处理的表，默认值为进度信息

	public KingbaseExpTabTool(File dirFile, String schema,
			List<String> includeList, List<String> excludeList) throws Exception {
		super(dirFile, schema, includeList, excludeList);
	}

	@Override
	public void expObj(Connection conn) {
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出表结构");
		if (sqlFile.exists()) {
			FileUtils.deleteQuietly(sqlFile);// 如果文件存在,先删除该文件
		}
		// A non-empty tabNames is kept as the list to export, so the catalog query runs only when
		// no names are set.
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

			StringBuffer sb=new StringBuffer();
			// The try wraps each table separately, so a table whose SQL fails is logged to info
			// and skipped while the loop goes on.
			try {
				KingbaseTable kingbaseTable = new KingbaseTable(conn, schema,
						tabName);
				String sql = kingbaseTable.getCreateSql();
				
				sb.append(getObjCmt(tabName));//写该对象的注释头
				sb.append(sql+";");
				sb.append("\n/\n");//在每个对象结束后追加/
				
				FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
			} catch (Exception e) {
				e.printStackTrace();
				info.addErr(e);
			}
			// The count also rises for failed tables, so remaining reaches 0 once every table has
			// been tried.
			finishedTabNum++;
		}
		info.addInfo("完成导出表结构");
		jobStatus = JobStatus.DONE;
	}

	@Override
	public LogBean getInfo() {
		// 将信息格式化,存放到runTimeInfo变量里面
		if (jobStatus == JobStatus.DONE) {
			if (receStop) {
				curTableName = "(已手动结束导出......)";
			} else {
				curTableName = "(已完成导出......)";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append('\n');
		sb.append("总共要导出的表格数为：" + tabNames.size() + '\n');
		sb.append("还未导出的表格数为：" + (tabNames.size() - finishedTabNum) + '\n');
		sb.append("正在导出的表格：" + curTableName);
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	@Override
	public List<String> getTabNames(Connection conn) {
		try {

			// 查询模式的id
			String schemaId = KingbaseObjSqlUtil.getSchemaId(conn, schema);

			StringBuffer sb = new StringBuffer();
			// 查询所有的表
			sb.append("select c.relname as name ");
			sb.append("from sys_class c LEFT JOIN sys_description d  ON c.oid = d.objoid AND d.objsubid = 0 ");
			// The %s takes the schema id; only rows with relkind r or p are read.
			sb.append("where c.relnamespace = '%s' AND c.relkind IN ('r','p') ");
			// 查询某些表
			sb.append(this.getFilterIncludeOrExcludeSQLFragment("c.relname"));
			// Grouping by name leaves one row per table name even if the description join matches
			// more than once.
			sb.append("group by c.relname ");
			tabNames = SqlQueryUtil.selectOneColumn(conn,
					String.format(sb.toString(), schemaId));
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
