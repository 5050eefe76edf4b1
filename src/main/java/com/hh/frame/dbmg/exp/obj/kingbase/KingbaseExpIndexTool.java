/*
 * Exports the schema's non-primary, non-unique indexes to the single SQL file sqlFile.
 * getTabIndexNames lists each index with its table, and expObj then builds and appends each
 * index's create statement one at a time. expObj and getInfo share finishedIndexNum, curIndexName,
 * tabIndexNames and the inherited jobStatus and receStop, so getInfo can be polled during a run to
 * show the total, remaining and current index.
 */
package com.hh.frame.dbmg.exp.obj.kingbase;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpIndex;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseIndex;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 用于导出kingbase数据索引
 */
public class KingbaseExpIndexTool extends AbsExpIndex {

	
	private Integer finishedIndexNum=0;//完成了的索引数
	private String curIndexName="(正在初始化索引信息......)";//正在处理的索引,默认值为进度信息
	
	/**
	 * Filled by expObj before the loop; until then its size is 0, so getInfo reports zero indexes
	 * to export.
	 */
	private List<Map<String,String>> tabIndexNames=new ArrayList<Map<String,String>>();//每条记录含索引名relname与所在表名tablename
	
	
	public KingbaseExpIndexTool(File dirFile, String schema)
			throws Exception {
		this(dirFile, schema, null, null);
	}
	
	public KingbaseExpIndexTool(File dirFile, String schema,
			List<String> includeList, List<String> excludeList) throws Exception {
		super(dirFile, schema, includeList, excludeList);
	}
	
	@Override
	public void expObj(Connection conn) {
		try{
			jobStatus=JobStatus.RUNNING;
	        info.addInfo("开始导出表索引");
	        
	        if(sqlFile.exists()){
	        	FileUtils.deleteQuietly(sqlFile);//如果文件存在,先删除该文件
	        }
	        
	        tabIndexNames=getTabIndexNames(conn);
	        StringBuffer sb=new StringBuffer();
	        for(Map<String,String> tabIndex:tabIndexNames){

	        	curIndexName=tabIndex.get("relname");//表里的索引
	        	String tabName=tabIndex.get("tablename");//索引所在的表格名
	        	
	        	// The stop flag is checked after curIndexName is set, so the stop message names
	        	// the first index that is not exported.
	        	if(receStop){
					info.addInfo("手动结束"+curIndexName+"-索引导出");
					break;
				}
	        	// A one-element name list is passed, so only the first statement from
	        	// getCreateSqls is taken.
	        	KingbaseIndex index=new KingbaseIndex(conn, this.schema, tabName, Arrays.asList(curIndexName));
	        	
		    	sb.append(getObjCmt(tabName));//写该对象的注释头
		    	sb.append(index.getCreateSqls().get(0)+";");
	    		sb.append("\n/\n");//在每个对象结束后追加/
	    		if(sb.length()!=0){
	    			// Appending per index keeps every finished index in the file even if a later
	    			// one throws.
	    			FileUtils.write(sqlFile, sb.toString(),"UTF-8",true);
		    		sb.setLength(0);
	    		}
	        	finishedIndexNum++;
	        }
			info.addInfo("完成导出表索引");
			jobStatus=JobStatus.DONE;
		}catch(Exception e){
			e.printStackTrace();
			info.addErr(e);
			// Any failure ends the whole export, yet the status still becomes DONE, so getInfo
			// shows the finished label while the error sits in info.
			jobStatus=JobStatus.DONE;
		}
	}

	@Override
	public LogBean getInfo() {
		//将信息格式化,存放到runTimeInfo变量里面
		if(jobStatus==JobStatus.DONE){
			if(receStop){
				curIndexName="(已手动结束导出......)";
			}else{
				curIndexName="(已完成导出......)";
			}
		}
		StringBuffer sb=new StringBuffer();
		sb.append('\n');
		sb.append("总共要导出的索引个数为："+tabIndexNames.size()+'\n');
		// Remaining is total minus finished; for example 10 indexes with 4 written shows 6.
		sb.append("还未导出索引个数为："+(tabIndexNames.size()-finishedIndexNum)+'\n');
		sb.append("正在导出索引："+curIndexName+'\n');
		sb.append('\n');
		info.setRunTimeInfo(sb.toString());
		return info;
	}
	
	/**
	 * 获取指定表模式下的表与索引名
	 * @param conn
	 * @return
	 * @throws SQLException 
	 */
	public List<Map<String,String>> getTabIndexNames(Connection conn) throws SQLException{
		//查询非主键、非唯一索引
		StringBuffer sql=new StringBuffer();
		//查询模式的id
		String schemaId=KingbaseObjSqlUtil.getSchemaId(conn, schema);
		sql.append("select ci.relname,c.relname as tablename ");
		sql.append(" from sys_class ci left join sys_index i on ci.oid = i.indexrelid left join sys_class c on  c.oid = i.indrelid ");
		// The %s is filled with the schema id by String.format below; the conditions on i keep
		// only rows that have an index entry, which also drops the left joins' unmatched rows.
		sql.append(" WHERE ci.relnamespace = '%s' AND i.indisprimary = FALSE AND i.indisunique = FALSE  ");
		//按表名包含或排除
		sql.append(this.getFilterIncludeOrExcludeSQLFragment("c.relname"));
		return SqlQueryUtil.selectStrMapList(conn, String.format(sql.toString(),schemaId));
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.UPPER;
	}
}
