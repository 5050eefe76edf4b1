/*
 * Exports one kind of schema object, chosen by oscarObj, into SQL files that each hold at most
 * objNumPerSqlFile objects and are named KIND_first_last.sql. expObj loads oid/name rows from
 * getObjNames and deletes every file in dirFile that starts with "KIND_". It then appends the DDL
 * from getCreateSql for each row, opening a new file at each batch boundary. objName and
 * finishedObjNum hold progress for getInfo, and receStop ends the loop early.
 */
package com.hh.frame.dbmg.exp.obj.oscar;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpObj;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.oscar.OscarSessionEnum;
import com.hh.frame.dbobj2.oscar.OscarSessionObj;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class OscarExpObjTool extends AbsExpObj {
	protected OscarSessionEnum oscarObj;
	/**
	 * Batch size: how many objects go into each generated file.
	 */
	protected Integer objNumPerSqlFile = 100;
	/**
	 * 当前正在导出的对象
	 */
	private String objName = "(正在初始化对象信息......)";
	/**
	 * 已经导出的完成对象个数
	 */
	private Integer finishedObjNum = 0;
	/**所有对象的集合*/
	private List<Map<String, Object>> objNames = new ArrayList<Map<String, Object>>();
	
	/**
	 * 方法描述：构建导出对象工具
	 * @param dirFile
	 * @param schema
	 * @param oscarObj
	 * @throws Exception 
	 */
	public OscarExpObjTool(File dirFile,String schema, OscarSessionEnum oscarObj) throws Exception {
		super(dirFile, schema);
		this.oscarObj = oscarObj;
	}
	
	/**
	 * 方法描述：构建导出对象工具
	 * @param dirFile
	 * @param schema
	 * @param oscarObj
	 * @param includeList 
	 * @param excludeList 
	 * @throws Exception
	 */
	public OscarExpObjTool(File dirFile,String schema, OscarSessionEnum oscarObj, List<String> includeList, 
			 List<String> excludeList) throws Exception {
		super(dirFile, schema, includeList, excludeList);
		this.oscarObj = oscarObj;
	}

	@Override
	public void expObj(Connection conn) {
		try {
			jobStatus = JobStatus.RUNNING;
			info.addInfo("开始导出对象:"+this.oscarObj);
			//获取对象名称
			objNames = getObjNames(conn);
			//步骤1：删除该相关对象文件
			File[] files = dirFile.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith(oscarObj.name()+"_");
				}
			});
			// listFiles returns null when dirFile is not a readable directory, and in that case
			// nothing is deleted.
			if(files != null) {
				for(File f:files) {
					FileUtils.forceDelete(f);
				}
			}
			//步骤2：导出该对象创建DDL语句
			for (int i = 1; i <= objNames.size(); i++) {
				Map<String, Object> map = objNames.get((i - 1));
				if(receStop) {
					info.addInfo("手动结束"+this.oscarObj+"-导出");
					break;
				}
				// The file name's upper bound is the batch end, or the list size for the final
				// partial batch. With 250 objects this gives _1_100, _101_200 and _201_250.
				if(i % objNumPerSqlFile == 1) {
					if(i <= objNames.size() - objNumPerSqlFile) {
						this.sqlFile = new File(this.dirFile.getAbsoluteFile() + File.separator + 
								this.oscarObj.name()+"_"+i+"_"+(i+objNumPerSqlFile-1) +".sql");
					} else {
						this.sqlFile = new File(this.dirFile.getAbsoluteFile() + File.separator + 
								this.oscarObj.name()+"_"+i+"_"+objNames.size() +".sql");
					}
					// The new batch file is cleared because each object is then appended to it.
					this.sqlFile.delete();
				}
				// objName is assigned inside the call, so progress shows the object before its DDL
				// is fetched. A missing oid arrives as the text "null".
				FileUtils.writeStringToFile(this.sqlFile, getCreateSql(conn, objName = map.get("name") + "",
						map.get("oid") + ""), "UTF-8", true);
				finishedObjNum++;
			}
			info.addInfo("完成导出对象:"+this.oscarObj);
			jobStatus = JobStatus.DONE;
		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e);
			jobStatus = JobStatus.DONE;
		}
	}
	
	/**
	 * 方法描述：根据对象类型获取对应OID和名称查询SQL
	 * @param conn
	 * @throws SQLException 
	 */
	public List<Map<String, Object>> getObjNames(Connection conn) throws SQLException {
		// Fails at once when no object kind was set.
		if(this.oscarObj == null) {
			throw new RuntimeException(this.oscarObj+"不能为空");
		}
		StringBuffer sql = new StringBuffer();
		String colName = "";
		// Each case builds a query returning the columns oid and name, with a %s that the schema
		// fills later. colName is the column that the include/exclude filter tests.
		switch (this.oscarObj) {
			case procedure:
			case function:
				sql.append("select p.oid,p.proname as name from sys_proc p left join sys_language lng on lng.oid=p.prolang ");
				sql.append("where lng.lanname not in ('c','internal') and  p.pronamespace IN (select oid from sys_namespace where nspname='%s') ");
				if(this.oscarObj == OscarSessionEnum.function) {
					sql.append("and p.proisfunc = 1");
				}else {
					// After String.format, '%%' becomes '%'. Procedures named like Trig_ are left
					// out here because the trigger case lists them.
					sql.append("and p.proname not like 'Trig_%%' and p.proisfunc = 0");
				}
				colName = "p.proname";
				break;
			case trigger:
				// The returned oid is the trigger's own oid, reached through the trigger function
				// it calls.
				sql.append("select t.oid,t.tgname as name from sys_proc p left join sys_language lng on lng.oid=p.prolang ");
				sql.append("left join sys_trigger t on t.tgfoid = p.oid ");
				sql.append("where lng.lanname not in ('c','internal') and  p.pronamespace in (select oid from sys_namespace where nspname='%s')");
				sql.append(" and p.proname like 'Trig_%%' and p.proisfunc = 0");
				colName = "t.tgname";
				break;
			case mview:
                sql.append("select c.oid,c.relname as name from sys_class c, sys_namespace nsp ");
                sql.append("where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND c.relkind = 'm' ");
                colName = "c.relname";
			    break;
			case view:
			    sql.append("select c.oid,c.relname as name from sys_class c, sys_namespace nsp ");
                sql.append("where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND c.relkind = 'v' ");
			     colName = "c.relname";
			    break;
			case type:
				sql.append("SELECT d.oid,d.typname as name FROM sys_type d ");
				sql.append(" WHERE d.typnamespace IN (select oid from sys_namespace where nspname='%s') AND d.typtype != 'b'");
				colName = "d.typname";
				break;
			case typebody:
				sql.append("SELECT distinct d.oid,d.typname as name FROM sys_type d,sys_source s ");
				sql.append(" WHERE d.oid = s.oid and s.type = 'TYPEBODY' and d.typnamespace IN (select oid from sys_namespace where nspname='%s') AND d.typtype != 'b'");
				colName = "d.typname";
				break;
			case sequence:
				sql.append("select c.oid,c.relname as name from sys_class c, sys_namespace nsp ");
                sql.append("where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND c.relkind = 'S' ");
                colName = "c.relname";
				break;
			case synonym:
				sql.append("select c.oid,c.relname as name from sys_class c, sys_namespace nsp ");
                sql.append("where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND c.relkind = 'y' ");
                colName = "c.relname";
			    break;
			case dblink:
				// This query has no %s, so the schema argument to format is ignored. Links are
				// taken for the current user, and the owner value stands in as oid.
				sql.append("select owner as oid,db_link as name from sys_dblinks where owner = current_user");
				colName = "db_link";
				break;
			case mviewlog:
				sql.append("select c.oid,m.mastername as name from sys_class c, sys_namespace nsp");
                sql.append(",SYS_MLOGS m ");
                sql.append("where nsp.nspname='%s' AND c.relnamespace = nsp.oid and m.mlogoid = c.oid AND c.relkind = 'l' ");
                colName = "m.mastername";
				break;
			case pack:
				sql.append("select distinct packid as oid, pack_name as name from sys_package where schema in (select oid from sys_namespace where nspname='%s')");
				colName = "pack_name";
				break;
			case packbody:
				sql.append("select distinct p.packid as oid, p.pack_name as name from sys_package p,sys_source s ");
				sql.append(" where p.packid = s.oid and s.type = 'PACKAGEBODY' and schema in (select oid from sys_namespace where nspname='%s')");
				colName = "pack_name";
				break;
			case job:
				// The job number is returned as both oid and name and is matched against
				// schema_user.
				sql.append("select job as oid,job as name from stagent.sys_jobs where schema_user = '%s'");
				colName = "job";
				break;
			// Other kinds add no SQL and leave colName empty.
			default:
				break;
		}
		sql.append(getFilterIncludeOrExcludeSQLFragment(colName));
		// An empty list is returned only when neither the switch nor the filter fragment added any
		// text.
		if(sql.length() == 0) {
			return new ArrayList<Map<String,Object>>();
		}
		// Quotes in the schema are doubled, then substituted into each %s of the query.
		return SqlQueryUtil.select(conn, String.format(sql.toString(),schema.replaceAll("'", "''")));
	}
	
	/**
	 * 方法描述：获取任务日志信息
	 * @return
	 */
	@Override
	public LogBean getInfo() {
		if(jobStatus == JobStatus.DONE) {
			if(receStop) {
				this.objName = "(已手动结束导出......)";
			}else {
				this.objName = "(已完成导出......)";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("总共要导出的对象数为："+this.objNames.size()+"\n");
		sb.append("还未导出的对象数为："+(this.objNames.size() - this.finishedObjNum)+"\n");
		sb.append("正在导出的对象："+this.objName+"\n");
		sb.append('\n');
		info.setRunTimeInfo(sb.toString());
		return info;
	}
	
	/**
	 * 方法描述：获取对应对象创建DDL语句
	 * @param conn
	 * @param objName
	 * @param objId
	 * @return
	 * @throws SQLException 
	 */
	private String getCreateSql(Connection conn,String objName,String objId) throws SQLException {
		// OscarSessionObj produces the DDL from the schema, name, oid and object kind.
		OscarSessionObj oscars = new OscarSessionObj(conn, schema, objName, objId, oscarObj);
		StringBuffer sb = new StringBuffer();
		sb.append(this.getObjCmt(objName));
		sb.append(oscars.getCreateSql());
		// The "/" line after each statement separates the object blocks within a file.
		sb.append("\n/\n");
		return sb.toString();
    }

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.UPPER;
	}
}
