/*
 * Exports the foreign keys in other tables that reference the selected tables, writing one ALTER
 * statement per constraint into the export SQL file. expObj empties the file and picks the tables
 * through Db2ExpTabTool.getTabNames. RefenerceUtil then returns the referencing constraints as
 * maps keyed by constraint_name, table_name, table_schema and ref_table_name. Each map becomes one
 * statement built by Db2FK. getInfo reports progress from tabConNames, finishedConNum and current,
 * which expObj updates for each constraint.
 */
package com.hh.frame.dbmg.exp.obj.db2;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.dbmg.exp.obj.base.AbsExpByRef;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.db2.tab.Db2FK;
import com.hh.frame.dbobj2.util.RefenerceUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 给出一个导出被其它表关联引用的外键工具类的实现
 * 
 */
public class Db2ExpByRefTool extends AbsExpByRef {
	
	/**
	 * 已经完成导出的约束个数
	 */
	private Integer finishedConNum = 0;
	
	/**
	 * 需要导出的约束信息
	 */
	private List<Map<String, String>> tabConNames = new ArrayList<>();
	
	/**
	 * 当前正在导出的约束
	 */
	private Map<String, String> current;
   
    public Db2ExpByRefTool(File dirFile, String schema, List<String> includeList) throws Exception {
        // The exclusion list is passed as null, so only includeList narrows the tables.
        super(dirFile, schema, includeList, null);
    }

	@Override
	public void expObj(Connection conn) {
		jobStatus = JobStatus.RUNNING; //正在导出
		info.addInfo("开始导出表被其它表关联引用的外键");
		
    	//先清空导出文件
        if (sqlFile.exists()) {
			FileUtils.deleteQuietly(sqlFile);
			// The file is recreated empty after deletion, so the appends below start from a blank
			// file.
			try {
				sqlFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				info.addErr(e);
			}
		}
        
        try {
			// A null directory is passed because this helper is only used for its table query.
			Db2ExpTabTool expTabTool = new Db2ExpTabTool(null, schema, includeList, excludeList);
			tabNames = expTabTool.getTabNames(conn);
			// If this fails, tabConNames keeps its earlier value (initially an empty list), and
			// with an empty list the loop below writes nothing.
			tabConNames = RefenerceUtil.getByRefInfoMap(conn,schema, tabNames, true);
		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e);
		}

        // One buffer is reused across constraints, so it is cleared after each write and in the
        // catch block.
        StringBuffer sb = new StringBuffer();
    	for (Map<String, String> tabConsName : tabConNames) {
    		current = tabConsName;
    		String consName = tabConsName.get("constraint_name");
    		String tableName = tabConsName.get("table_name");
    		String tableSchema = tabConsName.get("table_schema");
    		String refTabName = tabConsName.get("ref_table_name");
    		
    		// The header is added before the stop check; on a stop it stays in the buffer and is
    		// never written.
    		sb.append(getObjCmt(consName));
    		
    		try {
    			//如果手动点击了”停止导出“则跳出循环,结束导出
            	if (receStop) {
    				info.addInfo("手动结束表-" + refTabName + "被其它表关联引用的外键[" + consName + "]导出");
    				break;
    			}
            	
            	List<String> objNames = new ArrayList<>();
            	objNames.add(consName);
				AbsKey key = new Db2FK(conn, tableSchema, tableName, objNames);
				key.setConstainStoreInfo(constainStoreInfo);
				// The key is built for this single constraint name, and only its first ALTER
				// statement is written.
				sb.append(key.getAlterSqls().get(0) + ";");
				sb.append("\n/\n");
                //获取完整的创建外键语句,输出到.sql文件
            	FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
            	//清空sb
            	sb.setLength(0);
            	
            	// Only successful constraints are counted, so failures leave the remaining count
            	// in getInfo above zero.
            	finishedConNum++; //导出完成一个约束
			} catch (Exception e) {
				e.printStackTrace();
				info.addErr(e);
				// Clearing here keeps a failed constraint's partial text from being written ahead
				// of the next one.
				sb.setLength(0);
			}
		}
    	
    	info.addInfo("完成所有表被其它表关联引用的外键的导出");
    	jobStatus = JobStatus.DONE; //导出完成
	}

	@Override
	public LogBean getInfo() {
		
		String curConInfo = "";
		
		// A final status takes priority, then the current constraint name, then the initializing
		// text while nothing has started.
		if (jobStatus == JobStatus.DONE) {
			if (receStop) {
				curConInfo = "(已手动结束导出......)";
			} else {
				curConInfo = "(已完成导出......)";
			}
		} else if (current != null) {
			curConInfo = current.get("constraint_name");
		} else {
			curConInfo = "(正在初始化导出......)";
		}
		
		StringBuffer sb = new StringBuffer();

		sb.append("\n");
		sb.append("总共要导出被其它表关联引用的外键的个数为：" + tabConNames.size() + "\n");
		// Example: 5 constraints with 3 written gives 2 remaining.
		sb.append("还未导出被其它表关联引用的外键的个数为：" + (tabConNames.size() - finishedConNum) + "\n");
		sb.append("当前正在导出的外键：" + curConInfo);
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.UPPER;
	}

}
