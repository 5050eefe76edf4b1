/*
 * Writes the CREATE TABLE statements of a DM schema into the inherited sqlFile, one table at a
 * time. expObj fills in the schema when it is blank, clears the old file and uses tabNames as
 * given, or queries getTabNames when the list is empty. For each table it appends the DmTable DDL
 * after an object comment, followed by a "/" line. getInfo reports progress from tabNames and
 * finishedTabNum, and receStop ends the loop early.
 */
package com.hh.frame.dbmg.exp.obj.dm;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpTab;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.dm.DmObjSqlUtil;
import com.hh.frame.dbobj2.dm.tab.DmTable;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class DmExpTabTool extends AbsExpTab{

	/**
	 * Incremented for failed tables too, so the remaining count reaches zero when the loop
	 * completes.
	 */
	private Integer finishedTabNum = 0;
	private String curTableName = "(正在初始化表信息......)";

	public DmExpTabTool(File dirFile,String schema, List<String> includeList,List<String> excludeList) throws Exception{
		super(dirFile, schema, includeList, excludeList);
	}

	
	@Override
	public void expObj(Connection conn) {
		if(StringUtils.isBlank(schema)) {
			try {
				schema = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(),DBTypeEnum.dm);
			} catch (SQLException e) {
				e.printStackTrace();
				info.addErr(e);
				return;
			}
		}
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出表结构");
		if(sqlFile.exists()){
			FileUtils.deleteQuietly(sqlFile);
		}
		// A list that is already filled is used as it is, so the database query and its
		// include/exclude filter are skipped.
		if(tabNames.size()==0){
			tabNames = this.getTabNames(conn);
		}
		DmTable dmTable;
		for(int i=0;i<tabNames.size();i++){
			String tabName = tabNames.get(i);
			curTableName = tabName;
			// Checked after curTableName is set, so getInfo shows the table at which the export
			// stopped.
			if(receStop){
				info.addInfo("手动结束"+tabName+"-表结构导出");
				break;
			}
			StringBuffer sb = new StringBuffer();
			try{
				// The comment is buffered before DmTable is built; if construction fails the
				// buffer is dropped and nothing is written for that table.
				sb.append(getObjCmt(tabName));
				dmTable = new DmTable(conn,schema,tabName);
				dmTable.setConstainStoreInfo(constainStoreInfo);
				sb.append(dmTable.getCreateSql()+ ";");
				sb.append("\n/\n");
				FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
			}catch(Exception e){
				e.printStackTrace();
				info.addErr(e);
			}
			finishedTabNum++;
		}
		info.addInfo("完成导出表结构");
		jobStatus = JobStatus.DONE;
	}
	
	
	@Override
	public LogBean getInfo() {
		if(jobStatus==JobStatus.DONE) {
			if(receStop){
				curTableName = "(已手动结束导出......)";
			}else {
				curTableName = "(已完成导出......)";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("总共要导出的表格数为："+tabNames.size()+"\n");
		sb.append("还未导出的表格数为："+(tabNames.size()-finishedTabNum)+"\n");
		sb.append("正在导出的表格："+this.curTableName);
		info.setRunTimeInfo(sb.toString());
		return info;
	}
	@Override
	public List<String> getTabNames(Connection conn){
		StringBuffer sb = new StringBuffer();
		// Wraps the table-name query from DmObjSqlUtil as a subquery so the filter fragment can
		// follow "where 1=1".
		sb.append("select table_name from(");
		sb.append(DmObjSqlUtil.getTableNameSql(schema));
		sb.append(") a where 1=1 ");
		sb.append(this.getFilterIncludeOrExcludeSQLFragment("a.table_name"));
		try {
			tabNames = SqlQueryUtil.selectOneColumn(conn,sb.toString());
		} catch (SQLException e) {
			// On failure the error is logged and the current tabNames is returned unchanged.
			info.addErr(e);
		}
		return tabNames;
	}
	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.UPPER;
	}
	
}
