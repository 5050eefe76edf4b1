/*
 * Exports the SQL Server constraints of one schema to a script file, one entry per constraint,
 * with the constraint type fixed at construction. expObj queries the constraint and table names,
 * builds each through the matching key class, and appends its ALTER statement to sqlFile as it
 * goes. Check-type runs then add NOT NULL column changes, bound rules and bound defaults. Other
 * threads can read progress through getInfo, which uses current, finishedConNum and tabConNames,
 * and can stop the run through receStop.
 */
package com.hh.frame.dbmg.exp.obj.sqlserver;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCon;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.sqlserver.tab.SqlCK;
import com.hh.frame.dbobj2.sqlserver.tab.SqlFK;
import com.hh.frame.dbobj2.sqlserver.tab.SqlPk;
import com.hh.frame.dbobj2.sqlserver.tab.SqlUK;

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
 * 功能：用于迁移各种约束（包括主键，外键，唯一，检查，非空，规则，默认约束）
 *
 */
public class SqlserverExpConTool extends AbsExpCon {
	// 记录完成约束
	private Integer finishedConNum = 0;

	// 记录总共的约束信息
	private List<Map<String, String>> tabConNames = new ArrayList<>();

	// 记录当前正在执行的约束名
	private Map<String, String> current;

	// 记录导出约束类型
	private String consTypeStr = "";

	// 是否正在导出非空、规则、默认等附属约束
	private boolean isExpOtherCheck = false;

	/**
	 * Same as the full constructor but with no include or exclude lists.
	 */
	public SqlserverExpConTool(File dirFile, String schema, TabObjEnum consType) throws Exception{
		this(dirFile, schema, consType, null, null);
	}
	
	public SqlserverExpConTool(File dirFile, String schema, TabObjEnum consType, List<String> includeList, List<String> excludeList) throws Exception {
		super(dirFile, schema, consType,includeList,excludeList);
		
		// consTypeStr stays "" when no type is given, so the log and progress messages then name
		// no constraint type.
		if(consType != null){
			this.consTypeStr = consType.getDesc();
		}
	}

