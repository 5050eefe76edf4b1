/*
 * Exports the DDL of one kind of Oracle schema object, chosen by `oraObj`, into numbered SQL files
 * under `dirFile`. `expObj` first lists the object names via `getObjNames`, then removes earlier
 * files of the same kind. It then writes each object's formatted create statement, filling a new
 * file every `objNumPerSqlFile` objects. `objNames`, `finishedObjNum` and `objName` are updated by
 * the export loop and read by `getInfo` to report progress. For materialized views that are not
 * prebuilt, the index and constraint DDL is appended after the view's own statement.
 */
package com.hh.frame.dbmg.exp.obj.ora;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpObj;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import com.hh.frame.dbobj2.ora.OraSessionObj;
import com.hh.frame.dbobj2.ora.tab.OraCK;
import com.hh.frame.dbobj2.ora.tab.OraFK;
import com.hh.frame.dbobj2.ora.tab.OraIndex;
import com.hh.frame.dbobj2.ora.tab.OraPk;
import com.hh.frame.dbobj2.ora.tab.OraTable;
import com.hh.frame.dbobj2.ora.tab.OraUK;
import com.hh.frame.dbobj2.version.VersionBean;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * oracle通用对象导出类
 */
public class OraExpObjTool extends AbsExpObj {
	protected OraSessionEnum oraObj;
	/**
	 * Number of objects written into each SQL file; it sets both the file boundaries and the range
	 * numbers in each file name.
	 */
	protected Integer objNumPerSqlFile = 100;

	/**
	 * Progress label showing the object being exported; `getInfo` replaces it with a finished or
	 * stopped message once the job is DONE.
	 */
	private String objName = "(正在初始化对象信息......)";

	private Integer finishedObjNum = 0;
	private List<String> objNames = new ArrayList<String>();

	public OraExpObjTool(File dirFile, String schema, OraSessionEnum oraObj) throws Exception {
		this(dirFile, schema, oraObj, null, null);
	}

	public OraExpObjTool(File dirFile, String schema, OraSessionEnum oraObj, List<String> includeList,
			List<String> excludeList) throws Exception {
		super(dirFile, schema, includeList, excludeList);
		this.oraObj = oraObj;
	}

