/*
 * Exports the table and column comments of a DB2 schema as COMMENT ON statements into the export
 * SQL file. expObj first fills an empty table list through Db2ExpTabTool.getTabNames and then
 * removes the old file. For each table it reads the table comment from Db2Table and the column
 * comments from Db2Colum, quoting names and texts with SqlStrUtil. Each statement gets a header
 * from getObjCmt and a trailing slash line. getInfo turns finishedTabNum, curTableName, tabNames
 * and jobStatus into a progress text.
 */
package com.hh.frame.dbmg.exp.obj.db2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCmt;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.db2.tab.Db2Colum;
import com.hh.frame.dbobj2.db2.tab.Db2Table;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 给出一个导出用户表格注释工具类的实现
 * 
 */
public class Db2ExpCmtTool extends AbsExpCmt {
	
	/**
	 * 已经完成导出的表格个数
	 */
	private Integer finishedTabNum = 0;
	
	/**
	 * 当前正在导出的表格
	 */
	private String curTableName = "(正在初始化表信息......)";

	/**
	 * This constructor takes no include or exclude lists.
	 */
	public Db2ExpCmtTool(File dirFile, String schema) throws Exception {
		super(dirFile, schema);
	}
   
    public Db2ExpCmtTool(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile, schema, includeList, excludeList);
    }

	@Override
	public void expObj(Connection conn) {
		jobStatus = JobStatus.RUNNING; //正在导出
		info.addInfo("开始导出表注释");
		
        // The table query runs only when no names were supplied; if it fails, the error is logged
        // and the list stays empty.
        if (tabNames.size() == 0) {
        	try {
				Db2ExpTabTool expTab = new Db2ExpTabTool(dirFile, schema, includeList, excludeList);
				tabNames = expTab.getTabNames(conn);
			} catch (Exception e) {
				e.printStackTrace();
				info.addErr(e);
			}
		}
    	
    	//先清空导出文件
        if (sqlFile != null && sqlFile.exists()) {
        	try {
				// forceDelete throws IOException when the file cannot be removed; that is logged
				// and the export carries on.
				FileUtils.forceDelete(sqlFile);
			} catch (IOException e) {
				e.printStackTrace();
				info.addErr(e);
			}
		}
        
        for (String tabName : tabNames) {
        	
        	curTableName = tabName; //当前正在导出的表格名
        	
        	//如果手动点击了”停止导出“则跳出循环,结束导出
        	if (receStop) {
				info.addInfo("手动结束" + tabName + "-表注释导出");
				break;
			}
        	
            StringBuffer sb = new StringBuffer();
            
            try {
            	//表注释
            	Db2Table db2Table = new Db2Table(conn, schema, tabName);
            	String tabComment = db2Table.getComment();
            	// The quoted table name is built once and reused by both the table and the column
            	// statements.
            	String joinTabName = SqlStrUtil.dealDoubleQuote(DBTypeEnum.db2, tabName);
            	// A table with a blank comment gets no table statement, though its columns are
            	// still checked.
            	if (StringUtils.isNotBlank(tabComment)) {
                	String joinTabComment = SqlStrUtil.dealSingleQuote(DBTypeEnum.db2, tabComment);
                	String sql = String.format("comment on table %s is %s;", joinTabName, joinTabComment);
                	sb.append(getObjCmt(tabName));
                	sb.append(sql);
                	sb.append("\n/\n");
				}
            	//列注释
            	Db2Colum db2Colum = new Db2Colum(conn, schema, tabName);
            	// The LinkedHashMap keeps the column order that getCommentMap returns, and the
            	// statements follow it.
            	LinkedHashMap<String, String> colCommentMap = db2Colum.getCommentMap();
            	if (colCommentMap != null && colCommentMap.size() != 0) {
					for (Map.Entry<String, String> entry : colCommentMap.entrySet()) {
						// Columns with blank comments are skipped.
						if (StringUtils.isNotBlank(entry.getValue())) {
	            			String joinColumnName = SqlStrUtil.dealDoubleQuote(DBTypeEnum.db2, entry.getKey());
	                    	String joinComment = SqlStrUtil.dealSingleQuote(DBTypeEnum.db2, entry.getValue());
	                    	String sql = String.format("comment on column %s.%s is %s;", joinTabName, joinColumnName, joinComment);
	                    	// The header label joins the quoted table and column names with a dot.
	                    	sb.append(getObjCmt(joinTabName + "." + joinColumnName));
	                    	sb.append(sql);
	                    	sb.append("\n/\n");
		              	}
					}
				}
            	
            	// All of a table's statements are appended in one write; a table with no comments
            	// appends an empty string.
            	FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
			} catch (Exception e) {
				e.printStackTrace();
				info.addErr(e);
			}
            // A table is counted even when an exception skipped its statements.
            finishedTabNum++; //导出完成一个表格
		}
        jobStatus = JobStatus.DONE; //导出完成
        info.addInfo("完成导出表注释");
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
		sb.append("总共要导出注释的表格数为：" + tabNames.size() + "\n");
		// Example: 8 tables with 3 finished gives 5 still to export.
		sb.append("还未导出注释的表格数为：" + (tabNames.size() - finishedTabNum) + "\n");
		sb.append("正在导出的表格：" + curTableName);
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	@Override
	public DefaultCase getDefaultCase() {
		// The default case for this export is UPPER.
		return DefaultCase.UPPER;
	}

}
