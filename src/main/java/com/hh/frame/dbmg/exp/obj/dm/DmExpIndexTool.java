/*
 * Writes the CREATE statements for the indexes of one DM schema into the inherited sqlFile, one
 * statement per index. expObj fills in the schema from the connection user when it is blank,
 * deletes the old file and gets index/table name pairs from getTabIndexNames. For each pair it
 * builds a DmIndex and appends that statement, followed by a "/" line. While it runs, getInfo
 * reads tabIndexNames, finishedIndexNum and curIndexName to report progress, and the receStop flag
 * ends the loop early.
 */
package com.hh.frame.dbmg.exp.obj.dm;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpIndex;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.dm.tab.DmIndex;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class DmExpIndexTool extends AbsExpIndex{

	/**
	 * Counts every index entry handled, including failed ones, so the remaining count in getInfo
	 * reaches zero when the loop completes.
	 */
	private Integer finishedIndexNum = 0;
	/**
	 * Placeholder text reported until the first index is reached; it then holds the index being
	 * exported, and after DONE a stopped or finished message.
	 */
	private String curIndexName = "(正在初始化索引信息......)";
	/**
	 * Starts empty so getInfo reports zero totals before the query runs; each map carries the keys
	 * "table_name" and "index_name".
	 */
	private List<Map<String, String>> tabIndexNames = new ArrayList<Map<String, String>>();

	public DmExpIndexTool(File dirFile,String schema) throws Exception{
		this(dirFile,schema,null,null);
	}
	public DmExpIndexTool(File dirFile,String schema,List<String> includeList,List<String> excludeList) throws Exception{
		super(dirFile, schema,includeList,excludeList);
	}
	@Override
	public void expObj(Connection conn) {
		if(StringUtils.isBlank(schema)) {
			try {
				// On a metadata failure the method returns before jobStatus becomes RUNNING.
				schema = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(),DBTypeEnum.dm);
			} catch (SQLException e) {
				e.printStackTrace();
				info.addErr(e);
				return;
			}
		}
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出表索引");
		
		// Each index is appended to the file, so output from an earlier run has to be removed
		// first.
		if(sqlFile.exists()){
			FileUtils.deleteQuietly(sqlFile);
		}
		try {
			// If the query fails, the error is logged and the loop runs over the previous list,
			// which is initially empty.
			tabIndexNames = getTabIndexNames(conn);
		} catch (SQLException e) {
			e.printStackTrace();
			info.addErr(e);
		}
		DmIndex index;
		StringBuffer sb = new StringBuffer();
		for(Map<String, String> tabIndex : tabIndexNames){
			curIndexName = tabIndex.get("index_name");
			String tabName = tabIndex.get("table_name");
			try{
				// Checked before each index; the index current at that moment is not counted as
				// finished.
				if(receStop){
					info.addInfo("手动结束"+curIndexName+"-索引导出");
					break;
				}
				List<String> objNames = new ArrayList<String>();
				objNames.add(curIndexName);
				// The DmIndex is built for this single name, so the first create statement is the
				// one for this index.
				index = new DmIndex(conn,schema,tabName,objNames);
				index.setConstainStoreInfo(constainStoreInfo);

				String indexSql = index.getCreateSqls().get(0);
				
				if(StringUtils.isNotBlank(indexSql)){
					sb.append(getObjCmt(curIndexName));
					sb.append(indexSql+ ";");
					sb.append("\n/\n");
					
					if(sb.length() != 0){
						// Appends in UTF-8 right after each index and clears the buffer, so a
						// later failure does not lose earlier output.
						FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
						sb.setLength(0);
					}
				}
			}catch(Exception e){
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
		if(jobStatus==JobStatus.DONE) {
			if(receStop){
				curIndexName = "(已手动结束导出......)";
			}else {
				curIndexName = "(已完成导出......)";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("总共要导出的索引个数为："+tabIndexNames.size()+"\n");
		// Remaining is total minus processed, for example 10 indexes with 4 processed shows 6.
		sb.append("还未导出索引个数为："+(tabIndexNames.size()-finishedIndexNum)+"\n");
		sb.append("正在导出索引："+this.curIndexName);
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	
	
	public List<Map<String, String>> getTabIndexNames(Connection conn) throws SQLException {
		// schema is embedded in string literals, so quotes are doubled
		String ownerName = StringUtils.replace(schema, "'", "''");
		StringBuffer sql = new StringBuffer();
		sql.append(" select table_name,index_name from ");
		sql.append(" all_indexes i ");
		sql.append(" where i.owner='").append(ownerName).append("' ");
		// The include/exclude filter is applied to the table name, not to the index name.
		sql.append(this.getFilterIncludeOrExcludeSQLFragment("i.table_name"));
		// Drops indexes that a constraint of the same owner uses, indexes registered as CONTEXT
		// INDEX objects, and indexes on tables matching the listed name patterns. Only indexes
		// with at least one row in all_ind_columns are kept.
		sql.append(" and not exists ( select 1 from  ");
		sql.append(" all_constraints t  where t.owner='").append(ownerName).append("' ");
		sql.append(" and t.index_name = i.index_name ) ");
		sql.append(" and not exists ( select 1 from  ");
		sql.append(" all_objects t  where t.owner='").append(ownerName).append("' ");
		sql.append(" and t.object_name = i.index_name and t.object_type='CONTEXT INDEX') ");
		sql.append(" and i.table_name not like 'CTI$%$D' ");
		sql.append(" and i.table_name not like 'CTI$%$I' ");
		sql.append(" and i.table_name not like 'CTI$%$N' ");
		sql.append(" and i.table_name not like 'CTI$%$P' ");
		sql.append(" and i.table_name not like 'MTAB$\\_%' escape '\\' ");
		sql.append(" and exists (select 1 from ");
		sql.append(" all_ind_columns b where b.index_owner='").append(ownerName).append("' ");
		sql.append(" and b.index_name = i.index_name) "); 
		sql.append(" and i.table_name not like 'BM$\\_%' escape '\\' ");
		sql.append(" and i.table_name not like 'MLOG$\\_%' escape '\\' ");
		return SqlQueryUtil.selectStrMapList(conn,sql.toString());
	}
	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.UPPER;
	}

}
