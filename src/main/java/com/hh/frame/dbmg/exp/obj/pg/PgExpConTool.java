/*
 * Exports one kind of table constraint, chosen by consType among primary, foreign, check and
 * unique keys, for a schema as ALTER statements in sqlFile. getTabConNamesConsType builds a
 * catalog query over the prefix's _constraint, _class and _namespace tables, filtered by the
 * constraint type code and the include/exclude lists. expObj turns each returned row into the
 * matching HHdbPk, HHdbFk, HHdbCk or HHdbUk and appends its first alter statement to the file.
 * getInfo reports progress from the fields expObj updates.
 */
package com.hh.frame.dbmg.exp.obj.pg;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCon;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.hhdb.tab.HHdbCk;
import com.hh.frame.dbobj2.hhdb.tab.HHdbFk;
import com.hh.frame.dbobj2.hhdb.tab.HHdbPk;
import com.hh.frame.dbobj2.hhdb.tab.HHdbUk;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class PgExpConTool extends AbsExpCon{

	private Integer finishedConNum = 0;
	/**
	 * Description of consType used in every progress message; stays empty when consType is null.
	 */
	private String consTypeStr="";
	/**
	 * Rows from getTabConNamesConsType, each with table_name and conname keys matching the query's
	 * column aliases.
	 */
	private List<Map<String,String>> tabConNames = new ArrayList<>();
	private Map<String,String> current ;

	/**
	 * Concatenated into catalog names, e.g. pg gives pg_constraint, pg_class and pg_namespace.
	 */
	public HHdbPgsqlPrefixEnum prefix =HHdbPgsqlPrefixEnum.pg ;

	public PgExpConTool(File dirFile, String schema, TabObjEnum consType) throws Exception {
		// Null include and exclude lists mean no table filter in the catalog query.
		this(dirFile, schema, consType, null, null);
	}

	public PgExpConTool(File dirFile, String schema, TabObjEnum consType,List<String> includeList, List<String> excludeList) throws Exception {
		super(dirFile, schema, consType, includeList, excludeList);
		if(consType != null) {
			consTypeStr =consType.getDesc() ;
		}
	}

	@Override
	public void expObj(Connection conn) {

		try {
			jobStatus = JobStatus.RUNNING;
			info.addInfo("\u5f00\u59cb\u5bfc\u51fa\u8868-"+consTypeStr);

			// Recreated empty because each constraint is appended; otherwise a rerun would extend
			// the old script.
			if(sqlFile.exists()) {
				FileUtils.deleteQuietly(sqlFile);
				sqlFile.createNewFile() ;
			}

			// Any exception from the query or a key build aborts the rest of the export and is
			// logged in the catch below.
			tabConNames = getTabConNamesConsType(conn,consType);
			StringBuffer sb = new StringBuffer();
			for(Map<String,String> tabConsName:tabConNames) {
				current = tabConsName;
				String consName =tabConsName.get("conname") ;
				String tableName = tabConsName.get("table_name") ;
				if(receStop) {
					info.addInfo("\u624b\u52a8\u7ed3\u675f"+consTypeStr+"["+consName+"]\u5bfc\u51fa");
					break;
				}
				AbsKey key = null ;
				// The tool's schema is passed because the query only returns constraints on
				// relations in that schema.
				if(consType == TabObjEnum.PK) {
					key = new HHdbPk(conn, schema, tableName, Arrays.asList(consName), prefix);
				}else if(consType == TabObjEnum.FK) {
					key = new HHdbFk(conn, schema, tableName, Arrays.asList(consName), prefix);
				}else if(consType == TabObjEnum.CK) {
					key = new HHdbCk(conn, schema, tableName, Arrays.asList(consName), prefix);
				}else if(consType == TabObjEnum.UK) {
					key = new HHdbUk(conn, schema, tableName, Arrays.asList(consName), prefix);
				}
				sb.append(getObjCmt(consName));
				// Only the first alter statement returned for the key is written.
				sb.append(key.getAlterSqls().get(0) + ";") ;
				sb.append("\n/\n");
				// Written per constraint and sb cleared, so memory stays at one statement and
				// finished ones survive a later failure.
				FileUtils.write(sqlFile, sb.toString(), "UTF-8",true);
				sb.setLength(0);
				finishedConNum++;
			}
			info.addInfo("\u5b8c\u6210\u5bfc\u51fa\u8868-"+consTypeStr);
			jobStatus = JobStatus.DONE;
		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e);
			jobStatus = JobStatus.DONE;
		}
	}

	@Override
	public LogBean getInfo() {

		String curConInfo ="";
		// Status text: when DONE, a stopped or finished message; while running, the current
		// conname; before the first row, an initializing message with the constraint type.
		if(jobStatus==JobStatus.DONE) {
			if(receStop) {
				curConInfo ="(\u5df2\u624b\u52a8\u7ed3\u675f\u5bfc\u51fa......)";
			}else {
				curConInfo ="(\u5df2\u5b8c\u6210\u5bfc\u51fa......)" ;
			}
		}else if(current!=null) {
			curConInfo =current.get("conname") ;
		}else {
			curConInfo ="(\u6b63\u5728\u521d\u59cb\u5316"+consTypeStr+"\u5bfc\u51fa......)";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("\u603b\u5171\u8981\u5bfc\u51fa" +consTypeStr+"\u7684\u4e2a\u6570\u4e3a\uff1a" + tabConNames.size() +"\n");
		sb.append("\u8fd8\u672a\u5bfc\u51fa"+consTypeStr+"\u7684\u4e2a\u6570\u4e3a\uff1a"+ (tabConNames.size() - finishedConNum) + "\n");
		sb.append("\u6b63\u5728\u5bfc\u51fa"+consTypeStr+"\uff1a"+ curConInfo +"\n");
		sb.append('\n');
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	/**
	 * 获取当前模式下指定类型的约束信息
	 */
	private List<Map<String, String>> getTabConNamesConsType(Connection conn,TabObjEnum consType) throws SQLException{
		// Selects the table name and constraint name of every constraint on a relation in the
		// schema whose contype matches consType.
		StringBuffer sql = new StringBuffer();
		sql.append("select cl.relname as table_name,ct.conname ");
		sql.append(
				"from "+prefix+"_constraint ct INNER JOIN "+prefix+"_class cl ON ct.conrelid = cl.oid ");
		// The subquery yields the schema's namespace oid; the schema name is escaped before being
		// put in quotes.
		sql.append("where cl.relnamespace = (SELECT oid FROM "+prefix+"_namespace WHERE nspname = '"+ escapeSqlLiteral(schema) +"') ");
		// The one-letter contype code comes from TabObjEnum's pgsql mapping for consType.
		sql.append("and ct.contype = '"+TabObjEnum.getDBTypeName(consType, DBTypeEnum.pgsql)+"' ");
		//加入include和exclude限制
		if(includeList != null && includeList.size() !=0) {
			String delimiter = "" ;
			sql.append(" and cl.relname in(");
			for(String tab : includeList) {
				sql.append(delimiter+"'" + escapeSqlLiteral(tab) +"'");
				delimiter = "," ;
			};
			sql.append(" )");
		}
		// Combined with AND, so a table named in both lists is excluded.
		if(excludeList != null && excludeList.size() !=0) {
			String delimiter = "" ;
			sql.append(" and cl.relname not in(");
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
		// Doubles each single quote, e.g. a'b becomes a''b, so the value stays one SQL string
		// literal; null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.UPPER;
	}

}
