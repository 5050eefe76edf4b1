/*
 * Clears a PostgreSQL-family database through catalog views named by a configurable prefix,
 * working on either one schema or, with cleanAll, the whole database. In cleanAll mode each schema
 * other than public is dropped with cascade, and the per-kind cleanup then runs on public.
 * Per-kind cleanup lists names through HHdbSession, builds DROP statements, and runs them one at a
 * time in two passes: failures from the first pass are retried once, which gives objects held by
 * dependents dropped later in that pass a second chance. Known failure messages are logged as
 * information and all others go to the error log. The inherited receStop flag is polled after each
 * schema and before each kind.
 */
package com.hh.frame.dbmg.job.cleandb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.hhdb.HHdbDatabase;
import com.hh.frame.dbobj2.hhdb.HHdbSchema;
import com.hh.frame.dbobj2.hhdb.HHdbSession;
import com.hh.frame.dbobj2.hhdb.HHdbSessionEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PgsqlClean extends AbsClean {
	/**
	 * Prefix of the catalog views, e.g. pg makes getTableList read pg_tables, pg_namespace,
	 * pg_class and pg_inherits.
	 */
	protected HHdbPgsqlPrefixEnum prefix = HHdbPgsqlPrefixEnum.pg;
	/**
	 * When true, the given schema is ignored: all other schemas are dropped and the per-kind stage
	 * works on public.
	 */
	protected Boolean cleanAll = false;

	public PgsqlClean(JdbcBean jdbcBean,  LogBean info,boolean cleanAll) throws Exception {
		// Uses the pg prefix.
		this(jdbcBean,  info,"pg", cleanAll);
	}

	/**
	 * @param prefix
	 *            HHdb Pgsql 前缀
	 * */
	public PgsqlClean(JdbcBean jdbcBean,  LogBean info, String prefix, boolean cleanAll) throws Exception {
		super(jdbcBean, info);
		// valueOf throws IllegalArgumentException when the string is not the name of an enum
		// constant.
		this.prefix = HHdbPgsqlPrefixEnum.valueOf(prefix);
		this.cleanAll = cleanAll;
	}

	@Override
	public Enum<?>[] getCleanSchemaAllEnum() {
		return new Enum<?>[] { HHdbSessionEnum.table,HHdbSessionEnum.view, HHdbSessionEnum.mview,
				HHdbSessionEnum.type,HHdbSessionEnum.function, HHdbSessionEnum.sequence, HHdbSessionEnum.procedure };
	}

	@Override
	public void cleanSchemaObj(Connection conn, String schemaName, Enum<?>[] sessionEnums) throws Exception {
		if (this.cleanAll) {
			info.addInfo("开始删除所有非public模式和public模式下数据");
			// 删除所有非 public模式
			List<Map<String,String>> schemaList = new HHdbDatabase(conn, null, this.prefix).getAllSchema();
			info.addInfo("共需删除 " + schemaList.size() + "个模式及数据......");
			for (Map<String,String> schemaMap : schemaList) {
				String currentSchema = schemaMap.get("name");
				// public is kept because the second stage clears its objects instead of dropping
				// the schema.
				if (currentSchema.equals("public")) {
					continue;
				}
				info.addInfo("正在删除 " + currentSchema + "  模式及数据......");
				// Embedded double quotes are doubled inside the quoted identifier, e.g. a"b
				// becomes "a""b".
				String dropSql = "drop schema \"" + currentSchema.replace("\"", "\"\"") + "\" cascade";
				try {
					SqlExeUtil.executeUpdate(conn,dropSql);
				} catch (Exception e) {
					// Failures are matched on message text. Extension dependencies,
					// system-required objects, schemas already removed by an earlier cascade and
					// pldbgapi messages are logged as info and the loop goes on; any other failure
					// goes to the error log.
					if (e.getMessage().contains("drop extension")) {
						this.info.addInfo("扩展依赖,不能删除：" + e.getMessage());
					}else if (e.getMessage().contains("required by the database system")) {
						this.info.addInfo("系统函数,不能删除：" + e.getMessage());
					}else if (e.getMessage().contains("does not exist")) {
						this.info.addInfo("被级联删除,无需再删除");
					} else if(StringUtils.containsAny(e.getMessage(), " pldbgapi ")) {
						this.info.addInfo(e.getMessage());
					}else{
						this.info.addErr("执行:" + dropSql + "  失败");
						this.info.addErr(e);
						e.printStackTrace();
					}
				}
				info.addInfo("完成删除 " + currentSchema + "  模式及数据");
				if (this.receStop) {
					return;
				}
			}
			// 接着清理public模式下的对象
			schemaName = "public";
		}
		
		info.addInfo("开始清理指定模式"+ schemaName + "模式下数据");
		// Built after schemaName is final, so in cleanAll mode the session points at public.
		HHdbSession hHdbSession = new HHdbSession(conn,schemaName,this.prefix);
		for (Enum sessionEnum : sessionEnums) {
			if (this.receStop) {
				return;
			}
			HHdbSessionEnum objEnum = (HHdbSessionEnum) sessionEnum;
			LinkedHashSet<String> objList = hHdbSession.getSubObjNames(objEnum);
			info.addInfo(objEnum.getDesc() + "共" + objList.size() + "个");
			info.addInfo("正在清理" + objEnum.getDesc() + "......");
			List<String> sqlList;
			switch (objEnum) {
				case function:
				case procedure:
					HHdbSchema hHdbSchema = new HHdbSchema(conn, schemaName, prefix);
					List<Map<String,String>> childList = hHdbSchema.getChildList(objEnum);
					// Each routine row carries prokind, function_name and arguments. prokind p
					// gives drop procedure, a gives drop aggregate, and any other value or a
					// missing prokind gives drop function; each statement includes the argument
					// list so that overloads are told apart.
					sqlList = childList.stream().map(map->{
						if(map.get("prokind") != null){
							if(map.get("prokind").equalsIgnoreCase("p")){
								return String.format("drop  procedure  \"%s\"(%s) %s", map.get("function_name"),map.get("arguments"), this.isCascade?"cascade":"");
							}else if(map.get("prokind").equalsIgnoreCase("a")){
								// An aggregate with blank arguments is written with *, e.g. drop
								// aggregate "agg"(*).
								return String.format("drop  aggregate  \"%s\"(%s) %s", map.get("function_name"),StringUtils.isBlank(map.get("arguments"))?"*":map.get("arguments"), this.isCascade?"cascade":"");
							}else{
								return String.format("drop function \"%s\"(%s) %s ", map.get("function_name"),map.get("arguments"),this.isCascade ? "cascade" : "");
							}
						}else{
							return String.format("drop function \"%s\"(%s) %s ", map.get("function_name"),map.get("arguments"),this.isCascade ? "cascade" : "");
						}

					}  ).collect(Collectors.toList());
				break;
				case table:
					//需要对分区和继承关系进行处理
					objList = new LinkedHashSet<>(getTableList(conn, schemaName));
				default:
					sqlList = objList.stream().map(name -> {
						return String.format("drop %s \"%s\" %s", objEnum.getDbType(), name, this.isCascade ? "cascade" : "");
					}).collect(Collectors.toList());
					break;
			}

			// First pass: each statement runs on its own so one failure does not stop the rest,
			// and each failed statement is kept for a retry.
			List<String> errSql = new ArrayList<>();
			for (String sql : sqlList) {
				try {
					SqlExeUtil.executeUpdate(conn,sql);
				} catch (Exception e) {
					errSql.add(sql);
				}
			}

				// Second pass retries first-pass failures once, after the objects they depended on
				// may be gone; a "not exist" message here means a cascade has already removed the
				// object.
				for (String sql : errSql) {
					try {
						SqlExeUtil.executeUpdate(conn,sql);
					} catch (Exception e) {
						if (e.getMessage().contains("drop extension")) {
							this.info.addInfo("扩展依赖,不能删除：" + e.getMessage());
						}else if (e.getMessage().contains("required by the database system")) {
							this.info.addInfo("系统函数,不能删除：" + e.getMessage());
						}else if (e.getMessage().contains("not exist")) {
							this.info.addInfo("被级联删除,无需再删除");
						} else if(StringUtils.containsAny(e.getMessage(), " pldbgapi ")) {
							this.info.addInfo(e.getMessage());
						}else{
							this.info.addErr("执行:" + sql + "  失败");
							this.info.addErr(e);
							e.printStackTrace();
						}
					}
				}

			info.addInfo("完成清空" + objEnum.getDesc());
		}
	}


	/**
	 * Returns the schema's table names from the prefix_tables view, minus every name belonging to
	 * a child that inherits, through prefix_inherits, from a parent in this schema, so partitions
	 * and child tables are not listed separately from their parents. The schema name is inserted
	 * twice with single quotes doubled, e.g. o'k becomes o''k.
	 */
	private List<String> getTableList(Connection conn, String schemaName) throws SQLException {
		StringBuffer sql = new StringBuffer("select tablename from " + this.prefix + "_tables where schemaname='%s' and tablename not in(");
		sql.append("select  relname  from  (");
		sql.append("select t3.inhrelid,t1.nspname from  ");
		sql.append(this.prefix + "_namespace t1," + this.prefix + "_class t2," + this.prefix + "_inherits t3");
		sql.append("  where t1.oid=t2.relnamespace and t2.oid=t3.inhparent and t1.nspname='%s'");
		sql.append(") a," + this.prefix + "_class b  where a.inhrelid=b.oid");
		sql.append(")");
		return SqlQueryUtil.selectOneColumn(conn, String.format(sql.toString(), schemaName.replaceAll("'", "''"), schemaName.replaceAll("'", "''")));
	}
}
