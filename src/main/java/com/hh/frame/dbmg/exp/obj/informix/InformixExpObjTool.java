/*
 * Exports one kind of Informix object (views, synonyms, sequences, functions, procedures, triggers
 * or types) into a series of SQL files of at most objNumPerSqlFile objects each. expObj asks
 * getObjNames for the names and removes earlier files whose names start with that kind's enum
 * name. It then walks the list, choosing a new sqlFile at each chunk boundary and appending the
 * statement built by getFormatCreateSql. getFormatCreateSql in turn uses getCreateSql and
 * InformixSessionObj. objName, objNames and finishedObjNum are shared with getInfo, which reports
 * progress while the export runs; receStop ends the loop early.
 */
package com.hh.frame.dbmg.exp.obj.informix;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpObj;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.informix.InformixSessionEnum;
import com.hh.frame.dbobj2.informix.InformixSessionObj;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 导出Informix对象的处理工具类
 */
public class InformixExpObjTool extends AbsExpObj {
	//正在导出的对象类型
	protected InformixSessionEnum informixObj;
	//一个完整的sql文件按100个对象的量导出
	protected Integer objNumPerSqlFile = 100;
	//当前正在导出的对象名
	private String objName = "(正在初始化对象信息......)";
	//已完成导出的对象个数
	private Integer finishedObjNum = 0;
	//存放对象的list
	private List<String> objNames = new ArrayList<>();
	
	public InformixExpObjTool(File dirFile, String schema, InformixSessionEnum informixObj) throws Exception {
		this(dirFile, schema, informixObj, null, null);
	}
	
	public InformixExpObjTool(File dirFile, String schema, InformixSessionEnum informixObj, List<String> includeList, List<String> excludeList) throws Exception {
		super(dirFile, schema, includeList, excludeList);
		this.informixObj = informixObj;
	}