	@Override
	public void expObj(Connection conn) {
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出对象:" + oraObj.getDesc());
		try {
			// If listing fails, the error is logged, `objNames` keeps its previous value (empty on
			// a first run), and the loop below writes nothing.
			objNames = getObjNames(conn);
			// Earlier export files for this object kind start with the enum name and "_", so they
			// are removed to keep stale ranges from lingering next to the new ones.
			File[] files = dirFile.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.startsWith(oraObj.name() + "_");
				}
			});
			if (files != null) {
				for (File f : files)
					FileUtils.forceDelete(f);
			}
		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e);
		}
		for (int i = 1; i <= objNames.size(); i++) {
			try {

				if (receStop) {
					info.addInfo("手动结束" + oraObj.getDesc() + "-导出");
					break;
				}
				objName = objNames.get(i - 1);
				// A new file starts at i = 1, 1+n, 1+2n and so on. With n = 100 and 250 objects:
				// i=1 gives 1 ≤ 150, so _1_100; i=101 gives 101 ≤ 150, so _101_200; i=201 gives
				// 201 > 150, so the last file is _201_250.
				if (i % objNumPerSqlFile == 1) {
					if (i <= objNames.size() - objNumPerSqlFile) {
						// 大于一页时
						sqlFile = new File(
								dirFile.getAbsoluteFile() + File.separator + oraObj.name() + "_" + i + "_" + (i + objNumPerSqlFile - 1) + ".sql");
					} else {
						// 小于一页时
						sqlFile = new File(
								dirFile.getAbsoluteFile() + File.separator + oraObj.name() + "_" + i + "_" + objNames.size() + ".sql");
					}
					// Writes below append, so the file is cleared before the first object of its
					// range is written.
					sqlFile.delete();
				}
				FileUtils.writeStringToFile(sqlFile, getFormatCreateSql(conn, objName), "UTF-8",true);
			} catch (Exception e) {
				e.printStackTrace();
				info.addErr(e);
			}
			// The counter also advances when an object fails, so `getInfo` counts failed objects
			// as processed.
			finishedObjNum++;
		}
		info.addInfo("完成导出对象:" + oraObj.getDesc());
		jobStatus = JobStatus.DONE;
	}

	private List<String> getObjNames(Connection conn) throws SQLException {
		// The quoted schema literal is spliced into every query below.
		String qSchema = SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, schema);
		VersionBean dbVersion = VersionUtil.getDbVersion(conn);
		StringBuffer sql = new StringBuffer();
		if (oraObj == null) {
			throw new RuntimeException(oraObj + "不能为空");
		} else if (oraObj == OraSessionEnum.job) {
			// Legacy job numbers are cast to text so they can share one string column with
			// scheduler job names.
			sql.append("select cast(job as varchar(100)) as job_name  ");
			sql.append(String.format(" from all_jobs where   schema_user=%s ", qSchema));
			sql.append(getFilterIncludeOrExcludeSQLFragment("job"));
			sql.append("\n");
			// Scheduler jobs are added only when the database major version is above 9.
			if (dbVersion.getBigVer() > 9) {
				sql.append("union all\n");
				sql.append("select job_name  ");
				sql.append(String.format(" from all_scheduler_jobs where   owner=%s ", qSchema));
				sql.append(getFilterIncludeOrExcludeSQLFragment("job_name"));
				sql.append("\n");
			}
			return SqlQueryUtil.selectOneColumn(conn, sql.toString());
		} else if (oraObj == OraSessionEnum.type || oraObj == OraSessionEnum.mview || oraObj == OraSessionEnum.view) {
			String type = oraObj.getDbType();
			// The inner union yields two row types. Same-kind dependency edges (name,
			// referenced_name) form the first. Objects that depend on nothing of their own kind
			// form the second, marked 'OTHER' with an empty referenced name. The hierarchical walk
			// starts at the 'OTHER' roots and follows each object to those that reference it;
			// `nocycle` stops on circular references.
			sql = new StringBuffer("select NAME,REFERENCED_OWNER,REFERENCED_NAME,REFERENCED_TYPE from (");
			sql.append("SELECT  NAME,REFERENCED_OWNER,REFERENCED_NAME,'" + type + "' referenced_type from ");
			sql.append(" all_dependencies where owner=" + qSchema + " ");
			sql.append(" and type='" + type + "' and referenced_type='" + type + "'");
			sql.append(" union ");
			sql.append(
					"SELECT distinct NAME,REFERENCED_OWNER,'' as REFERENCED_NAME,'OTHER' as referenced_type from ");
			sql.append(" all_dependencies   t1 where t1.owner=" + qSchema + " ");
			sql.append(" and t1.type='" + type + "' and t1.referenced_type!= '" + type + "'");
			sql.append("and not exists ( select 1 from  ");
			sql.append(" all_dependencies   where owner=" + qSchema + " ");
			sql.append(" and type='" + type + "' and referenced_type='" + type + "' and t1.name=name  )");
			sql.append(") t ");
			sql.append(" start with t.referenced_type= 'OTHER'    ");
			sql.append(" connect by nocycle prior t.name = t.referenced_name");

			// Include/exclude filtering is applied to the wrapped result only when either list is
			// non-empty.
			if (includeList.size() != 0 || excludeList.size() != 0) {
				String sqlStr = "select * from (" + sql.toString() + ") ttt where 1=1 ";
				sql.setLength(0);
				sql.append(sqlStr);
				sql.append(getFilterIncludeOrExcludeSQLFragment("ttt.name"));
			}

			List<Map<String, Object>> typeList = SqlQueryUtil.select(conn, sql.toString());

			// The insertion order of the LinkedHashSet becomes the export order, and duplicates
			// are dropped.
			LinkedHashSet<String> set = new LinkedHashSet<String>();
			for (Map<String, Object> map : typeList) {
				String referencedType = map.get("referenced_type") + "";
				String referencedName = map.get("referenced_name") + "";

				// Referenced same-kind objects are added before any dependents, unless they are
				// excluded by name.
				if (!referencedType.equals("OTHER") && (excludeList == null || !excludeList.contains(referencedName))) {
					set.add(referencedName);
				}
			}

			for (Map<String, Object> map : typeList) {
				String name = map.get("name") + "";
				set.add(name);
			}

			// The second query finds objects of this kind that have no dependency rows at all, by
			// excluding every name already collected.
			sql.setLength(0);
			sql.append("select object_name from ");
			sql.append(String.format(" all_objects where  owner=%s ", qSchema));
			sql.append(String.format(" and object_type='%s'", type));
			sql.append(getFilterIncludeOrExcludeSQLFragment("object_name"));
			if (set.size() > 0) {
				String delimiter = "";
				Iterator<String> it = set.iterator();
				int i = 0;
				while (it.hasNext()) {
					// Oracle caps an IN list at 1000 entries, so the names are split into separate
					// NOT IN groups. For 2500 names the result is three clauses holding 1000, 1000
					// and 500 values.
					if (i % 1000 == 0) {
						delimiter = "";
						if (i != 0) {
							sql.append(")");
						}
						sql.append(" and object_name not in(");
					}
					sql.append(delimiter + "'" + it.next().replaceAll("'","''") + "'");
					delimiter = ",";
					i++;
				}
				// Closes the last open NOT IN group.
				if (!sql.toString().endsWith(")")) {
					sql.append(")");
				}
			}
			List<String> noDepList = SqlQueryUtil.selectOneColumn(conn, sql.toString());
			// Objects with no dependencies go after the ordered ones.
			set.addAll(noDepList);
			return new ArrayList<String>(set);
		} else if (oraObj == OraSessionEnum.mviewlog) {
			sql.append("select master from ");
			sql.append(String.format(" all_mview_logs where log_owner=%s ", qSchema));
			sql.append(getFilterIncludeOrExcludeSQLFragment("master"));
			// Rows come back ordered by the log table, while the values returned are the master
			// table names.
			sql.append(" order by log_table ");
			return SqlQueryUtil.selectOneColumn(conn, sql.toString());
		} else if (oraObj == OraSessionEnum.dblink) {
			sql.append("select db_link from ");
			sql.append(String.format(" all_db_links where owner=%s ", qSchema));
			sql.append(" order by db_link ");
			return SqlQueryUtil.selectOneColumn(conn, sql.toString());
		} else {
			String oraType = oraObj.getDbType();
			sql.append("select object_name from ");
			sql.append(String.format(" all_objects where  owner=%s ", qSchema));
			if (oraType != null)
				sql.append(String.format(" and object_type='%s'", oraType));
			sql.append(getFilterIncludeOrExcludeSQLFragment("object_name"));
			sql.append(" order by object_name ");
			return SqlQueryUtil.selectOneColumn(conn, sql.toString());
		}

	}

	@Override
	public LogBean getInfo() {
		if (jobStatus == JobStatus.DONE) {
			if (receStop) {
				objName = "(已手动结束导出......)";
			} else {
				objName = "(已完成导出......)";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("总共要导出的对象数为：" + objNames.size() + "\n");
		// Remaining = total minus processed. With 250 objects and 101 processed, it reports 149.
		sb.append("还未导出的对象数为：" + (objNames.size() - finishedObjNum) + "\n");
		sb.append("正在导出的对象：" + objName);
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	/**
	 * 获取带格式的创建语句
	 */
	private String getFormatCreateSql(Connection conn, String objName) throws SQLException {
		StringBuffer sb = new StringBuffer();
		// A terminating semicolon is added only if it is missing. The object comment header comes
		// first, and "\n/\n" separates this entry from the next.
		String createSql = getCreateSql(conn, objName).trim();
		if (!createSql.endsWith(";")) {
			createSql += ";";
		}
		sb.append(getObjCmt(objName));
		sb.append(createSql);
		sb.append("\n/\n");
		return sb.toString();
	}

	/**
	 * 获取创建语句
	 */
	private String getCreateSql(Connection conn, String objName) throws SQLException {
		StringBuffer sb = new StringBuffer();

		OraSessionObj oraSessionObj = new OraSessionObj(conn, schema, oraObj, objName);
		sb.append(oraSessionObj.getCreateSql());
		// 非预建的物化视图:补充索引和约束
		if (oraObj == OraSessionEnum.mview) {
			// Prebuilt materialized views are listed again on each call, once per exported object.
			List<String> mvNames = getPreMViewNames(conn);
			if (!mvNames.contains(objName)) {
				OraTable oraTable = new OraTable(conn, schema, objName);
				// Each DDL list is matched to its name list by position, so both must stay in the
				// same order for the comment headers to line up.
				List<String> indexNames = new ArrayList<String>(oraTable.getSubObjNames(TabObjEnum.INDEX));
				List<String> indexSqls = new OraIndex(conn, schema, objName, indexNames).getCreateSqls();
				for (int i = 0; i < indexSqls.size(); i++) {
					sb.append("\n/\n");
					sb.append(getObjCmt(indexNames.get(i)));
					sb.append(indexSqls.get(i) + ";");
				}

				// 多基表,或单基表且基表无主键时,补充主键约束
				List<String> baseTabNames = getMViewBaseTabNames(conn, objName);
				List<String> pkNames = new ArrayList<String>(oraTable.getSubObjNames(TabObjEnum.PK));
				if (baseTabNames.size() > 1 || baseTabNames.size() == 1
						&& new OraTable(conn, schema, baseTabNames.get(0)).getSubObjNames(TabObjEnum.PK).size() == 0) {
					List<String> pkSqls = new OraPk(conn, schema, objName, pkNames).getAlterSqls();
					for (int i = 0; i < pkSqls.size(); i++) {
						sb.append("\n/\n");
						sb.append(getObjCmt(pkNames.get(i)));
						sb.append(pkSqls.get(i) + ";");
					}
				}

				List<String> ukNames = new ArrayList<String>(oraTable.getSubObjNames(TabObjEnum.UK));
				List<String> ukSqls = new OraUK(conn, schema, objName, ukNames).getAlterSqls();
				for (int i = 0; i < ukSqls.size(); i++) {
					sb.append("\n/\n");
					sb.append(getObjCmt(ukNames.get(i)));
					sb.append(ukSqls.get(i) + ";");
				}

				List<String> ckNames = new ArrayList<String>(oraTable.getSubObjNames(TabObjEnum.CK));
				List<String> ckSqls = new OraCK(conn, schema, objName, ckNames).getAlterSqls();
				for (int i = 0; i < ckSqls.size(); i++) {
					sb.append("\n/\n");
					sb.append(getObjCmt(ckNames.get(i)));
					sb.append(ckSqls.get(i) + ";");
				}

				List<String> fkNames = new ArrayList<String>(oraTable.getSubObjNames(TabObjEnum.FK));
				List<String> fkSqls = new OraFK(conn, schema, objName, fkNames).getAlterSqls();
				for (int i = 0; i < fkSqls.size(); i++) {
					sb.append("\n/\n");
					sb.append(getObjCmt(fkNames.get(i)));
					sb.append(fkSqls.get(i) + ";");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 获取物化视图的基表列表
	 */
	private List<String> getMViewBaseTabNames(Connection conn, String objName) throws SQLException {
		// Schema and view name are quoted by `escapeQuote` before being put into the SQL literal.
		StringBuffer sql = new StringBuffer();
		sql.append("select detailobj_name from ");
		sql.append(String.format(" all_mview_detail_relations where owner='%s' and mview_name='%s' ",
				escapeQuote(schema), escapeQuote(objName)));
		return SqlQueryUtil.selectOneColumn(conn, sql.toString());
	}

	/**
	 * 获取预建物化视图列表
	 */
	private List<String> getPreMViewNames(Connection conn) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append(String.format("select mview_name from all_mviews where owner='%s' and build_mode = 'PREBUILT'",
				escapeQuote(schema)));
		return SqlQueryUtil.selectOneColumn(conn, sql.toString());
	}

	// 转义SQL字符串中的单引号
	private static String escapeQuote(String s) {
		// Doubles each single quote so the value stays inside a SQL string literal; null is
		// returned unchanged.
		return s == null ? null : s.replace("'", "''");
	}

	@Override
	public DefaultCase getDefaultCase() {
		// Oracle keeps unquoted identifiers in upper case.
		return DefaultCase.UPPER;
	}

}
