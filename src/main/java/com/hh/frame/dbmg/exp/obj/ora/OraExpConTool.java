/*
 * Exports one kind of Oracle table constraint (check, unique, foreign or primary key) for a schema
 * as SQL text appended to sqlFile. expObj resets the file and resolves a blank schema to the
 * connection's user name. It then queries the data dictionary for table and constraint name pairs,
 * loads each constraint through the matching key class and appends its first ALTER statement. The
 * pair list, the current pair, the finished count and jobStatus are shared with getInfo, which can
 * report progress while expObj runs. The receStop flag is checked before each constraint.
 */
package com.hh.frame.dbmg.exp.obj.ora;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCon;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.ora.tab.OraCK;
import com.hh.frame.dbobj2.ora.tab.OraFK;
import com.hh.frame.dbobj2.ora.tab.OraPk;
import com.hh.frame.dbobj2.ora.tab.OraUK;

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
 * 类描述： oracle约束导出实现类
 * 
 */
public class OraExpConTool extends AbsExpCon{
	/**
	 * Counted only after a constraint's SQL has been written, so failed constraints still show as
	 * remaining in getInfo.
	 */
	private Integer finishedConNum = 0;//已完成导出的约束个数
	private String consTypeStr = ""; //约束类型
	/**
	 * Empty until expObj replaces it with the query result, so getInfo reports a total of zero
	 * before the query runs; entries are read with the keys table_name and constraint_name.
	 */
	private List<Map<String, String>> tabConNames = new ArrayList<Map<String, String>>();//待导出约束的贮存容器,每个map是表和约束名称
	/**
	 * Stays null until the first loop iteration, and getInfo uses that null to report that
	 * initialisation is still under way.
	 */
	private Map<String, String> current; //当前导出约束信息
	public OraExpConTool(File dirFile, String schema, TabObjEnum consType) throws Exception {
		this(dirFile,schema,consType,null,null);
	}
	
	public OraExpConTool(File dirFile, String schema, TabObjEnum consType,List<String> includeList,List<String> excludeList) throws Exception {
		super(dirFile,schema,consType,includeList,excludeList);
		// With a null consType the label stays empty, so log and progress messages carry no type
		// name.
		if(consType != null){
			consTypeStr = consType.getDesc();
		}
	}
	
	@Override
	public void expObj(Connection conn) {
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出表-" + consTypeStr);
		// The old file is replaced by an empty one so that the appends below start from nothing;
		// if recreation fails, the error is logged and the export carries on.
		if(sqlFile.exists()){
			FileUtils.deleteQuietly(sqlFile);
			try {
				sqlFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				info.addErr(e);
			}
		}
		
		try {
			// A blank schema falls back to the login user name, which Oracle uses as the default
			// owner.
			if(StringUtils.isBlank(schema)){//未给定schema
				schema = conn.getMetaData().getUserName();
			}
			// Unique keys use their own query joining the column views; other types filter
			// all_constraints by the type code.
			if(consType == TabObjEnum.UK){
				tabConNames = getTabUKNames(conn);//获取所有表对应约束名称
			}else{
				tabConNames = getTabConNamesConsType(conn,consType);//获取所有表对应约束名称
			}
		} catch (SQLException e) {
			e.printStackTrace();
			info.addErr(e);
		}
		
		StringBuffer sb = new StringBuffer();
		
		for(Map<String, String> tabConsName : tabConNames){
			current = tabConsName;
			String consName = tabConsName.get("constraint_name");
			String tableName = tabConsName.get("table_name");
			// The header comment goes into the same buffer as the statement, so both are written
			// together or discarded together.
			sb.append(getObjCmt(consName));
			
			try {
				// The stop flag is read once per constraint, so a stop takes effect between
				// constraints and skips all remaining ones.
				if(receStop){
					info.addInfo("手动结束" + consTypeStr + "[" +consName +"]导出");
					break;
				}else{
					List<String> objNames = new ArrayList<String>();
					objNames.add(consName);
					AbsKey key = null;
					// Each loader is given a single constraint name, so it loads only that
					// constraint of tableName.
					if(consType == TabObjEnum.CK){
						key = new OraCK(conn, schema,tableName,objNames);//加载约束来获取创建sql
					}else if(consType == TabObjEnum.UK){
						key = new OraUK(conn, schema,tableName,objNames);//加载约束来获取创建sql
					}else if(consType == TabObjEnum.FK){
						key = new OraFK(conn, schema,tableName,objNames);//加载约束来获取创建sql
					}else if(consType == TabObjEnum.PK){
						key = new OraPk(conn, schema,tableName,objNames);//加载约束来获取创建sql
					}
					key.setConstainStoreInfo(constainStoreInfo);
					// Only the first ALTER statement is used, matching the single name passed in;
					// it is terminated with ";" and then a line holding only "/".
					sb.append(key.getAlterSqls().get(0)+";");
					sb.append("\n/\n");
					
					// Each constraint is appended in UTF-8 as soon as it is built, so constraints
					// already written survive a later failure.
					FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
					sb.setLength(0);
					
					finishedConNum++;
				}
			} catch (Exception e) {
				// Clearing the buffer keeps a failed constraint's header from being prefixed to
				// the next one.
				sb.setLength(0);
				e.printStackTrace();
				info.addErr(e);
			}
		}
		info.addInfo("完成导出表-" + consTypeStr);
		// DONE is set even after errors or a stop; getInfo uses it together with receStop to
		// choose the final status text.
		jobStatus = JobStatus.DONE;
	}

