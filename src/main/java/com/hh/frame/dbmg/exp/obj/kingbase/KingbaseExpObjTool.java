/*
 * Exports one kind of schema object, chosen by kingbaseObj, such as routines, triggers, views,
 * types, sequences, synonyms or packages. expObj asks getObjNames for each matching object's oid
 * and name and removes old output files for that kind. It then writes each object's comment header
 * and create SQL, built by getCreateSql, into files of objNumPerSqlFile objects each. objName,
 * finishedObjNum and objNames are shared with getInfo, which turns them into progress text that
 * can be read during the run.
 */
package com.hh.frame.dbmg.exp.obj.kingbase;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpObj;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.kingbase.KingbaseSessionEnum;
import com.hh.frame.dbobj2.kingbase.KingbaseSessionObj;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 用于导出kingbase的函数、过程、触发器、视图、类型等对象
 *
 */
public class KingbaseExpObjTool extends AbsExpObj{
	protected KingbaseSessionEnum kingbaseObj;//kingbase对象类型
	protected Integer objNumPerSqlFile=100;//每个sql文件的对象个数
	
	private String objName="(正在初始化对象信息......)";
	private Integer finishedObjNum=0;//完成了的对象数
	private List<Map<String, Object>> objNames=new ArrayList<Map<String,Object>>();
	
	public KingbaseExpObjTool(File dirFile, String schema,KingbaseSessionEnum kingbaseObj)throws Exception {
		super(dirFile, schema);
		this.kingbaseObj=kingbaseObj;
	}
	