	@Override
	public void expObj(Connection conn) {
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出表-" + this.consTypeStr);

		// 如果文件存在，先删除
		if (sqlFile.exists()) {
			// The old file is deleted and an empty one created, so every later append of this run
			// starts from a fresh file.
			FileUtils.deleteQuietly(sqlFile);
			try {
				sqlFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				info.addErr(e);
			}
		}

		try {
			// If the query fails, tabConNames keeps its previous value, which is an empty list on
			// a first run, so the loop below has nothing to do.
			this.tabConNames = getTabConNamesConsType(conn, this.consType);
		} catch (SQLException e) {
			e.printStackTrace();
			info.addErr(e);
		}
		StringBuffer sb = new StringBuffer();

		// 逐个处理
		for (Map<String, String> tabConsName : this.tabConNames) {
			// current is set before the stop check so that getInfo shows the constraint being
			// worked on.
			this.current = tabConsName;
			String consName = tabConsName.get("constraint_name");
			String tableName = tabConsName.get("table_name");
			try {
				// receStop is checked once per constraint. A stop leaves the remaining constraints
				// unwritten and also skips the extra check sections below.
				if (this.receStop) {
					//如果接受到停止信号，则跳出本循环
					info.addInfo("手动结束" + this.consTypeStr + "[" + consName + "]导出");
					break;
				} else {
					List<String> objNames = new ArrayList<String>();
					objNames.add(consName);
					// Only check, unique, foreign and primary key types have a builder. Since
					// objNames holds one name, only the first ALTER statement is used.
					AbsKey key = null;
					if (consType == TabObjEnum.CK) {
						key = new SqlCK(conn, schema,tableName, objNames);

					} else if (consType == TabObjEnum.UK) {
						key = new SqlUK(conn, schema,tableName, objNames);

					} else if (consType == TabObjEnum.FK) {
						key = new SqlFK(conn, schema,tableName, objNames);
					} else if (consType == TabObjEnum.PK) {
						key = new SqlPk(conn, schema,tableName, objNames);
					}

					// Each entry is the object comment, the statement ending in ';', and a line
					// holding '/' as a separator.
					sb.append(getObjCmt(consName));
					sb.append(key.getAlterSqls().get(0) + ";");
					sb.append("\n/\n");

					// 这里进行逐个 迁移到本地
					if (StringUtils.isNoneBlank(sb.toString())) {
						// The file is appended once per constraint, so a later failure does not
						// lose entries already written.
						FileUtils.write(this.sqlFile, sb.toString(), "UTF-8", true);
						sb.setLength(0);
					}
					// The counter grows only on success, so a failed constraint still counts as
					// not yet exported in getInfo.
					this.finishedConNum++;
				}
			} catch (SQLException | IOException e) {
				// The buffer is cleared so that text from a failed constraint does not get into
				// the next entry.
				sb.setLength(0);
				e.printStackTrace();
				info.addErr(e);
			}
		}
		info.addInfo("完成导出表-" + this.consTypeStr);
		// The not-null section must run first because it sets isExpOtherCheck, which changes
		// getInfo for the rule and default sections.
		if (this.consType == TabObjEnum.CK && !this.receStop) {
			exportTableNotNullCheck(conn);
			exportTableRuleCheck(conn);
			exportTableDefaultCheck(conn);
		}
		// DONE is set even after errors, which were only logged to info.
		jobStatus = JobStatus.DONE;
	}
	/**
	 * 导出绑定的默认值约束
	 * @param conn
	 */
	private void exportTableDefaultCheck(Connection conn) {
		this.info.addInfo("开始导出表之默认约束");
		// By now isExpOtherCheck is true, so this call returns the log unchanged. The new runtime
		// text builds on the last one, split off by a dashed line.
		this.getInfo();
		StringBuffer runtimeInfo = new StringBuffer(this.info.getRuntimeInfo() + "\n- - - - - - - - - - - - - - - - - -\n");
		try {
			// 默认约束
			runtimeInfo.append("正在导出表之默认约束" + "\n");
			int size = saveBindDefSql(conn);
			runtimeInfo.append("已导出表之默认约束个数：" + size);
		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e);
		} finally {
			// This runs in finally, so the runtime text shows the section even when the query or
			// the file write fails.
			this.info.setRunTimeInfo(runtimeInfo.toString());
		}
		this.info.addInfo("完成导出表之默认约束");
	}
	/**
	 * 导出规则约束
	 * 
	 * @param conn
	 */
	private void exportTableRuleCheck(Connection conn) {
		this.info.addInfo("开始导出表之规则约束");
		this.getInfo();
		StringBuffer runtimeInfo = new StringBuffer(this.info.getRuntimeInfo() + "\n- - - - - - - - - - - - - - - - - -\n");
		try {
			// 规则约束
			runtimeInfo.append("正在导出表之规则约束" + "\n");
			int size = saveBindRuleSql(conn);
			runtimeInfo.append("已导出表之规则约束个数：" + size + "\n");
		} catch (SQLException | IOException e) {
			e.printStackTrace();
			info.addErr(e);
		} finally {
			this.info.setRunTimeInfo(runtimeInfo.toString());
		}
		this.info.addInfo("完成导出表之规则约束");
	}

	/**
	 * 根据非空约束 alter table table_name alter column column_name not null;
	 * 
	 * @param conn
	 */
	private void exportTableNotNullCheck(Connection conn) {
		this.info.addInfo("开始导出表之非空约束");
		this.getInfo();
		// The flag is set after the getInfo call above, so that call still writes the final
		// constraint summary. From here on getInfo stops overwriting the runtime text these
		// sections build.
		this.isExpOtherCheck = true;
		StringBuffer runtimeInfo = new StringBuffer(this.info.getRuntimeInfo() + "\n- - - - - - - - - - - - - - - - - -\n");
		try {
			// 非空约束
			runtimeInfo.append("正在导出表之非空约束" + "\n");
			int size = saveNotNullConsSql(conn);
			runtimeInfo.append("已导出表之非空约束个数：" + size + "\n");
		} catch (SQLException | IOException e) {
			e.printStackTrace();
			info.addErr(e);
		} finally {
			this.info.setRunTimeInfo(runtimeInfo.toString());
		}
		this.info.addInfo("完成导出表之非空约束");
	}

	@Override
	public LogBean getInfo() {
		// During the extra sections the counts below would describe the finished constraint list,
		// so the log is returned as it is.
		if (this.isExpOtherCheck) {
			// 如果导出其他的附属check 则直接返回当前日志
			return super.info;
		}

		String curConInfo = "";
		// Once DONE, the message depends only on whether a stop was received. Before that it is
		// the current name, a "none to export" note when the list is empty, or an "initializing"
		// note.
		if (jobStatus == JobStatus.DONE) {
			if (receStop) {
				curConInfo = "(已手动结束导出......)";
			} else {
				curConInfo = "(已完成导出......)";
			}
		} else {
			if (this.current != null) {
				curConInfo = this.current.get("constraint_name");
			} else if (this.tabConNames.size() == 0) {
				curConInfo = "(无" + this.consTypeStr + "需要导出......)";
			} else {
				curConInfo = "(正在初始化" + this.consTypeStr + "导出......)";
			}
		}

		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("总共要导出" + this.consTypeStr + "的个数为：" + this.tabConNames.size() + "\n");
		// For example, 5 constraints with 2 finished shows 3 still to export.
		sb.append("还未导出" + this.consTypeStr + "的个数为：" + (this.tabConNames.size() - this.finishedConNum) + "\n");
		sb.append("正在导出" + this.consTypeStr + "：" + curConInfo);
		info.setRunTimeInfo(sb.toString());
		return info;
	}
	/**
	 * 获取所有的约束
	 * 
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	private List<Map<String, String>> getTabConNamesConsType(Connection conn, TabObjEnum consType)
			throws SQLException {
		// The enum maps the constraint type to the SQL Server sysobjects xtype code used in the
		// filter.
		String type = TabObjEnum.getDBTypeName(consType, DBTypeEnum.sqlserver);
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT DISTINCT\n");
		sql.append("\ts2.NAME as table_name,s1.name as constraint_name\n");
		sql.append("FROM\n");
		sql.append("\tsysobjects s1\n");
		sql.append("\tLEFT JOIN sys.objects s2 ON s1.parent_obj = s2.object_id \n");
		sql.append("\tLEFT JOIN sys.schemas s ON s2.schema_id = s.schema_id \n ");
		sql.append(String.format("WHERE\n\ts1.xtype = '%s'\n", type));

		// A blank schema falls back to DBO.
		if (StringUtils.isNoneBlank(this.schema)) {
			sql.append(String.format(" AND s.NAME = '%s' ", escapeLiteral(this.schema)));
		} else {
			sql.append(String.format(" AND s.NAME = '%s' ", "DBO"));
		}
		// The include and exclude lists filter on the table name, not the constraint name.
		sql.append(getFilterIncludeOrExcludeSQLFragment("s2.name"));
		return SqlQueryUtil.selectStrMapList(conn, sql.toString());
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.LOWER;
	}

	private static String escapeLiteral(String value) {
		// Doubles single quotes so the value can sit inside a SQL string literal, for example
		// O'Brien becomes O''Brien.
		return value.replace("'", "''");
	}

	/**
	 * 获取非空约束语句
	 * 
	 * @param conn
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private int saveNotNullConsSql(Connection conn) throws SQLException, IOException {
		StringBuffer sql = new StringBuffer();
		// Selects NOT NULL columns that are neither computed nor identity columns, with their
		// type, precision, scale and collation.
		sql.append("SELECT b.NAME as tableName,c.NAME as colName,t.name as typeName,c.scale,c.prec,c.collation,d.name,d.definition   ");
		sql.append("FROM syscolumns c  ");
		sql.append("INNER JOIN sys.TABLES b ON b.object_id = c.id ");
		sql.append("LEFT JOIN sys.SCHEMAS s ON b.schema_id = s.schema_id  ");
		sql.append("LEFT JOIN sys.types t on c.xtype=t.user_type_id  ");
		sql.append(
				"LEFT JOIN sys.default_constraints d ON (d.schema_id=s.schema_id  and  d.parent_column_id=c.colid  AND d.parent_object_id=c.id)  ");

		// A blank schema falls back to dbo.
		if (StringUtils.isNoneBlank(this.schema)) {
			sql.append(String.format(
					"WHERE c.isnullable = 0 and c.iscomputed= 0 and s.NAME = '%s'  and COLUMNPROPERTY( c.id,c.NAME,'IsIdentity')=0 ",
					escapeLiteral(this.schema)));
		} else {
			sql.append(String.format(
					"WHERE c.isnullable = 0 and c.iscomputed= 0 and s.NAME = '%s'  and COLUMNPROPERTY( c.id,c.NAME,'IsIdentity')=0 ",
					"dbo"));
		}
		sql.append(getFilterIncludeOrExcludeSQLFragment("b.name"));
		List<Map<String, Object>> listMap = SqlQueryUtil.select(conn, sql.toString());
		StringBuffer createSql = new StringBuffer();
		for (Map<String, Object> map : listMap) {
			String tableName = (String) map.get("tablename");
			String colName = (String) map.get("colname");
			String typeName = (String) map.get("typename");
			// These two values are joined with "" and so are never null. A null column value
			// becomes the text "null".
			String dataPrecision = (Short) map.get("prec") + "";// 精度
			String dataScale = (Integer) map.get("scale") + "";// scale 小数位数
			String collationName = (String) map.get("collation");
			String define = "";

			// sysname and timestamp columns are skipped, but they are still counted in the
			// returned size.
			if (StringUtils.containsAny(typeName, "sysname", "timestamp")) {
				// 跳过sysname和timestamp类型
				continue;
			} else {
				// For a precision of -1, as in nvarchar(max), the text "max" is written in place
				// of the number.
				if (dataPrecision != null && dataPrecision.equals("-1")) {
					// 如果是-1 表示无限 设为最大值
					dataPrecision = "max";
				}

				// Examples: varchar with precision 50 gives "(50)", decimal with precision 10 and
				// scale 2 gives "(10,2)", and int gives no suffix.
				if (typeName.contains("char") || typeName.contains("binary")
						|| StringUtils.equalsAnyIgnoreCase(typeName, "float")) {
					// 构建长度定义
					define = String.format("(%s)", dataPrecision);
				} else if (StringUtils.equalsAnyIgnoreCase(typeName, "decimal", "numeric")) {
					// 构建精度和小数位定义
					define = String.format("(%s,%s)", dataPrecision, dataScale);
				}
			}

			StringBuffer consSql = new StringBuffer();
			// Table and column names are wrapped in double quotes and the statement repeats the
			// full type, since ALTER COLUMN redefines the column.
			consSql.append(String.format("ALTER TABLE \"%s\" ALTER COLUMN \"%s\" %s%s ", tableName, colName, typeName,
					define));
			if (StringUtils.isNotBlank(collationName)) {
				consSql.append(String.format(" COLLATE %s  ", collationName));
			}
			consSql.append(" NOT NULL;");
			createSql.append(getObjCmt(tableName + "." + colName));
			createSql.append(consSql);
			createSql.append("\n/\n");
		}

		if (StringUtils.isNoneBlank(createSql.toString())) {
			FileUtils.write(this.sqlFile, createSql.toString(), "UTF-8", true);
		}
		// Returns the number of rows queried, not the number of statements written.
		return listMap.size();
	}

	/**
	 * 获取绑定规则的sql
	 * 
	 * @param conn
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private int saveBindRuleSql(Connection conn) throws SQLException, IOException {
		StringBuffer sql = new StringBuffer();
		// Finds columns with a bound rule object, type 'R', in the chosen schema, or dbo when the
		// schema is blank.
		sql.append(
				" SELECT c.name AS colName,o.name AS tableName,ro.name as bindName FROM sys.all_columns c LEFT JOIN sys.objects o ON c.object_id=o.object_id");
		sql.append(" LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id ");
		sql.append(" LEFT JOIN sys.objects ro ON ro.schema_id=o.schema_id AND ro.object_id=c.rule_object_id ");
		if (StringUtils.isNoneBlank(this.schema)) {
			sql.append(String.format(" WHERE ro.[type]='R' AND  s.name='%s'", escapeLiteral(this.schema)));
		} else {
			sql.append(" WHERE ro.[type]='R' AND  s.name='dbo'");
		}
		sql.append(getFilterIncludeOrExcludeSQLFragment("o.name"));
		List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql.toString());
		StringBuffer bindRuleSql = new StringBuffer();

		for (int i = 0; i < mapList.size(); i++) {
			String tableName = mapList.get(i).get("tablename");
			String colName = mapList.get(i).get("colname");
			String objName = mapList.get(i).get("bindname");
			// EXEC sp_bindrule '规则名称', '表名称.字段名称';
			String bindName = objName + "." + tableName + "." + colName;
			bindRuleSql.append(getObjCmt(bindName));
			// For example, rule r1 on table t, column c gives: EXEC sp_bindrule  'r1', 't.c'; with
			// quotes in the table and column names doubled.
			bindRuleSql.append(String.format("EXEC %s  '%s', '%s.%s';", "sp_bindrule", objName,
					tableName.replaceAll("'", "''"), colName.replaceAll("'", "''")));
			bindRuleSql.append("\n/\n");
		}
		if (StringUtils.isNoneBlank(bindRuleSql.toString())) {
			FileUtils.write(this.sqlFile, bindRuleSql.toString(), "UTF-8", true);
		}
		return mapList.size();
	}

	/**
	 * 获取绑定默认值的sql
	 * @param conn
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private int saveBindDefSql(Connection conn) throws SQLException, IOException {
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT t.name AS tableName,ac.name AS colName,o.name as bindName FROM sys.objects o ");
		sql.append(" LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id  ");
		sql.append(" JOIN sys.all_columns ac ON ac.default_object_id=o.object_id ");
		sql.append(" LEFT JOIN sys.objects t ON ac.object_id=t.object_id ");
		// parent_object_id = 0 keeps only standalone default objects bound to columns, not DEFAULT
		// constraints that belong to a table.
		sql.append(" WHERE o.type='D' AND o.parent_object_id=0  ");
		if (StringUtils.isNoneBlank(this.schema)) {
			sql.append(String.format(" AND  s.name='%s'", escapeLiteral(this.schema)));
		} else {
			sql.append(" AND  s.name='dbo'");
		}
		sql.append(getFilterIncludeOrExcludeSQLFragment("t.name"));
		List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql.toString());
		StringBuffer bindDefSql = new StringBuffer();

		for (int i = 0; i < mapList.size(); i++) {
			String tableName = mapList.get(i).get("tablename");
			String colName = mapList.get(i).get("colname");
			String objName = mapList.get(i).get("bindname");
			// EXEC sp_bindefault '默认值名称', '表名称.字段名称';
			String bindName = objName + "." + tableName + "." + colName;
			bindDefSql.append(getObjCmt(bindName));
			// Same output form as the rule binding but calls sp_bindefault, for example EXEC
			// sp_bindefault  'd1', 't.c';
			bindDefSql.append(String.format("EXEC %s  '%s', '%s.%s';", "sp_bindefault", objName,
					tableName.replaceAll("'", "''"), colName.replaceAll("'", "''")));
			bindDefSql.append("\n/\n");
		}
		if (StringUtils.isNoneBlank(bindDefSql.toString())) {
			FileUtils.write(this.sqlFile, bindDefSql.toString(), "UTF-8", true);
		}
		return mapList.size();
	}
}
