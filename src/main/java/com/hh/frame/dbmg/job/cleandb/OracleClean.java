/*
 * Drops every object of the chosen kinds from one Oracle schema, one kind at a time. For each kind
 * it lists names through OraSession, turns each name into a DROP or job-removal statement, and
 * runs them as one batch on the shared connection, logging progress through the inherited info
 * log. getCleanSchemaAllEnum supplies the default order of kinds, and cleanSchemaObj walks
 * whatever array it is given. The inherited receStop flag is polled after each kind, so a stop
 * takes effect only between kinds. After all kinds finish, the recycle bin is purged on database
 * versions above 9.
 */
package com.hh.frame.dbmg.job.cleandb;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.ora.OraSession;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import com.hh.frame.dbobj2.version.VersionBean;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class OracleClean extends AbsClean {

	/**
	 * @param jdbcBean
	 *            数据库连接
	 * @throws Exception
	 */
	public OracleClean(JdbcBean jdbcBean, LogBean info) throws Exception {
		super(jdbcBean, info);
	}

	@Override
	public Enum<?>[] getCleanSchemaAllEnum() {
		// Kinds are processed in this array order, materialized views first and views last; a
		// caller may pass a different array to cleanSchemaObj.
		return new OraSessionEnum[] { OraSessionEnum.mview,OraSessionEnum.table,OraSessionEnum.job,OraSessionEnum.function,OraSessionEnum.procedure,
				OraSessionEnum.pack,OraSessionEnum.type,OraSessionEnum.dblink,OraSessionEnum.sequence,OraSessionEnum.trigger,OraSessionEnum.synonym, OraSessionEnum.view
		};
	}

	@Override
	public void cleanSchemaObj(Connection conn, String schemaName, Enum<?>[] oraSessionEnums) throws Exception {
		for (Enum<?> sessionEnum : oraSessionEnums) {
			OraSessionEnum oraSessionEnum = (OraSessionEnum) sessionEnum;
			info.addInfo("开始清空" + oraSessionEnum.getDesc());
			// A new OraSession is built for every kind, over the same connection and schema.
			OraSession oraSession = new OraSession(conn, schemaName);
			LinkedHashSet<String> objList = oraSession.getSubObjNames(oraSessionEnum);
			info.addInfo(oraSessionEnum.getDesc() + "共" + objList.size() + "个");
			info.addInfo("正在清理" + oraSessionEnum.getDesc() + "......");
			List<String> sqlList = new ArrayList<>();
			switch (oraSessionEnum) {
				case mviewlog:
					sqlList = objList.stream().map(objName->{
						// Only the part before the first comma of each listed name is used as the
						// table the log is on, e.g. "T1,X" gives table T1.
						objName = objName.split(",")[0];
						return String.format("drop %s ON %s", oraSessionEnum.getDbType(),  SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, schemaName) + "." + SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, objName));
					}).collect(Collectors.toList());
					break;
				case job:
					sqlList = objList.stream().map(objName->{
						// Numeric names are treated as DBMS_JOB job numbers, e.g. "42" gives
						// dbms_job.remove(42) followed by a commit; any other name is dropped as a
						// scheduler job qualified by the schema.
						if(StringUtils.isNumeric(objName)){
							return String.format("begin dbms_job.remove(%s); commit; end;",objName);
						}else{
							return String.format("begin dbms_scheduler.drop_job('%s');end;",  SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, schemaName) + "." + SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, objName));
						}
					}).collect(Collectors.toList());
					break;
				case table:
					// cascade constraints lets a table be dropped even while foreign keys in other
					// tables still point at it.
					sqlList = objList.stream().map(objName->String.format("drop %s %s cascade constraints", oraSessionEnum.getDbType(), SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, schemaName) + "." + SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, objName))).collect(Collectors.toList());
					break;
				case type:
					// force drops the type even when other types or tables depend on it.
					sqlList = objList.stream().map(objName->String.format("drop %s %s force", oraSessionEnum.getDbType(), SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, schemaName) + "." + SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, objName))).collect(Collectors.toList());
					break;
				case dblink:
					// Database links are dropped by name alone, without the schema prefix used for
					// the other kinds.
					sqlList = objList.stream().map(objName->String.format("drop %s %s ", oraSessionEnum.getDbType(), SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, objName))).collect(Collectors.toList());
					break;
				default:
					sqlList = objList.stream().map(objName->String.format("drop %s %s", oraSessionEnum.getDbType(), SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, schemaName) + "." + SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, objName))).collect(Collectors.toList());
					break;
			}
			// A kind with no objects issues no batch.
			if(sqlList.size() > 0)
				SqlExeUtil.batchExecute(conn,sqlList);
			info.addInfo("完成清空" + oraSessionEnum.getDesc());
			// Checked only after the kind's batch has run, so the current kind always finishes,
			// and returning here also skips the recycle bin purge below.
			if(this.receStop){
				return;
			}
		}
		VersionBean dbVersion = VersionUtil.getDbVersion(conn);
		// Only major versions above 9 purge, e.g. 10 or 11 pass and 9 does not.
		if (dbVersion.getBigVer() > 9 ){
			SqlExeUtil.executeUpdate(conn,"purge recyclebin");
		}
	}

}