	/**
	 * The name query and the file cleanup share one try, so if the query throws, old files stay
	 * and objNames keeps its earlier value.
	 */
	@Override
	public void expObj(Connection conn) {
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出对象:" + informixObj.getDesc());
		try {
			objNames = getObjNames(conn);
			//先删除dirFile下的所有的informixObj+"_"开头的sql文件，使之可以多次导出
			File[] files = dirFile.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					// Only files of this object kind are matched, so exports of other kinds in the
					// same directory survive.
					return name.startsWith(informixObj.name() + "_");
				}
			});
			if (files != null) {
				for (File f : files) {
					FileUtils.forceDelete(f);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e);
		}
		// i is 1-based so that the modulo test and the numbers in the file names line up with
		// object positions.
		for (int i = 1; i <= objNames.size(); i++) {
			try {
				//外部传来停止标志
				if (receStop) {
					info.addInfo("手动结束" + informixObj.getDesc() + "-导出");
					break;
				}
				objName = objNames.get(i - 1);
				//一个完整的sql文件按objNumPerSqlFile个对象的量导出
				if (i % objNumPerSqlFile == 1) {
					if (i <= objNames.size() - objNumPerSqlFile) {
						sqlFile = new File(dirFile.getAbsoluteFile() + File.separator + informixObj.name() + "_" + i + "_" + (i + objNumPerSqlFile - 1) + ".sql");
					} else {
						sqlFile = new File(dirFile.getAbsoluteFile() + File.separator + informixObj.name() + "_" + i + "_" + objNames.size() + ".sql");
					}
					//先删除sql文件,使之可以多次导出
					sqlFile.delete();
				}
				// Appends to whichever sqlFile the last boundary chose. An object with a blank
				// create statement adds nothing to it.
				FileUtils.writeStringToFile(sqlFile, getFormatCreateSql(conn, objName), "UTF-8", true);
			} catch (Exception e) {
				e.printStackTrace();
				info.addErr(e);
			}
			// Failed and blank objects are counted as finished too. A stop breaks out before this
			// line.
			finishedObjNum++;
		}
		info.addInfo("完成导出对象:" + informixObj.getDesc());
		jobStatus = JobStatus.DONE;
	}
	
	/**
	 * 获取Informix数据库所有的对象名
	 * 视图,同义词,序列,函数,存储过程,触发器,自定义数据类型
	 * @return 所有对象的名字
	 * @throws SQLException sql异常
	 */
	public List<String> getObjNames(Connection conn) throws SQLException {
		String qSchema = SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, schema);
		StringBuffer sql = new StringBuffer();
		// This check runs after qSchema is built, and it stops any query from being built for a
		// missing kind.
		if (informixObj == null) {
			throw new RuntimeException(informixObj + "不能为空");
		}
		// Each branch filters by owner, adds the include/exclude fragment on that kind's name
		// column, and orders by its catalog id. In systables, 'V' is a view, 'P'/'S' are
		// private/public synonyms and 'Q' is a sequence.
		if (informixObj == InformixSessionEnum.view) {
			sql.append("select tabname from systables where tabtype='V' and owner = %s and tabid > 99 ");
			sql.append(getFilterIncludeOrExcludeSQLFragment("tabname"));
			sql.append(" order by tabid ");
			return SqlQueryUtil.selectOneColumn(conn, String.format(sql.toString(), qSchema));
		} else if (informixObj == InformixSessionEnum.synonym) {
			sql.append("select tabname from systables where tabtype in('P','S') and owner = %s and tabid > 99 ");
			sql.append(getFilterIncludeOrExcludeSQLFragment("tabname"));
			sql.append(" order by tabid ");
			return SqlQueryUtil.selectOneColumn(conn,String.format( sql.toString(), qSchema));
		} else if (informixObj == InformixSessionEnum.sequence) {
			sql.append("select tabname from systables where tabtype='Q' and owner = %s and tabid > 99 ");
			sql.append(getFilterIncludeOrExcludeSQLFragment("tabname"));
			sql.append(" order by tabid ");
			return SqlQueryUtil.selectOneColumn(conn,String.format( sql.toString(), qSchema));
		} else if (informixObj == InformixSessionEnum.function) {
			// For functions and procedures the list holds procid values rather than names, while
			// the include/exclude filter still matches on procname. These ids are what later goes
			// to InformixSessionObj as the object name.
			sql.append("select procid from sysprocedures where isproc='f' and owner = %s and mode not in ('o','d') ");
			sql.append(getFilterIncludeOrExcludeSQLFragment("procname"));
			sql.append(" order by procid ");
			return SqlQueryUtil.selectOneColumn(conn, String.format(sql.toString(), qSchema));
		} else if (informixObj == InformixSessionEnum.procedure) {
			sql.append("select procid from sysprocedures where isproc='t' and owner = %s and mode not in ('o','d') ");
			sql.append(getFilterIncludeOrExcludeSQLFragment("procname"));
			sql.append(" order by procid ");
			return SqlQueryUtil.selectOneColumn(conn,String.format( sql.toString(), qSchema));
		} else if (informixObj == InformixSessionEnum.trigger) {
			sql.append("select trigname from systriggers where owner = %s ");
			sql.append(getFilterIncludeOrExcludeSQLFragment("trigname"));
			sql.append(" order by trigid ");
			return SqlQueryUtil.selectOneColumn(conn,String.format( sql.toString(), qSchema));
		} else if (informixObj == InformixSessionEnum.type) {
			sql.append("select name from sysxtdtypes where owner = %s and extended_id > 26 and mode not in ('C')");
			sql.append(getFilterIncludeOrExcludeSQLFragment("name"));
			sql.append(" order by extended_id ");
			return SqlQueryUtil.selectOneColumn(conn,String.format( sql.toString(), qSchema));
		} else {
			return new ArrayList<String>();
		}
	}

	@Override
	public LogBean getInfo() {
		//判定是否是屈指可数的机率下线程还在获取，而导出已完成
		if (jobStatus == JobStatus.DONE) {
			if (receStop) {
				objName = "(已手动结束导出......)";
			} else {
				objName = "(已完成导出......)";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("总共要导出的对象数为：" + objNames.size() + "\n");
		sb.append("还未导出的对象数为：" + (objNames.size() - finishedObjNum) + "\n");
		sb.append("正在导出的对象：" + objName);
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	/**
	 * 获取指定对象名的创建sql，带注释,带语句结束符
	 * @param objName 对象名
	 * @return 创建sql语句
	 * @throws SQLException
	 */
	private String getFormatCreateSql(Connection conn, String objName) throws SQLException {
		StringBuffer sb = new StringBuffer();
		String createSql = getCreateSql(conn, objName);
		//如果创建语句为空字符串，则返回空字符串
		if (createSql == null || StringUtils.isBlank(createSql.trim())) {
			return "";
		} else {
			createSql = createSql.trim();
			// A semicolon is added only if missing, so a definition that already ends with one is
			// not doubled. Each statement is then closed by a line holding only "/".
			if (!createSql.endsWith(";")) {
				createSql += ";";
			}
			sb.append(getObjCmt(objName));
			sb.append(createSql);
			sb.append("\n/\n");
			return sb.toString();
		}
	}
	
	/**
	 * 获取指定对象名的创建sql
	 * @param objName 对象名
	 * @return 创建sql语句
	 * @throws SQLException
	 */
	private String getCreateSql(Connection conn, String objName) throws SQLException {
		// A fresh InformixSessionObj is built per object, for the kind currently set in
		// informixObj.
		InformixSessionObj informixSessionObj = new InformixSessionObj(conn, schema, informixObj, objName);
		return informixSessionObj.getCreateSql();
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.LOWER;
	}

	
	
}
