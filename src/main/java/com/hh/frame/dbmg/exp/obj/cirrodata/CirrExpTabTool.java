/*
 * Exports the CREATE TABLE statements for a schema's tables into the export SQL file, one table at
 * a time. expObj deletes any earlier file and, if no table names were supplied, fills the list
 * from the V$USER_TABLES query in getTabNames. For each table it appends a comment header, the DDL
 * and a line holding only a slash. getInfo builds a progress text from the fields expObj updates:
 * tabNames, finishedTabNum, curTableName, jobStatus and receStop.
 */
package com.hh.frame.dbmg.exp.obj.cirrodata;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpTab;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.ora.tab.OraTable;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 给出一个导出用户表格工具类的实现
 */
public class CirrExpTabTool extends AbsExpTab {

	
	/**
	 * 已经完成导出的表格个数
	 */
	private Integer finishedTabNum = 0;
	
	/**
	 * 当前正在导出的表格
	 */
	private String curTableName = "(正在初始化表信息......)";

    public CirrExpTabTool(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile, schema, includeList, excludeList);
    }
    
    @Override
    public void expObj(Connection conn) {
    	jobStatus = JobStatus.RUNNING; //正在导出
    	
    	info.addInfo("开始导出表结构");
        
    	//先清空导出文件
        if (sqlFile.exists()) {
			// The old file must go first because every table's text is appended to it, so earlier
			// content would otherwise stay at the top.
			FileUtils.deleteQuietly(sqlFile);
		}
        
        // An empty list means no names were given beforehand; getTabNames also stores its result
        // in tabNames itself.
        if (tabNames.size() == 0) {
        	tabNames = getTabNames(conn);
		}
        
        //按表名列表的顺序逐个导出
        for (int i = 0; i < tabNames.size(); i++) {
        	String tabName = tabNames.get(i);
        	
        	curTableName = tabName; //当前正在导出的表格名
        	
        	//如果手动点击了”停止导出“则跳出循环,结束导出
        	if (receStop) {
				info.addInfo("手动结束" + tabName + "-表结构导出");
				break;
			}
        	
            StringBuffer sb = new StringBuffer();
            
            try {
    			sb.append(getObjCmt(tabName));
    			OraTable oraTable = new OraTable(conn, schema, tabName);
    			oraTable.setConstainStoreInfo(constainStoreInfo); //是否包含表的存储属性
                sb.append(oraTable.getCreateSql() + ";"); //输出建表sql语句
                // The lone slash line ends each statement in the file.
                sb.append("\n/\n");
            	//输出到.sql文件
            	FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
    		} catch (Exception e) {
    			e.printStackTrace();
    			// A failing table is logged and skipped, but it is still counted below.
    			info.addErr(e);
    		}
            
            // Counting failed tables too lets the remaining count in getInfo reach zero once every
            // table has been tried.
            finishedTabNum++; //导出完成一个表格
		}
        
        info.addInfo("完成导出表结构");
    	jobStatus = JobStatus.DONE; //导出完成
    }

	@Override
	public LogBean getInfo() {
		
		// Once the job is DONE, the table name is replaced by a final status, chosen by whether a
		// stop was requested.
		if (jobStatus == JobStatus.DONE) {
			if (receStop) {
				curTableName = "(已手动结束导出......)";
			} else {
				curTableName = "(已完成导出......)";
			}
		}
		
		StringBuffer sb = new StringBuffer();

		sb.append("\n");
		sb.append("总共要导出的表格数为：" + tabNames.size() + "\n");
		// Example: 10 tables with 4 finished gives 6 remaining.
		sb.append("还未导出的表格数为：" + (tabNames.size() - finishedTabNum) + "\n");
		sb.append("正在导出的表格：" + curTableName);
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	@Override
	public List<String> getTabNames(Connection conn) {
		StringBuffer sb = new StringBuffer();
		// WHERE 1=1 lets every later filter start with AND.
		sb.append(" SELECT TABLE_NAME  FROM V$USER_TABLES  WHERE 1=1 ");
        if (StringUtils.isNotBlank(schema)) sb
        		.append(" AND OWNER = '")
        		.append(schema.replaceAll("'", "''"))
        		.append("'");
        sb.append(getFilterIncludeOrExcludeSQLFragment("TABLE_NAME"));
        sb.append(" ORDER BY CREATE_TIME");
        try {
			// On SQLException the error is logged and tabNames keeps its previous value.
			tabNames = SqlQueryUtil.selectOneColumn(conn, sb.toString());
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
