/*
 * Writes to sqlFile the ALTER statements for foreign keys through which other tables reference the
 * selected tables of the schema. expObj first resets the output file. It then asks PgExpTabTool
 * for the table names and RefenerceUtil for one map per referencing constraint, and rebuilds each
 * constraint with HHdbFk, appending its first alter statement to the file one constraint at a
 * time. getInfo reads the fields tabConNames, finishedConNum, current and jobStatus that expObj
 * updates, so it can be polled for progress while an export runs.
 */
package com.hh.frame.dbmg.exp.obj.pg;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.dbmg.exp.obj.base.AbsExpByRef;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.hhdb.tab.HHdbFk;
import com.hh.frame.dbobj2.util.RefenerceUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 导出其它表关联引用的外键
 */
public class PgExpByRefTool extends AbsExpByRef{

	/**
	 * Count of constraints already written; getInfo subtracts it from tabConNames.size() for the
	 * remaining count, e.g. 10 found and 3 written shows 7 left.
	 */
	private Integer finishedConNum = 0;
	private List<Map<String,String>> tabConNames = new ArrayList<>();
	/**
	 * Row being processed; getInfo shows its constraint_name until jobStatus becomes DONE.
	 */
	private Map<String,String> current ;

	/**
	 * Handed to PgExpTabTool and to every HHdbFk so table lookup and key building use the same
	 * prefix.
	 */
	public HHdbPgsqlPrefixEnum prefix =HHdbPgsqlPrefixEnum.pg ;

	public PgExpByRefTool(File dirFile, String schema,List<String> includeList) throws Exception {
		// excludeList is passed as null, so only includeList narrows the tables.
		super(dirFile, schema, includeList, null);
	}

	@Override
	public void expObj(Connection conn) {

		jobStatus = JobStatus.RUNNING;
		info.addInfo("\u5f00\u59cb\u5bfc\u51fa\u8868\u88ab\u5176\u5b83\u8868\u5173\u8054\u5f15\u7528\u7684\u5916\u952e");
		//文件存在删除文件，然后再次生成相应的SQL脚本
		if(sqlFile.exists()) {
			FileUtils.deleteQuietly(sqlFile);
			try {
				sqlFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				info.addErr(e);
			}
		}

		// If the table or reference lookup throws, the error is logged and tabConNames keeps its
		// earlier value (an empty list on a first run), so the loop below writes nothing.
		try {
			PgExpTabTool expTabTool = new PgExpTabTool(null,schema,includeList,excludeList) ;
			expTabTool.prefix =prefix ;
			tabNames = expTabTool.getTabNames(conn);
			tabConNames = RefenerceUtil.getByRefInfoMap(conn, schema, tabNames,true);

		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e);
		}

		StringBuffer sb = new StringBuffer();
		for(Map<String,String> tabConsName:tabConNames) {
			current = tabConsName;
			String consName =tabConsName.get("constraint_name");
			String tableName = tabConsName.get("table_name");
			String tableSchema = tabConsName.get("table_schema");
			String refTabName = tabConsName.get("ref_table_name");
			sb.append(getObjCmt(consName));
			try {
				// Stop is checked per constraint; the row already set in current is not exported,
				// and the comment appended to sb is never written.
				if(receStop) {
					info.addInfo("\u624b\u52a8\u7ed3\u675f\u8868-"+refTabName+"\u88ab\u5176\u5b83\u8868\u5173\u8054\u5f15\u7528\u7684\u5916\u952e["+consName+"]\u5bfc\u51fa");
					break;
				}
				List<String> objNames = new ArrayList<>() ;
				objNames.add(consName) ;
				// Uses the row's table_schema rather than this tool's schema field, so the key is
				// read from the referencing table's own schema.
				AbsKey key = new HHdbFk(conn, tableSchema, tableName, objNames, prefix);
				key.setConstainStoreInfo(constainStoreInfo);
				// Only the first alter statement returned for the key is written.
				sb.append(key.getAlterSqls().get(0) + ";") ;
				sb.append("\n/\n");
				// Appending after each constraint keeps earlier output on disk even if a later
				// constraint fails.
				FileUtils.write(sqlFile, sb.toString(), "UTF-8",true);
				sb.setLength(0);
				finishedConNum++;
			} catch (Exception e) {
				e.printStackTrace();
				info.addErr(e);
				// Clearing on failure drops the object comment already appended, so it does not
				// prefix the next constraint's statement.
				sb.setLength(0);
			}

		}
		info.addInfo("\u5b8c\u6210\u6240\u6709\u8868\u88ab\u5176\u5b83\u8868\u5173\u8054\u5f15\u7528\u7684\u5916\u952e\u7684\u5bfc\u51fa");
		// DONE is set even after a stop or per-constraint errors; getInfo tells these apart
		// through receStop.
		jobStatus = JobStatus.DONE;

	}

	@Override
	public LogBean getInfo() {

		String curConInfo ="";
		// Status text: when DONE, a stopped or finished message; while running, the current
		// constraint name; before the first row is reached, an initializing message.
		if(jobStatus==JobStatus.DONE) {
			if(receStop) {
				curConInfo ="(\u5df2\u624b\u52a8\u7ed3\u675f\u5bfc\u51fa......)";
			}else {
				curConInfo ="(\u5df2\u5b8c\u6210\u5bfc\u51fa......)" ;
			}
		}else if(current!=null) {
			curConInfo =current.get("constraint_name") ;
		}else {
			curConInfo ="(\u6b63\u5728\u521d\u59cb\u5316\u5bfc\u51fa......)";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		// Totals are read from tabConNames, which expObj replaces once the lookup returns, so
		// before that the total and remaining counts both show 0.
		sb.append("\u603b\u5171\u8981\u5bfc\u51fa\u88ab\u5176\u5b83\u8868\u5173\u8054\u5f15\u7528\u7684\u5916\u952e\u7684\u4e2a\u6570\u4e3a\uff1a" + tabConNames.size() +"\n");
		sb.append("\u8fd8\u672a\u5bfc\u51fa\u88ab\u5176\u5b83\u8868\u5173\u8054\u5f15\u7528\u7684\u5916\u952e\u7684\u4e2a\u6570\u4e3a\uff1a"+ (tabConNames.size() - finishedConNum) + "\n");
		sb.append("\u5f53\u524d\u6b63\u5728\u5bfc\u51fa\u7684\u5916\u952e\uff1a"+ curConInfo);
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.LOWER;
	}

}
