/*
 * Exports the plain indexes, neither primary nor unique, of a schema's tables as CREATE statements
 * in sqlFile. getTabIndexNames queries the prefix's _class and _index catalogs for index and table
 * names, applying include/exclude to the owning table. expObj builds an HHdbIndex for each row and
 * appends its first create statement. getInfo reports progress from curIndexName, finishedIndexNum
 * and tabIndexNames.
 */
package com.hh.frame.dbmg.exp.obj.pg;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpIndex;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.hhdb.tab.HHdbIndex;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 索引导出
 */
public class PgExpIndexTool extends AbsExpIndex{

	private Integer finishedIndexNum = 0;
	/**
	 * Holds the index being exported; getInfo replaces it with a status message once DONE.
	 */
	private String curIndexName="(正在初始化索引信息......)";
	private List<Map<String,String>> tabIndexNames = new ArrayList<>();

	public HHdbPgsqlPrefixEnum prefix =HHdbPgsqlPrefixEnum.pg ;

	public PgExpIndexTool(File dirFile, String schema) throws Exception {
		// Null include and exclude lists mean every plain index in the schema is exported.
		this(dirFile, schema, null, null);
	}

	public PgExpIndexTool(File dirFile, String schema,
			List<String> includeList, List<String> excludeList) throws Exception {
		super(dirFile, schema, includeList, excludeList);
	}

	@Override
	public void expObj(Connection conn) {
		try {
			jobStatus = JobStatus.RUNNING;
			info.addInfo("\u5f00\u59cb\u5bfc\u51fa\u8868\u7d22\u5f15");
			// Only deleted, not recreated: FileUtils.write with append true creates it on the
			// first index.
			if(sqlFile.exists()) {
				FileUtils.deleteQuietly(sqlFile);
			}

			// Any exception aborts the remaining indexes; jobStatus is still set to DONE in the
			// catch.
			tabIndexNames =getTabIndexNames(conn);
			StringBuffer sb = new StringBuffer();

			for(Map<String,String> tabIndex:tabIndexNames){
				// relname is the index name and tablename its owning table, matching the aliases
				// in getTabIndexNames.
				curIndexName = tabIndex.get("relname");
				String tabName = tabIndex.get("tablename");
				if(receStop){
					info.addInfo("\u624b\u52a8\u7ed3\u675f"+curIndexName+"-\u7d22\u5f15\u5bfc\u51fa");
					break;
				}
				HHdbIndex index =  new HHdbIndex(conn, schema, tabName, Arrays.asList(curIndexName), prefix) ;
				// The object comment is labelled with the table name, not the index name.
				sb.append(getObjCmt(tabName));
				// Only the first create statement returned for the index is written.
				sb.append(index.getCreateSqls().get(0) + ";");
				sb.append("\n/\n");
				if(sb.length()!=0){
					FileUtils.write(sqlFile, sb.toString(), "UTF-8",true);
					sb.setLength(0);
				}
				finishedIndexNum++;
			}
			info.addInfo("\u5b8c\u6210\u5bfc\u51fa\u8868\u7d22\u5f15");
			jobStatus = JobStatus.DONE;
		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e);
			jobStatus = JobStatus.DONE;
		}
	}

	@Override
	public LogBean getInfo() {
		if(jobStatus==JobStatus.DONE){
			if(receStop){
				curIndexName ="(\u5df2\u624b\u52a8\u7ed3\u675f\u5bfc\u51fa......)";
			}else{
				curIndexName ="(\u5df2\u5b8c\u6210\u5bfc\u51fa......)" ;
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("\u603b\u5171\u8981\u5bfc\u51fa\u7684\u7d22\u5f15\u4e2a\u6570\u4e3a\uff1a" + tabIndexNames.size() +"\n");
		// Remaining count is the row total minus finishedIndexNum, e.g. 12 indexes with 4 written
		// shows 8.
		sb.append("\u8fd8\u672a\u5bfc\u51fa\u7d22\u5f15\u4e2a\u6570\u4e3a\uff1a" + (tabIndexNames.size() - finishedIndexNum) +"\n");
		sb.append("\u6b63\u5728\u5bfc\u51fa\u7d22\u5f15\uff1a" + curIndexName+"\n");
		sb.append('\n');
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	/**
	 * 获取普通索引
	 */
	public List<Map<String, String>> getTabIndexNames(Connection conn) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select ci.relname,c.relname as tablename ");
		// The WHERE tests on i columns drop rows where the left join found no _index entry, since
		// a null compared with FALSE is not true, so only relations that are indexes remain.
		sql.append(" from "+prefix+"_class ci left join "+prefix+"_index i on ci.oid = i.indexrelid left join "+prefix+"_class c on  c.oid = i.indrelid ");
		sql.append(" WHERE ci.relnamespace in (select oid from "+prefix+"_namespace where nspname = '"+ escapeSqlLiteral(schema) +"') "
            	+ "AND i.indisprimary = FALSE AND i.indisunique = FALSE  ");
		//加入include和exclude限制
		if(includeList != null && includeList.size() !=0) {
			String delimiter = "" ;
			sql.append(" and c.relname in(");
			for(String tab : includeList) {
				sql.append(delimiter+"'" + escapeSqlLiteral(tab) +"'");
				delimiter = "," ;
			};
			sql.append(" )");
		}
		if(excludeList != null && excludeList.size() !=0) {
			String delimiter = "" ;
			sql.append(" and c.relname not in(");
			for(String tab : excludeList) {
				sql.append(delimiter+"'" + escapeSqlLiteral(tab) +"'");
				delimiter = "," ;
			};
			sql.append(" )");
		}
		return SqlQueryUtil.selectStrMapList(conn,sql.toString());
	}

	// 单引号转义，防止拼接到SQL字符串常量中时被截断
	private static String escapeSqlLiteral(String value) {
		// Doubles each single quote, e.g. a'b becomes a''b, so the value cannot end the
		// surrounding literal early.
		return value == null ? null : value.replace("'", "''");
	}


	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.NONE;
	}

}
