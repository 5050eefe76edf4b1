/*
 * Exports the user-defined DB2 indexes of a schema as CREATE statements into a SQL file. expObj
 * lists index/table pairs from SYSCAT.INDEXES, builds each statement through Db2Index and appends
 * it with a "/" line. getInfo reports total, remaining and current index from the shared list,
 * counter and name, and receStop is checked before each index.
 */
package com.hh.frame.dbmg.exp.obj.db2;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpIndex;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.db2.tab.Db2Index;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 
 * @描述：索引创建管理SQL保存Db2
 */
public class Db2ExpIndexTool extends AbsExpIndex{
	
	/**
	 * Incremented after the try block, so failed indexes also count as finished, but the stopped
	 * index does not.
	 */
	private Integer finishedIndexNum = 0;//完成导出索引后个数
	/**
	 * Shown by getInfo until the first index is reached; after completion it is replaced by the
	 * final status text.
	 */
	private String curIndexName = "(正在初始化索引信息......)";
	
	private List<Map<String,String>> tabIndexNames = new ArrayList<Map<String,String>>();//索引名称
		
	public Db2ExpIndexTool(File dirFile, String schema) throws Exception {
		this(dirFile, schema,null,null);
	}
	
	public Db2ExpIndexTool(File dirFile, String schema,List<String> includeList, List<String> excludeList) throws Exception {
		super(dirFile, schema, includeList, excludeList);
	}
		
	@Override
	public void expObj(Connection conn){
		this.jobStatus = JobStatus.RUNNING;
		this.info.addInfo("开始导出表索引");
		
		// The file is only deleted here; the first append-mode write creates it again.
		if (this.sqlFile.exists()) {
			FileUtils.deleteQuietly(this.sqlFile);
		}
		
		try {
			this.tabIndexNames = getTabIndexNames(conn);
		} catch (SQLException e) {
			e.printStackTrace();
			this.info.addErr(e);
		}

		StringBuffer sb = new StringBuffer();
		for (Map<String, String> tabIndex : this.tabIndexNames) {
			this.curIndexName = tabIndex.get("INDNAME");
			String tabName = tabIndex.get("TABNAME");
			
			try {
				if(this.receStop){	
					info.addInfo("手动结束" + this.curIndexName + "-索引导出");	
					break;		
				}
				
				sb.append(getObjCmt(tabName));
				List<String> objNames = new ArrayList<String>();
				objNames.add(this.curIndexName);
				Db2Index index = new Db2Index(conn, schema, tabName, objNames);
				index.setConstainStoreInfo(this.constainStoreInfo);
				sb.append(index.getCreateSqls().get(0) + ";");
							
				sb.append("\n/\n");//追加/
				
				// The buffer always holds at least the ";" and "/" text at this point, so each
				// index is written as soon as it is built.
				if(sb.length() != 0){
					FileUtils.write(this.sqlFile, sb.toString(), "UTF-8",true);
					sb.setLength(0);
				}				
			} catch (Exception e) {
				e.printStackTrace();
				this.info.addErr(e);
				sb.setLength(0);
			}
			
			// Example: 5 indexes with 1 failure still end with 0 remaining, because the counter
			// advances either way.
			this.finishedIndexNum++;
		}
		
		this.info.addInfo("完成导出表索引");
		this.jobStatus = JobStatus.DONE;
	}
	
	@Override
	public LogBean getInfo() {
		// Overwrites curIndexName, so once done the name of the last index is no longer shown.
		if(this.jobStatus == JobStatus.DONE){//完成导出
			if(this.receStop){
				this.curIndexName = "(已手动结束导出......)";
			}else{
				this.curIndexName = "(已完成导出......)";
			}
	}
		
		StringBuffer sb = new StringBuffer();
		// 信息
		sb.append("\n");
		sb.append("总共要导出的索引个数为：" + this.tabIndexNames.size() + "\n");
		sb.append("还未导出索引个数为：" + (this.tabIndexNames.size()-this.finishedIndexNum) + "\n");
		sb.append("正在导出索引：" + this.curIndexName);
		
		this.info.setRunTimeInfo(sb.toString());
		return this.info;
	}
	
	//获取索引
	public List<Map<String,String>> getTabIndexNames(Connection conn) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT INDNAME,TABNAME FROM SYSCAT.INDEXES ");
		sql.append(" WHERE 1 = 1");
		// UNIQUERULE 'U' (unique) and 'D' (duplicates allowed) keep ordinary indexes and drop
		// primary-key indexes ('P').
		sql.append(" AND UNIQUERULE in('U','D') ");
		sql.append(" AND USER_DEFINED = 1");//非系统表主键等
		sql.append(String.format(" AND TABSCHEMA = '%s'", this.schema.replaceAll("'", "''")));
		sql.append(this.getFilterIncludeOrExcludeSQLFragment("TABNAME"));
		// Sorting by table then index name keeps each table's indexes together in the file.
		sql.append(" ORDER BY TABNAME,INDNAME");

		return SqlQueryUtil.selectStrMapList(true,conn,sql.toString());
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.UPPER;
	}
	
}
