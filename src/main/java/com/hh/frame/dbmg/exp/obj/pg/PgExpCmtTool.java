/*
 * Writes COMMENT ON statements for the table and column comments of the selected tables into
 * sqlFile. expObj takes the names from tabNames, or from PgExpTabTool when that list is empty, and
 * deletes any old output. For each table it reads the table comment through HHdbTable and the
 * column comments through HHdbColumn, quotes names and comment literals with SqlStrUtil, and
 * appends one block per table. Progress is shared with getInfo through curTableName,
 * finishedTabNum and jobStatus.
 */
package com.hh.frame.dbmg.exp.obj.pg;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCmt;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.hhdb.tab.HHdbColumn;
import com.hh.frame.dbobj2.hhdb.tab.HHdbTable;

import java.io.File;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 表注释导出
 */
public class PgExpCmtTool extends AbsExpCmt{

	private Integer finishedTabNum =0;
	/**
	 * Shown by getInfo until the first table starts; getInfo overwrites it with a status message
	 * once DONE.
	 */
	private String curTableName="(正在初始化表信息......)";

	public HHdbPgsqlPrefixEnum prefix =HHdbPgsqlPrefixEnum.pg ;

	public PgExpCmtTool(File dirFile, String schema) throws Exception {
		super(dirFile, schema);
	}

	public PgExpCmtTool(File dirFile, String schema,List<String> includeList, List<String> excludeList) throws Exception {
		super(dirFile, schema, includeList, excludeList);
	}

	@Override
	public void expObj(Connection conn) {
		try {
			jobStatus = JobStatus.RUNNING;
			info.addInfo("\u5f00\u59cb\u5bfc\u51fa\u8868\u6ce8\u91ca");

			//若未从外部传入所要导出的表名集合，则初始化该集合
			if(tabNames.size()==0) {
				PgExpTabTool expTab = new PgExpTabTool(dirFile, schema, includeList, excludeList);
				expTab.prefix =prefix ;
				tabNames = expTab.getTabNames(conn);
			}

			// Deleting is enough because FileUtils.write with append true creates the file again
			// on the first write.
			if(sqlFile != null &&sqlFile.exists()) {
				FileUtils.forceDelete(sqlFile);
			}
			for(String tabName : tabNames){
				curTableName = tabName;
				// curTableName is updated before the stop check, so after a stop it names the
				// table that was skipped.
				if(receStop) {
					info.addInfo("\u624b\u52a8\u7ed3\u675f"+ tabName+"-\u8868\u6ce8\u91ca\u5bfc\u51fa");
					break;
				}
				HHdbTable hHdbTable = new HHdbTable(conn, schema, tabName, prefix);
				StringBuffer sb = new StringBuffer();
//				字段内有特殊字符（如’等时，注释时需要判断转义
				String comment = hHdbTable.getComment();
				// The quoted table name is reused in both the table statement and every column
				// statement.
				String joinTabName =SqlStrUtil.dealDoubleQuote(DBTypeEnum.pgsql, tabName) ;
				// Null or blank comments produce no statement; a table without any comments
				// appends an empty string but still counts as finished.
				if(StringUtils.isNotBlank(comment)) {
					String joinTabComment =SqlStrUtil.dealSingleQuote(DBTypeEnum.pgsql, comment) ;

					// e.g. a table with a non-blank comment yields "comment on table <quoted name>
					// is <quoted comment>;" followed by the "/" separator line.
					String sql = String.format("comment on table %s is %s;", joinTabName,joinTabComment);
					sb.append(getObjCmt(tabName));
					sb.append(sql);
					sb.append("\n/\n");
				}

				HHdbColumn column = new HHdbColumn(conn, schema, tabName, prefix);
				LinkedHashMap<String,String> colCommentMap = column.getCommentMap();
				// getCommentMap may return null; both null and empty maps skip the column part.
				if(colCommentMap!=null&&colCommentMap.size()!=0) {
					for(Map.Entry<String, String> entry:colCommentMap.entrySet()) {
						//大写字母需要用双引号，小写字母不需要
						if(StringUtils.isNotBlank(entry.getValue())) {
							String joinColumnName = SqlStrUtil.dealDoubleQuote(DBTypeEnum.pgsql, entry.getKey()) ;
							String joinComment =SqlStrUtil.dealSingleQuote(DBTypeEnum.pgsql, entry.getValue()) ;
							String sql = String.format("comment on column %s.%s is %s;", joinTabName,joinColumnName,joinComment);
							// The object comment for a column is labelled with the already quoted
							// table and column names joined by a dot.
							sb.append(getObjCmt(joinTabName+"."+joinColumnName));
							sb.append(sql);
							sb.append("\n/\n");
						}
					}
				}
				// One append per table, so tables finished before a failure stay in the file.
				FileUtils.write(sqlFile, sb.toString(), "UTF-8",true);
				finishedTabNum++;
			}
			jobStatus = JobStatus.DONE;
			info.addInfo("\u5b8c\u6210\u5bfc\u51fa\u8868\u6ce8\u91ca");
		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e);
			jobStatus = JobStatus.DONE;
		}
	}

	@Override
	public LogBean getInfo() {
		if(jobStatus==JobStatus.DONE) {
			if(receStop) {
				curTableName ="(\u5df2\u624b\u52a8\u7ed3\u675f\u5bfc\u51fa......)";
			}else {
				curTableName ="(\u5df2\u5b8c\u6210\u5bfc\u51fa......)" ;
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("\u603b\u5171\u8981\u5bfc\u51fa\u7684\u8868\u683c\u6570\u4e3a\uff1a" + tabNames.size() +"\n");
		// Remaining count is tabNames.size() minus finishedTabNum, e.g. 20 tables with 5 written
		// shows 15.
		sb.append("\u8fd8\u672a\u5bfc\u51fa\u7684\u8868\u683c\u6570\u4e3a\uff1a"+ (tabNames.size() - finishedTabNum) + "\n");
		sb.append("\u6b63\u5728\u5bfc\u51fa\u7684\u8868\u683c\uff1a"+ curTableName +"\n");
		sb.append('\n');
		info.setRunTimeInfo(sb.toString());
		return info;
	}
	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.NONE;
	}


}
