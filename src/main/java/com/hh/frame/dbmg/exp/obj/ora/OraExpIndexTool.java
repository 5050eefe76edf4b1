/*
 * Exports a schema's Oracle indexes that do not share a name with a constraint as CREATE
 * statements appended to sqlFile. expObj deletes the old file, resolves a blank schema to the
 * connection's user name, and lists table and index pairs ordered by table and then index. It then
 * loads each index through OraIndex and appends its first CREATE statement followed by a "/" line.
 * getInfo reads the shared list, the processed count and the current index name to report
 * progress, and the receStop flag is checked before each index.
 */
package com.hh.frame.dbmg.exp.obj.ora;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpIndex;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.ora.tab.OraIndex;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 类描述： oracle表索引导出实现类
 * 
 */
public class OraExpIndexTool extends AbsExpIndex{
	/**
	 * Incremented after every attempted index, whether or not it succeeded.
	 */
	private Integer finishedIndexNum = 0;//已完成导出的索引个数
	/**
	 * Shows this placeholder until the loop sets a real name; getInfo overwrites it with final
	 * text once the job is DONE.
	 */
	private String curIndexName = "(正在初始化索引信息......)";//正在导出的索引名称
	private List<Map<String, String>> tabIndexNames = new ArrayList<Map<String, String>>();//待导出索引的贮存容器,每个map是表和索引名称
	
	public OraExpIndexTool(File dirFile, String schema) throws Exception {
		this(dirFile,schema,null,null);
	}

	public OraExpIndexTool(File dirFile, String schema,List<String> includeList,List<String> excludeList) throws Exception {
		super(dirFile,schema,includeList,excludeList);
	}
	
	@Override
	public void expObj(Connection conn) {
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出表索引");
		// The file is only deleted, not recreated; FileUtils.write in append mode creates it on
		// the first write, so a run with no indexes leaves no file.
		if(sqlFile.exists()){
			FileUtils.deleteQuietly(sqlFile);
		}
				
		try {
			if(StringUtils.isBlank(schema)){//未给定schema
				schema = conn.getMetaData().getUserName();
			}
			tabIndexNames = getTabIndexNames(conn);//获取所有表对应索引名称
		} catch (SQLException e) {
			e.printStackTrace();
			info.addErr(e);
		}
		
		StringBuffer sb = new StringBuffer();
		for(Map<String, String> tabIndex : tabIndexNames){
			curIndexName = tabIndex.get("index_name");
			String tabName = tabIndex.get("table_name");
			
			try {
				// The stop flag is read before each index, so a stop takes effect between indexes
				// and skips the rest.
				if(receStop){
					info.addInfo("手动结束" + curIndexName + "-索引导出");
					break;
				}else{
					sb.append(getObjCmt(curIndexName));
					
					List<String> objNames = new ArrayList<String>();
					objNames.add(curIndexName);
					OraIndex index = new OraIndex(conn, schema,tabName,objNames);//加载索引来获取创建sql
					index.setConstainStoreInfo(constainStoreInfo);
					// Only the first CREATE statement is used, matching the single index name
					// given to OraIndex.
					sb.append(index.getCreateSqls().get(0)+";");
					sb.append("\n/\n");
					
					if(sb.length() != 0){
						FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
						sb.setLength(0);
					}
				}
			} catch (Exception e) {
				// Clearing the buffer keeps a failed index's header from being written with the
				// next index.
				sb.setLength(0);
				e.printStackTrace();
				info.addErr(e);
			}
			finishedIndexNum++;
		}
		info.addInfo("完成导出表索引");
		jobStatus = JobStatus.DONE;
	}

	@Override
	public LogBean getInfo() {
		// Once DONE, the current name is replaced for good by the stopped or finished text.
		if(jobStatus == JobStatus.DONE){
			if(receStop){
				curIndexName = "(已手动结束导出......)";
			}else{
				curIndexName = "(已完成导出......)";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("总共要导出的索引个数为：" + tabIndexNames.size() + "\n");
		// Remaining is the total minus attempted indexes; e.g. 20 listed with 5 attempted gives
		// 15.
		sb.append("还未导出索引个数为：" + (tabIndexNames.size() - finishedIndexNum) + "\n");
		sb.append("正在导出索引：" + curIndexName);
		info.setRunTimeInfo(sb.toString());
		return info;
	}
	
	/**
	 * LOB indexes, mview containers (except PREBUILT), mview log tables and RUPD$_ tables are
	 * excluded. Indexes named like a constraint on the same table are left out, as are indexes on
	 * nested tables. Single quotes in the schema are doubled so it can be inlined as a literal.
	 */
	private List<Map<String, String>> getTabIndexNames(Connection conn) throws SQLException {
		String schema = StringUtils.replace(this.schema, "'", "''");//转义单引号
		StringBuffer sql = new StringBuffer();
		sql.append("select table_name,index_name from "); 
		sql.append("all_indexes i");
		sql.append(" where i.index_type <> 'LOB' ");
		sql.append(String.format(" and i.owner='%s'", schema));
		sql.append(String.format(" and i.table_name not in (select mview_name from all_mviews where all_mviews.owner='%s' and all_mviews.build_mode != 'PREBUILT') ",schema));
		sql.append(String.format(" and i.table_name not in (select log_table from all_mview_logs where all_mview_logs.log_owner='%s') ",schema));
		sql.append(String.format(" and i.table_name not in (select 'RUPD$_'||master from all_mview_logs where all_mview_logs.log_owner='%s' and primary_key='YES') ",schema));
		sql.append(this.getFilterIncludeOrExcludeSQLFragment("i.table_name"));
		//排除各种约束索引
		sql.append(" and not exists ( select 1 from  ");
		sql.append(" all_constraints t  where t.owner='" + schema +"'");
		sql.append(String.format(" and t.CONSTRAINT_NAME = i.index_name and i.table_name=t.table_name "));
		sql.append(" ) ");
		//排除嵌套表的索引
		sql.append(" and not exists ( select 1 from  ");
		sql.append(" all_nested_tables t  where t.owner='" + schema +"'");
		sql.append(String.format(" and t.table_name = i.table_name "));
		sql.append(" ) ");
		sql.append(" order by table_name,index_name ");
		return SqlQueryUtil.selectStrMapList(conn, sql.toString());
	}

	/**
	 * 默认oracle大写
	 */
	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.UPPER;
	}
	
}
