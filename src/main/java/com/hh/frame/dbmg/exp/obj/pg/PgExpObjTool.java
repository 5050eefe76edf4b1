/*
 * Exports the definitions of one kind of catalog object (functions, trigger functions, procedures,
 * materialized views, views, types or sequences) from one schema into numbered SQL files. expObj
 * first calls getObjNames to read oid/name rows from the system catalogs. It then deletes earlier
 * files of the same kind and appends each object's generated create statement, putting
 * objNumPerSqlFile objects in each file. objName, finishedObjNum and objNames are written during
 * the export and read by getInfo, which can be polled to build a progress report.
 */
package com.hh.frame.dbmg.exp.obj.pg;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpObj;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.hhdb.HHdbSessionEnum;
import com.hh.frame.dbobj2.hhdb.HHdbSessionObj;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class PgExpObjTool extends AbsExpObj {
	protected HHdbSessionEnum pgObj;// 数据库对象类型
	/**
	 * Batch size; expObj also uses it to decide where each file starts and what range its name
	 * carries.
	 */
	protected Integer objNumPerSqlFile = 100;// 100个对象导出到一个sql文件中
	
	/**
	 * Progress label: expObj sets it to each object's name, and getInfo replaces it with a
	 * finished or stopped label once the job is DONE.
	 */
	private String objName = "(正在初始化对象信息......)";
	private Integer finishedObjNum = 0;

	private List<Map<String, Object>> objNames = new ArrayList<Map<String, Object>>();
	/**
	 * Concatenated in front of catalog suffixes such as _proc, _class and _namespace, so its
	 * string form picks which catalog tables are queried.
	 */
	public HHdbPgsqlPrefixEnum prefix = HHdbPgsqlPrefixEnum.pg;

	/**
	 * 构造器
	 * 
	 * @param dirFile    导出sql的文件目录
	 * @param schema 导出sql表结构的schema
	 * @param pgObj  数据库对象类型
	 * @throws Exception
	 */
	public PgExpObjTool(File dirFile, String schema, HHdbSessionEnum pgObj) throws Exception {
		super(dirFile, schema);
		this.pgObj = pgObj;

	}

	public void expObj(Connection conn) {
		try {
			jobStatus = JobStatus.RUNNING;
			info.addInfo("开始导出对象:" + pgObj);
			objNames = getObjNames(conn);
			// 先把以前备份的同类型SQL文件删除
			File[] files = dirFile.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.startsWith(pgObj.name() + "_");
				}
			});
			// listFiles returns null when dirFile is not a readable directory.
			if (files != null) {
				for (File f : files) {
					FileUtils.forceDelete(f);
				}
			}
			
			// 导出对象
			for (int i = 1; i <= objNames.size(); i++) {
				Map<String, Object> map = objNames.get(i - 1);
				if (receStop) {// 是否被手动停止
					info.addInfo("手动结束" + pgObj + "-导出");
					break;
				}
				// i % n == 1 holds at 1, n+1, 2n+1, and so on, so a new file is opened at the
				// first object of each batch.
				if (i % objNumPerSqlFile == 1) {// 每objNumPerSqlFile个object导出到一个SQL文件中
					// With 250 objects and a batch of 100: i=1 gives _1_100, i=101 gives _101_200
					// (101 <= 150), and i=201 fails the test, so the last file is _201_250.
					if (i <= objNames.size() - objNumPerSqlFile) {// 文件名标明该文件中对象的起止序号
						sqlFile = new File(dirFile.getAbsoluteFile() + File.separator + pgObj.name() + "_" + i + "_"
								+ (i + objNumPerSqlFile - 1) + ".sql");
					} else {
						sqlFile = new File(dirFile.getAbsoluteFile() + File.separator + pgObj.name() + "_" + i + "_"
								+ (objNames.size()) + ".sql");
					}
					// 删除原来的SQL文件
					sqlFile.delete();
				}
				// Appends in UTF-8. objName is assigned inside the argument list, so getInfo
				// already shows this object while its SQL is being fetched.
				FileUtils.writeStringToFile(sqlFile,
						getCreateSql(conn, objName = map.get("name") + "", map.get("oid") + ""), "UTF-8", true);
				finishedObjNum++;
			}
			info.addInfo("完成导出对象:" + pgObj);
			jobStatus = JobStatus.DONE;
		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e);
			jobStatus = JobStatus.DONE;
		}
	}

	/**
	 * Builds one catalog query per object kind, filtered by schema name, and returns rows with
	 * "oid" and "name" columns. Throws if pgObj is null.
	 */
	public List<Map<String, Object>> getObjNames(Connection conn) throws SQLException {
		if (pgObj == null)
			throw new RuntimeException(pgObj + "不能为空");
		StringBuffer sql = new StringBuffer();
		// All three kinds come from the proc catalog, minus C-language entries. They are told
		// apart by result type or prokind.
		if (pgObj == HHdbSessionEnum.function || pgObj == HHdbSessionEnum.trigger||pgObj == HHdbSessionEnum.procedure) {
			String version = (String) SqlQueryUtil.select(conn, "select version();").get(0).get("version");
			// Takes the text between the first space and the first dot; for example, "PostgreSQL
			// 12.3 on ..." yields "12".
			String majorVersion = version.substring(version.indexOf(" ") + 1, version.indexOf("."));

			sql.append("select p.oid,p.proname as name from " + prefix + "_proc p left join " + prefix
					+ "_language lng on lng.oid=p.prolang ");
			sql.append("where lng.lanname not in ('c') and  p.pronamespace IN (select oid from " + prefix
					+ "_namespace where nspname='" + escapeLiteral(this.schema) + "') ");
			
			if (pgObj == HHdbSessionEnum.function){
				sql.append("and " + prefix + "_get_function_result(p.oid) not in ('trigger')");
			}else if (pgObj == HHdbSessionEnum.trigger){
				sql.append("and " + prefix + "_get_function_result(p.oid) = 'trigger'");
			}else {
				// Below major version 11, procedures are skipped with an empty list, except when
				// the version string contains "9.4.5".
				if (Integer.parseInt(majorVersion)<11 && !version.contains("9.4.5"))
					return new ArrayList<>();//版本11之前不支持procedure
				sql.append("and p.prokind = 'p'");
			}
		} else if (pgObj == HHdbSessionEnum.mview) {
			sql.append("select c.oid,c.relname as name from " + prefix);
			sql.append("_class c, " + prefix + "_namespace nsp ");
			sql.append("where nsp.nspname='" + escapeLiteral(this.schema) + "' AND c.relnamespace = nsp.oid AND c.relkind = 'm' ");
		} else if (pgObj == HHdbSessionEnum.view) {
			sql.append("select c.oid,c.relname as name from " + prefix + "_class c, " + prefix + "_namespace nsp ");
			sql.append("where nsp.nspname='" + escapeLiteral(this.schema) + "' AND c.relnamespace = nsp.oid AND c.relkind = 'v' ");
		} else if (pgObj == HHdbSessionEnum.type) {
			// Composite types are matched to their class row with relkind 'c'. The UNION adds
			// domains, enums, ranges and pseudo-types, whose oid comes from the type row itself.
			sql.append("SELECT c.oid,t.typname as name FROM " + prefix + "_type t, " + prefix
					+ "_class c WHERE t.typnamespace IN (select oid from " + prefix + "_namespace where nspname='"
					+ escapeLiteral(this.schema) + "') AND t.typrelid = c.oid AND t.typtype = 'c' AND c.relkind = 'c' ");
			sql.append("UNION SELECT d.oid,d.typname as name FROM " + prefix + "_type d  WHERE d.typnamespace IN (select oid from " + prefix
					+ "_namespace where nspname='" + escapeLiteral(this.schema) + "') AND d.typtype IN ('d', 'e','r','p')");
		} else if (pgObj == HHdbSessionEnum.sequence) {
			sql.append("select c.oid,c.relname as name from " + prefix);
			sql.append("_class c, " + prefix + "_namespace nsp ");
			sql.append("where nsp.nspname='" + escapeLiteral(this.schema) + "' AND c.relnamespace = nsp.oid AND c.relkind = 'S' ");
		}
		// Any other kind produces no query and an empty list.
		if (sql.length() == 0)
			return new ArrayList<Map<String, Object>>();
		return SqlQueryUtil.select(conn, sql.toString());
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeLiteral(String value) {
		// Doubling single quotes keeps a schema name such as a'b inside the string literal; null
		// passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	public LogBean getInfo() {
		if (jobStatus == JobStatus.DONE) {
			if (receStop)
				objName = "(已手动结束导出......)";
			else
				objName = "(已完成导出......)";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("总共要导出的对象数为：" + objNames.size() + "\n");
		// The remaining count is the listed total minus the objects already written, so it also
		// stays above zero after a manual stop.
		sb.append("还未导出的对象数为：" + (objNames.size() - finishedObjNum) + "\n");
		sb.append("正在导出的对象：" + objName + "\n");
		sb.append('\n');
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	/**
	 * Each object's block is the comment header from getObjCmt, then the create SQL, then a line
	 * holding only "/" as a statement separator.
	 */
	private String getCreateSql(Connection conn, String name, String id) throws SQLException {
		HHdbSessionObj hhdbs = new HHdbSessionObj(conn,schema,name, id, pgObj, prefix);
		StringBuffer sb = new StringBuffer();
		sb.append(this.getObjCmt(name));
		sb.append(hhdbs.getCreateSql());
		sb.append("\n/\n");
		return sb.toString();
	}

	public DefaultCase getDefaultCase() {
		return DefaultCase.NONE;
	}
}
