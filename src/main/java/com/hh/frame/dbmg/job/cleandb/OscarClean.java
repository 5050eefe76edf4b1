/*
 * Drops the objects of chosen kinds from one Oscar schema. It builds per-kind DROP statements from
 * the names listed by a single OscarSession and runs each kind as one batch on the shared
 * connection. getCleanSchemaAllEnum gives the default order, and cleanSchemaObj checks the
 * inherited receStop flag before each kind, so a stop lands between kinds. Functions are handled
 * separately: their signatures are rebuilt from argument type OIDs so the DROP statement can name
 * the argument types. The inherited isCascade flag decides whether CASCADE is appended for
 * functions, tables, views, sequences and procedures.
 */
package com.hh.frame.dbmg.job.cleandb;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.dbobj2.oscar.OscarObjSqlUtil;
import com.hh.frame.dbobj2.oscar.OscarSession;
import com.hh.frame.dbobj2.oscar.OscarSessionEnum;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class OscarClean extends AbsClean {

	/**
	 * @param jdbcBean
	 *            数据库连接
	 * @throws Exception
	 */
	public OscarClean(JdbcBean jdbcBean, LogBean info) throws Exception {
		super(jdbcBean, info);
	}

	@Override
	public Enum<?>[] getCleanSchemaAllEnum() {
		// Kinds are processed in this order: triggers come before tables, type and package bodies
		// come before their specs, and jobs and database links come last.
		return new Enum<?>[]{	OscarSessionEnum.mview, OscarSessionEnum.trigger,OscarSessionEnum.table,	OscarSessionEnum.synonym,
			    OscarSessionEnum.mviewlog,OscarSessionEnum.view,OscarSessionEnum.function,OscarSessionEnum.procedure,OscarSessionEnum.sequence,
				OscarSessionEnum.typebody,OscarSessionEnum.type,OscarSessionEnum.packbody,OscarSessionEnum.pack,OscarSessionEnum.job,OscarSessionEnum.dblink
			};
	}

	@Override
	public void cleanSchemaObj(Connection conn, String schemaName, Enum<?>[] sessionEnums) throws Exception {
		// One session serves every kind, since neither the connection nor the schema changes
		// inside the loop.
		OscarSession oscarSession = new OscarSession(conn, schemaName);
		for (Enum<?> sessionEnum : sessionEnums) {
			if (this.receStop) {
				return;
			}
			OscarSessionEnum object = (OscarSessionEnum) sessionEnum;
			LinkedHashSet<String> objList = oscarSession.getSubObjNames(object);
			info.addInfo("需要清理的" + object.getDesc() + "共" + objList.size() + "个");
			info.addInfo("正在清理" + object.getDesc());
			List<String> sqlList = new ArrayList<String>();
			switch (object) {
			case mview:
				sqlList = objList.stream().map(name -> {
					// Qualified with both schema and name because the batch for this kind runs
					// while search_path is set to public.
					return String.format("DROP MATERIALIZED VIEW  \"%s\".\"%s\"", schemaName, name);
				}).collect(Collectors.toList());
				break;
			case mviewlog:
				sqlList = objList.stream().map(name -> {
					return String.format("DROP MATERIALIZED VIEW LOG ON \"%s\"", name);
				}).collect(Collectors.toList());
				break;
			case function:
				// The listed names are not used here; every function comes from getAllFunction,
				// together with its name and its space-separated argument type OIDs.
				List<Map<String, Object>> funList = oscarSession.getAllFunction();
				for (Map<String, Object> fun : funList) {
					StringBuffer funName = new StringBuffer();
					funName.append(fun.get("name"));
					String proargtypes = fun.get("proargtypes").toString();
					// An empty OID string yields no arguments, giving e.g. DROP FUNCTION "f"().
					// Otherwise "23 25" splits into two OIDs, each mapped to a type name by a
					// lookup on the connection, and the names are joined with commas.
					String[] typeOids = proargtypes.isEmpty() ? new String[0] : proargtypes.split(" ");
					boolean first = true;
					StringBuffer param = new StringBuffer();
					for (String typeOid : typeOids) {
						String type = OscarObjSqlUtil.getTypeByOid(conn, Integer.parseInt(typeOid));
						if(!first){
							param.append(",");
						}
						first = false;
						param.append(type);
					}
					sqlList.add(String.format("DROP FUNCTION \"%s\"(%s) %s", funName.toString(),param.toString(),this.isCascade?"CASCADE":""));
				}
				break;
			case dblink:
				sqlList = objList.stream().map(name -> {
					return String.format("DROP DATABASELINK \"%s\"", name);
				}).collect(Collectors.toList());
				break;
			case job:
				sqlList = objList.stream().map(name -> {
					// Job names are passed unquoted as the argument to dbms_job.remove.
					return String.format("EXEC public.dbms_job.remove(%s)", name);
				}).collect(Collectors.toList());
				break;
			case table:
			case view:
			case sequence:
			case procedure:
				sqlList = objList.stream().map(name -> {
					// CASCADE is appended only when isCascade is set; otherwise the statement
					// simply ends with a trailing space.
					return String.format("DROP %s \"%s\" %s", object.getDbType(), name,this.isCascade?"CASCADE":"");
				}).collect(Collectors.toList());
				break;
			default:
				sqlList = objList.stream().map(name -> {
					return String.format("DROP %s \"%s\"", object.getDbType(), name);
				}).collect(Collectors.toList());
				break;
			}
			// search_path is switched to public for the materialized view batch and then set back
			// to the schema, so later kinds resolve their unqualified names against the schema.
			if(object == OscarSessionEnum.mview){
				SqlExeUtil.executeUpdate(conn, "set search_path to public");
				SqlExeUtil.batchExecute(conn,sqlList);
				SqlExeUtil.executeUpdate(conn, "set search_path to " + schemaName);
			}else{
				SqlExeUtil.batchExecute(conn,sqlList);
			}
			
			info.addInfo("完成清空" + object.getDesc());
		}
	}

}