	public KingbaseExpObjTool(File dirFile, String schema,KingbaseSessionEnum kingbaseObj,
			List<String> includeList, List<String> excludeList) throws Exception {
		super(dirFile, schema, includeList, excludeList);
		this.kingbaseObj=kingbaseObj;
	}

	
	@Override
	public void expObj(Connection conn) {
		try{
			jobStatus=JobStatus.RUNNING;
			info.addInfo("开始导出对象:"+this.kingbaseObj);
			
			objNames=getObjNames(conn);
			//删除原有的文件
	        File[] files=dirFile.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir,String name) {
					// The trailing underscore keeps prefixes apart: with kingbaseObj pack, a file
					// named packbody_1_3.sql does not start with pack_ and is kept.
					return name.startsWith(kingbaseObj.name()+"_");
				}
			});
	        if(files!=null){
	        	for(File f:files){
	        		FileUtils.forceDelete(f);
	        	}
	        }
			
	        // i counts from 1 so the ranges in the file names are 1-based.
	        for(int i=1;i<=objNames.size();i++){
	        	Map<String, Object> map=objNames.get(i-1);
	        	if(receStop){
					info.addInfo("手动结束"+this.kingbaseObj+"-导出");
					break;
				}
				// A new file starts when i is one past a multiple of objNumPerSqlFile. With 100
				// per file and 250 objects, i=1 gives function_1_100.sql and i=101 gives
				// function_101_200.sql. At i=201 the test 201<=150 fails, so the last file is
				// function_201_250.sql, capped at the real count.
				if(i%objNumPerSqlFile==1){
					if(i<=objNames.size()-objNumPerSqlFile){
						sqlFile=new File(dirFile.getAbsoluteFile()+File.separator+this.kingbaseObj.name()+"_"+i+"_"+(i+objNumPerSqlFile-1)+".sql");
					}else{
						sqlFile=new File(dirFile.getAbsoluteFile()+File.separator+this.kingbaseObj.name()+"_"+i+"_"+objNames.size()+".sql");
					}
	        		// Needed because the writes below append to the file.
	        		sqlFile.delete();//如果文件存在则直接删除该文件
	        	}
				// objName is assigned inline so getInfo shows the object in progress; a missing
				// name or oid becomes the text null through string concatenation.
				FileUtils.writeStringToFile(sqlFile, getCreateSql(conn,objName=map.get("name")+"",map.get("oid")+""), "UTF-8",true);
				finishedObjNum++;
	        }
	        
			info.addInfo("完成导出对象:"+this.kingbaseObj);
			jobStatus=JobStatus.DONE;
		}catch(Exception e){
			e.printStackTrace();
			info.addErr(e);
			jobStatus=JobStatus.DONE;
		}
	}
	
	/**
	 * 获取指定模式下指定类型的对象名
	 * @param conn
	 * @return
	 * @throws SQLException 
	 */
	public List<Map<String, Object>> getObjNames(Connection conn) throws SQLException{
		if(this.kingbaseObj==null){
			throw new RuntimeException(this.kingbaseObj+"不能为空");
		}
		StringBuffer sql=new StringBuffer();
		String colName="";//用于包含或者排除的名称
		// Each case builds a query returning oid and name columns, with %s standing for the schema
		// name, and sets colName to the column the include/exclude fragment filters on.
		switch(this.kingbaseObj){
			case function://方法
			case procedure://过程
				sql.append("select p.oid,p.proname as name from sys_proc p left join sys_language lng on lng.oid=p.prolang ");
				// Routines in INTERNAL or C are left out; protype then splits functions (f) from
				// procedures (p).
				sql.append("where lng.lanname not in ('INTERNAL','C') and  p.pronamespace IN (select oid from sys_namespace where nspname='%s') ");
				if(this.kingbaseObj==KingbaseSessionEnum.function){
					sql.append("and p.protype = 'f'");
				}else{
					sql.append("and p.protype = 'p'");
				}
				colName="p.proname";
				break;
			case trigger://触发器
				sql.append("select trioid as oid,tgname as name from sys_triggers where schemaname = '%s' AND isinternal = false");
				colName="tgname";
				break;
			case mview://物化视图
				sql.append("select c.oid,c.relname as name from sys_class c, sys_namespace nsp ");
				sql.append("where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND c.relkind = 'm' ");
				colName="c.relname";
				break;
			case view://视图
				sql.append("select c.oid,c.relname as name from sys_class c, sys_namespace nsp ");
				sql.append("where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND c.relkind = 'v' ");
				colName="c.relname";
				break;
			case type://对象，类型
				// Types come from two unioned queries: composite types, taken with the oid of
				// their sys_class row, and types whose typtype is in the listed codes, taken with
				// their own oid.
				sql.append("SELECT c.oid,t.typname as name FROM sys_type t, sys_class c WHERE t.typnamespace IN (select oid from sys_namespace where nspname='%s') AND t.typrelid = c.oid AND ");
				sql.append("t.typtype = 'c' AND c.relkind = 'c' ");
				sql.append(getFilterIncludeOrExcludeSQLFragment("t.typname"));
				// This branch puts the schema into the literal directly, with quotes doubled,
				// instead of using %s.
				sql.append("UNION SELECT d.oid,d.typname as name FROM sys_type d  WHERE d.typnamespace IN (select oid from sys_namespace where nspname='"+this.schema.replaceAll("'", "''")+"') AND ");
				sql.append("d.typtype IN ('d','n','v','e','r','p')");
				colName="typname";
				break;
			case sequence://序列
				sql.append("select c.oid,c.relname as name from sys_class c, sys_namespace nsp ");
				sql.append("where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND c.relkind = 'S' ");
				colName="c.relname";
				break;
			case synonym://同义词
				sql.append("select oid,synname as name from sys_synonym where synnamespace IN (select oid from sys_namespace where nspname='%s') ");
				colName="synname";
				break;
			case pack://包头
				sql.append("select oid, pkgname as name from sys_package where pkgnamespace in (select oid from sys_namespace where nspname='%s')");
				colName="pkgname";
				break;
			case packbody://包体
				// Only packages with a non-null pkgbodysrc are listed, so a package with no body
				// appears under pack but not under packbody.
				sql.append("select oid, pkgname as name from sys_package where pkgnamespace in (select oid from sys_namespace where nspname='%s') and pkgbodysrc is not null");
				colName="pkgname";
				break;
			default:
				break;
		}
		//按名称包含或排除对象
		sql.append(this.getFilterIncludeOrExcludeSQLFragment(colName));
		if(sql.length()==0){
			return new ArrayList<Map<String,Object>>();
		}
		// Single quotes in the schema are doubled before it replaces %s, so a schema a'b becomes
		// 'a''b' inside the literal.
		return SqlQueryUtil.select(conn, String.format(sql.toString(),this.schema.replaceAll("'", "''")));
	}
	
	@Override
	public LogBean getInfo() {
		//将信息格式化,存放到runTimeInfo变量里面
		if(jobStatus==JobStatus.DONE){
			if(receStop){
				objName="(已手动结束导出......)";
			}else{
				objName="(已完成导出......)";
			}
		}
		StringBuffer sb=new StringBuffer();
		sb.append("总共要导出的对象数为："+objNames.size()+'\n');
		sb.append("还未导出的对象数为："+(objNames.size()-finishedObjNum)+'\n');
		sb.append("正在导出的对象："+objName+'\n');
		sb.append('\n');
		info.setRunTimeInfo(sb.toString());
		return info;
	}
	
	
	/**
	 * Builds one object's text: the comment header from getObjCmt, the create SQL of the object
	 * found by schema, name, id and kind, then a slash line as separator.
	 */
	private String getCreateSql(Connection conn,String name,String id) throws SQLException{
		KingbaseSessionObj kingbaseSessionObj=new KingbaseSessionObj(conn, this.schema, name,id,this.kingbaseObj);
		StringBuffer sb=new StringBuffer();
		sb.append(getObjCmt(name));
		sb.append(kingbaseSessionObj.getCreateSql());
		
		sb.append("\n/\n");//在每个对象结束后添加/
		return sb.toString();
	}
	
	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.UPPER;
	}
}