	@Override
	public LogBean getInfo() {
		String curConInfo = "";
		if(jobStatus == JobStatus.DONE){
			if(receStop){
				curConInfo = "(已手动结束导出......)";
			}else{
				curConInfo = "(已完成导出......)";
			}
		}else if(current != null){
			curConInfo = current.get("constraint_name");
		}else{//刚开始，还未初始化任务
			curConInfo =  "(正在初始化" + consTypeStr + "导出......)";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("总共要导出" + consTypeStr + "的个数为：" + tabConNames.size() + "\n");
		sb.append("还未导出" + consTypeStr + "的个数为：" + (tabConNames.size() - finishedConNum) + "\n");
		sb.append("正在导出" + consTypeStr + "：" + curConInfo);
		info.setRunTimeInfo(sb.toString());
		return info;
	}
	
	/**
	 * Single quotes in the schema are doubled so it can be inlined as a SQL literal. The left join
	 * on all_nested_tables, together with "nt.TABLE_NAME is null", keeps only tables that are not
	 * nested tables. Materialized view containers (except PREBUILT ones), mview log tables and
	 * RUPD$_ tables of primary-key logs are excluded. The base class's include/exclude fragment
	 * filters on the table name.
	 */
	private List<Map<String, String>> getTabConNamesConsType(Connection conn,TabObjEnum consType) throws SQLException {
		String schema = StringUtils.replace(this.schema, "'", "''");//转义单引号
		StringBuffer sql = new StringBuffer();
		sql.append("select distinct o.object_name as table_name,t.constraint_name from "); 
		sql.append("all_objects o left join all_nested_tables nt on o.OBJECT_NAME = nt.TABLE_NAME ");
		sql.append(" and  o.owner='" + schema +"' ");
		sql.append(" and  nt.owner='" + schema +"' ");
		sql.append(", all_constraints t ");
		sql.append(" where nt.TABLE_NAME is null and o.object_type='TABLE'");
		sql.append(String.format(" and t.owner='%s'", schema));
		sql.append(String.format(" and t.table_name not in (select mview_name from all_mviews where all_mviews.owner='%s' and all_mviews.build_mode != 'PREBUILT') ",schema));
		sql.append(String.format(" and t.table_name not in (select log_table from all_mview_logs where all_mview_logs.log_owner='%s') ",schema));
		sql.append(String.format(" and t.table_name not in (select 'RUPD$_'||master from all_mview_logs where all_mview_logs.log_owner='%s' and primary_key='YES') ",schema));
		sql.append(this.getFilterIncludeOrExcludeSQLFragment("t.table_name"));
		sql.append(" and t.table_name=o.object_name ");
		//各种约束
		if(consType != null){
			// The enum value is mapped to Oracle's CONSTRAINT_TYPE code; with a null type, rows of
			// every type are returned.
			sql.append(String.format(" and t.CONSTRAINT_TYPE='%s'",TabObjEnum.getDBTypeName(consType,DBTypeEnum.oracle)));
		}
		return SqlQueryUtil.selectStrMapList(conn, sql.toString());
	}
	
	/**
	 * 获取所有的表UK的表名和约束名
	 */
	private List<Map<String, String>>  getTabUKNames(Connection conn) throws SQLException {
		// Same table and mview exclusions as the general query; distinct collapses the rows
		// produced per constraint column into one row per constraint.
		String schema = StringUtils.replace(this.schema, "'", "''");//转义单引号
		StringBuffer sql = new StringBuffer();
		sql.append("select distinct o.object_name as table_name,a.constraint_name from "); 
		sql.append("all_objects o left join all_nested_tables nt on o.OBJECT_NAME = nt.TABLE_NAME ");
		sql.append(",all_constraints a ");
		sql.append(",all_cons_columns b ");
		sql.append(",all_tab_columns  c ");
		sql.append(" where nt.TABLE_NAME is null and o.object_type='TABLE'");
		sql.append(" and  o.owner='" + schema +"' ");
		sql.append(String.format(" and b.owner='%s'", schema));
		sql.append(String.format(" and a.owner='%s'", schema));
		sql.append(String.format(" and c.owner='%s'", schema));
		sql.append(String.format(" and a.table_name not in (select mview_name from all_mviews where all_mviews.owner='%s' and all_mviews.build_mode != 'PREBUILT') ",schema));
		sql.append(String.format(" and a.table_name not in (select log_table from all_mview_logs where all_mview_logs.log_owner='%s') ",schema));
		sql.append(String.format(" and a.table_name not in (select 'RUPD$_'||master from all_mview_logs where all_mview_logs.log_owner='%s' and primary_key='YES') ",schema));
		sql.append(this.getFilterIncludeOrExcludeSQLFragment("a.table_name"));
		sql.append(" and a.constraint_name = b.constraint_name and b.column_name = c.COLUMN_NAME and b.table_name = c.TABLE_NAME ");
		// The unique type code 'U' is fixed here, and each constraint column must also match a
		// column of the same table in all_tab_columns.
		sql.append(" and a.constraint_type = 'U' and b.table_name=o.object_name");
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
