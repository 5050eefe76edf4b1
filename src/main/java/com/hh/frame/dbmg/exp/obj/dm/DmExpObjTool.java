/*
 * Writes the CREATE statements for one kind of DM object, chosen by dmObj, into numbered SQL files
 * that each hold at most objNumPerSqlFile objects. expObj fills in the schema when it is blank,
 * lists names through getObjNames and deletes earlier files with this kind's prefix. It then
 * appends each object's text from getFormatCreateSql, which gets the DDL from DmSessionObj.
 * getInfo reports progress from objNames, finishedObjNum and objName, and receStop ends the loop
 * early.
 */
package com.hh.frame.dbmg.exp.obj.dm;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpObj;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.dm.DmSessionEnum;
import com.hh.frame.dbobj2.dm.DmSessionObj;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class DmExpObjTool extends AbsExpObj{
	/**
	 * Picks the name query in getObjNames and the file name prefix, and is handed to DmSessionObj
	 * for each object.
	 */
	protected DmSessionEnum dmObj;
	/**
	 * Objects per output file; this value also sets the range in each file name.
	 */
	protected Integer objNumPerSqlFile = 100;

	private String objName = "(正在初始化对象信息......)";
	private Integer finishedObjNum = 0;
	private List<String> objNames = new ArrayList<String>();

	public DmExpObjTool(File dirFile,String schema,DmSessionEnum dmObj) throws Exception{
		this(dirFile,schema,dmObj,null,null);
	}
	public DmExpObjTool(File dirFile,String schema,DmSessionEnum dmObj,List<String> includeList,List<String> excludeList) throws Exception{
		super(dirFile, schema,includeList,excludeList);
		this.dmObj = dmObj;
	}
	@Override
	public void expObj(Connection conn) {
		if(StringUtils.isBlank(schema)) {
			try {
				schema = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(),DBTypeEnum.dm);
			} catch (SQLException e) {
				e.printStackTrace();
				info.addErr(e);
				return;
			}
		}
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出对象:"+dmObj.getDesc());

		try {
			objNames = getObjNames(conn);
			// Only files beginning with this kind's enum name and an underscore are deleted, so
			// files of other kinds in the same directory stay. If getObjNames throws, this cleanup
			// is skipped and objNames keeps its previous value.
			File [] files = this.dirFile.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith(dmObj.name()+"_");
				}
			});
			if(files != null) {
				for(File f : files) {
					FileUtils.forceDelete(f);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e);
		}
	
		// Counting from 1 makes the file name ranges start at 1.
		for(int i=1;i<= objNames.size();i++){
			try{
				if(receStop){
					info.addInfo("手动结束"+dmObj.getDesc()+"-导出");
					break;
				}
				objName = objNames.get(i-1);
				
				// start a new sql file every objNumPerSqlFile objects
				if(i%objNumPerSqlFile == 1 ){
					// A new file begins when i is 1, 101, 201 and so on. With 250 objects and the
					// default of 100: i=1 gives 1<=150 and "_1_100.sql", i=101 gives 101<=150 and
					// "_101_200.sql", and i=201 gives 201>150 and "_201_250.sql".
					if(i<=objNames.size() - objNumPerSqlFile){
						sqlFile = new File(dirFile.getAbsoluteFile()+File.separator+dmObj.name()+"_"+i+"_"+(i+objNumPerSqlFile-1)+".sql");
					}else{
						sqlFile = new File(dirFile.getAbsoluteFile()+File.separator+dmObj.name()+"_"+i+"_"+objNames.size()+".sql");
					}
					// Clears a file with the same name before appending to it.
					sqlFile.delete();
				}
				
				// An object with no DDL appends an empty string, so it takes no space in the file
				// but still counts toward the range.
				FileUtils.writeStringToFile(sqlFile,getFormatCreateSql(conn,objName),"UTF-8",true);
			}catch(Exception e){
				e.printStackTrace();
				info.addErr(e);
			}
			// Also counted when the object failed, keeping getInfo's remaining count in line with
			// the loop.
			finishedObjNum++;
		}
		info.addInfo("完成导出对象:"+dmObj.getDesc());
		jobStatus = JobStatus.DONE;
	}
	
	public List<String> getObjNames(Connection conn) throws SQLException{
		if(StringUtils.isBlank(schema)) {
			try {
				schema = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(),DBTypeEnum.dm);
			} catch (SQLException e) {
				// The SQLException is replaced by an unchecked exception; in expObj it is caught
				// and logged like other errors.
				throw new RuntimeException("schema不能为空");
			}
		}
		// schema is embedded in string literals, so quotes are doubled
		String ownerName = StringUtils.replace(schema, "'", "''");
		StringBuffer sql = new StringBuffer();
		
		if(dmObj==null){
			// The message starts with "null", because dmObj is null at this point.
			throw new RuntimeException(dmObj+"不能为空");
		}
		// Types are CLASS and TYPE objects, returned in creation order.
		if(dmObj == DmSessionEnum.type){
			sql.append("select object_name from all_objects ");
			sql.append("where owner='%s' and object_type in('CLASS','TYPE') ");
			sql.append(getFilterIncludeOrExcludeSQLFragment("object_name"));
			sql.append(" order by created ");
			return SqlQueryUtil.selectOneColumn(conn, String.format(sql.toString(),ownerName));
		}
		
		if(dmObj == DmSessionEnum.typebody){
			// Type bodies are CLASS/TYPE names whose join of all_source and all_objects, grouped
			// by name and creation time, has more than one row.
			sql.append("select b.name,c.created from  all_source b , all_objects c ");
			sql.append("where b.owner=c.owner and b.name=c.object_name and b.type=c.object_type ");
			sql.append("and c.owner='%s' and c.object_type in('CLASS','TYPE') ");
			sql.append(getFilterIncludeOrExcludeSQLFragment("b.name"));
			sql.append(" group by b.name,c.created having count(1)>1 ");
			sql.append(" order by c.created ");
			return SqlQueryUtil.selectOneColumn(conn, String.format(sql.toString(),ownerName));
		}
		
		if(dmObj == DmSessionEnum.mview){
			// Materialized views are found through the schema id of the SCH object named after the
			// schema; no ordering is applied.
			sql.append("select mview_name from user_mviews where schid =(");
			sql.append("select object_id from all_objects where object_name='%s' and object_type='SCH') ");
			sql.append(getFilterIncludeOrExcludeSQLFragment("mview_name"));
			return SqlQueryUtil.selectOneColumn(conn, String.format(sql.toString(),ownerName));
		}

		if(dmObj == DmSessionEnum.mviewlog){
			// Materialized view logs are read from SYS.SYSOBJECTS for the schema's id and ordered
			// by name; their filter is applied to the parent table name.
			sql.append("SELECT TAB_OBJ.NAME FROM ( "
				+ "\tSELECT "
				+ "\t\tdistinct TAB_OBJ_INNER.NAME, "
				+ "\t\tTAB_OBJ_INNER.ID, "
				+ "\t\tTAB_OBJ_INNER.SUBTYPE$, "
				+ "\t\tTAB_OBJ_INNER.INFO1, "
				+ "\t\tTAB_OBJ_INNER.INFO2, "
				+ "\t\tTAB_OBJ_INNER.INFO3, "
				+ "\t\tTAB_OBJ_INNER.SCHID, "
				+ "\t\tTAB_OBJ_INNER.CRTDATE, "
				+ "\t\tPTAB_OBJ_INNER.NAME as PARENT_TABLE_NAME"
				+ "\tFROM SYS.SYSOBJECTS TAB_OBJ_INNER,SYS.SYSOBJECTS SCH_OBJ_INNER,SYS.SYSOBJECTS USER_OBJ_INNER "
				+ " ,SYS.SYSOBJECTS PTAB_OBJ_INNER "
				+ "\tWHERE TAB_OBJ_INNER.type$= 'SCHOBJ' "
				+ "\t\tand TAB_OBJ_INNER.SUBTYPE$ like '_TAB' and TAB_OBJ_INNER.INFO3&0x100000=0x100000  "
				+ "\t\tand USER_OBJ_INNER.SUBTYPE$= 'USER' "
				+ "\t\tand SCH_OBJ_INNER.ID = TAB_OBJ_INNER.SCHID  "
				+ "\t\tand SCH_OBJ_INNER.PID= USER_OBJ_INNER.ID  "
				+ "\t\tand TAB_OBJ_INNER.PID = PTAB_OBJ_INNER.ID "
				+ "\t\tand SF_CHECK_PRIV_OPT(UID(), CURRENT_USERTYPE(),TAB_OBJ_INNER.ID,USER_OBJ_INNER.ID,USER_OBJ_INNER.INFO1,TAB_OBJ_INNER.ID) = 1 "
				+ ") TAB_OBJ "
				+ "WHERE TAB_OBJ.SCHID = (select object_id from all_objects where object_name='%s' and object_type='SCH') ");
			sql.append(getFilterIncludeOrExcludeSQLFragment("TAB_OBJ.PARENT_TABLE_NAME"));
			sql.append("ORDER BY TAB_OBJ.NAME");
			return SqlQueryUtil.selectOneColumn(conn, String.format(sql.toString(),ownerName));
		}
		
		if(dmObj == DmSessionEnum.view){
			// The three %s are filled with the owner, the kind's DB type and the owner again;
			// views also listed in user_mviews for the schema are left out.
			sql.append("select a.view_name from all_views a,all_objects c where a.owner='%s' ");
			sql.append(" and a.owner=c.owner and c.object_name=a.view_name and c.object_type='%s' ");
			sql.append(" and not exists(select 1 from user_mviews b where b.schid in(");
			sql.append(" select object_id from all_objects where object_name='%s' and object_type='SCH') ");
			sql.append(" and b.mview_name= a.view_name)");
			sql.append(getFilterIncludeOrExcludeSQLFragment("a.view_name"));
			sql.append(" order by c.created ");
			return SqlQueryUtil.selectOneColumn(conn, String.format(sql.toString(),ownerName,dmObj.getDbType(),ownerName));
		}
		
		// Any other kind uses a plain all_objects lookup by its DB type in creation order, and
		// triggers are limited to GENERATED = 'N'.
		String dmType = dmObj.getDbType();
		sql.append("select object_name from all_objects where owner='%s' ");
		sql.append(" and object_type='%s' ");
		if(dmObj == DmSessionEnum.trigger) {
			sql.append(" and GENERATED = 'N' ");
		}
		sql.append(getFilterIncludeOrExcludeSQLFragment("object_name"));
		sql.append(" order by created ");
		return SqlQueryUtil.selectOneColumn(conn, String.format(sql.toString(),ownerName,dmType));
	}
	@Override
	public LogBean getInfo() {
		if(jobStatus==JobStatus.DONE) {
			if(receStop){
				objName = "(已手动结束导出......)";
			}else {
				objName = "(已完成导出......)";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("总共要导出的对象数为："+objNames.size()+"\n");
		sb.append("还未导出的对象数为："+(objNames.size()-finishedObjNum)+"\n");
		sb.append("正在导出的对象："+this.objName);
		info.setRunTimeInfo(sb.toString());
		return info;
	}
	
	private String getFormatCreateSql(Connection conn,String objName) throws SQLException{
		StringBuffer sb = new StringBuffer();
		String createSql = getCreateSql(conn,objName);
		// Null or blank DDL yields "" so nothing is written; otherwise the text is trimmed, ends
		// with exactly one added ";" if needed, and is wrapped with the object comment and
		// "\n/\n".
		if(createSql==null || StringUtils.isBlank(createSql.trim())){
			return "";
		}
		createSql = createSql.trim();
		if(!createSql.endsWith(";")){
			createSql += ";";
		}
		sb.append(getObjCmt(objName));
		sb.append(createSql);
		sb.append("\n/\n");
		return sb.toString();
	}
	
	private String getCreateSql(Connection conn,String objName) throws SQLException{
		// A new DmSessionObj is created for each object with the current schema and kind.
		DmSessionObj dmSessionObj = new DmSessionObj(conn,schema,dmObj,objName);
		return dmSessionObj.getCreateSql();
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.UPPER;
	}

	
	
}
