/*
 * Exports the DB2 constraints of one type (check, unique, foreign or primary key) in a schema into
 * a SQL file. expObj first empties the file and lists table/constraint pairs from the catalog. It
 * then builds one ALTER statement per constraint through the matching key class and appends each,
 * followed by a "/" line. For check constraints it also appends NOT NULL column statements and
 * identity column definitions. getInfo builds progress text from the shared counter, list and
 * current row, and receStop is polled between constraints to end the run early.
 */
package com.hh.frame.dbmg.exp.obj.db2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCon;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.db2.tab.Db2CK;
import com.hh.frame.dbobj2.db2.tab.Db2ConUtil;
import com.hh.frame.dbobj2.db2.tab.Db2FK;
import com.hh.frame.dbobj2.db2.tab.Db2Pk;
import com.hh.frame.dbobj2.db2.tab.Db2UK;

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
 * 
 * @描述：导出约束工具类 
 */
public class Db2ExpConTool extends AbsExpCon {
	
	
	/**
	 * Incremented only after a constraint is written, so failed constraints stay counted as
	 * remaining in getInfo.
	 */
	private Integer finishedConNum = 0;//完成导出约束的个数
	private String consTypeStr = ""; 

	private List<Map<String, String>> tabConNames = new ArrayList<Map<String,String>>();//约束名称	
	/**
	 * Row being exported; it stays null until the loop starts, which makes getInfo show the
	 * initializing text.
	 */
	private Map<String, String> current;//当前数据单元
	
	/**
	 * Set by exportTableNotNullCheck so that getInfo stops overwriting the runtime info built for
	 * the NOT NULL phase.
	 */
	private boolean isExpOtherCheck = false;//是否导出其他约束

	//导出统一约束
	public Db2ExpConTool(File dirFile, String schema,TabObjEnum consType) throws Exception {
		this(dirFile, schema,consType,null,null);
	}
	
	public Db2ExpConTool(File dirFile, String schema,TabObjEnum consType,List<String> includeList, List<String> excludeList) throws Exception {
		super(dirFile, schema,consType,includeList, excludeList);
		if(consType != null){
			// Left empty when consType is null; it is only used in log and progress messages.
			this.consTypeStr = consType.getDesc();
		}
	}

	@Override
	public void expObj(Connection conn){
		this.jobStatus = JobStatus.RUNNING;
		this.info.addInfo("开始导出表-"+consTypeStr);
		
		// Recreating an existing file makes the appends below start from an empty file instead of
		// adding to an earlier export.
		if (this.sqlFile.exists()) {
			FileUtils.deleteQuietly(this.sqlFile);
			try {
				this.sqlFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				this.info.addErr(e);
			}
		}
		
		try {
			// On failure the list keeps its initial empty value, so the loop writes nothing.
			this.tabConNames = getTabConNamesConsType(conn,this.consType);
		} catch (SQLException e) {
			e.printStackTrace();
			this.info.addErr(e);
		}
		
		StringBuffer sb = new StringBuffer();
		for (Map<String, String> tabConsName : this.tabConNames) {
			this.current = tabConsName;
			String consName = tabConsName.get("CONSTNAME");
			String tableName = tabConsName.get("TABNAME");

			// The comment header is added before the stop check, so on a stop it is discarded with
			// the buffer and never written.
			sb.append(getObjCmt(tableName));
			
			try {
				if(this.receStop){	
					info.addInfo("手动结束"+consTypeStr+"["+consName+"]导出");	
					break;		
				}
				List<String> objNames = new ArrayList<String>();
				objNames.add(consName);
				AbsKey key = null;
				// A single-name list is passed so that each key object loads just this one
				// constraint of the table.
				if(this.consType == TabObjEnum.CK){
					key = new Db2CK(conn, this.schema, tableName, objNames);
				}else if(this.consType == TabObjEnum.UK){
					key = new Db2UK(conn, this.schema, tableName, objNames);
				}else if(this.consType == TabObjEnum.FK){
					key = new Db2FK(conn, this.schema, tableName, objNames);
				}else if(this.consType == TabObjEnum.PK){
					key = new Db2Pk(conn, this.schema, tableName, objNames);
				}
				key.setConstainStoreInfo(this.constainStoreInfo);
				// Only the first generated ALTER statement is used, terminated here with ';'.
				sb.append(key.getAlterSqls().get(0) + ";");
				
				sb.append("\n/\n");//追加/

				// Written per constraint in append mode, so constraints written earlier stay in
				// the file even if a later one fails.
				FileUtils.write(this.sqlFile, sb.toString(), "UTF-8",true);
				sb.setLength(0);
				
				this.finishedConNum++;
				
			} catch (Exception e) {
				e.printStackTrace();
				this.info.addErr(e);
				// Clears partial text so that a failed constraint does not leak into the next
				// one's output.
				sb.setLength(0);
			}
		}
			
		//检查约束类型需要额外操作
		if(this.consType ==  TabObjEnum.CK && !this.receStop){
			// The NOT NULL phase runs only for check constraints and is skipped after a manual
			// stop.
			exportTableNotNullCheck(conn);
		}
		
		this.info.addInfo("完成导出表-"+consTypeStr);
		this.jobStatus = JobStatus.DONE;
	}
		
	@Override
	public LogBean getInfo(){
		if(this.isExpOtherCheck){
			return this.info;
		}
		
		String curConInfo = "";
		
		// Once done, the status text replaces the constraint name; before any row is reached, the
		// initializing text is shown.
		if(this.jobStatus == JobStatus.DONE){//完成导出
			if(this.receStop){
				curConInfo = "(已手动结束导出......)";
			}else{
				curConInfo = "(已完成导出......)";
			}
		}else if(this.current != null ){//导出中
			curConInfo = this.current.get("CONSTNAME");
		}else{
			curConInfo = "(正在初始化"+consTypeStr+"导出......)";
		}
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("\n");
		sb.append("总共要导出" + consTypeStr + "的个数为：" + this.tabConNames.size() + "\n");
		// Example: 10 constraints listed and 2 failed gives 8 finished, so "2" is still shown as
		// remaining after completion.
		sb.append("还未导出" + consTypeStr + "的个数为：" + (this.tabConNames.size()-this.finishedConNum) + "\n");
		sb.append("正在导出" + consTypeStr + "：" + curConInfo);
		
		this.info.setRunTimeInfo(sb.toString());
		
		return this.info;
	}	

	/**
	 * 大写
	 */
	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.UPPER;
	}
		
	//---------------------------------------------检查约束--------------------------------------------//
	/**
	 * 导出检查约束非空条件
	 * @param conn
	 */
	private void exportTableNotNullCheck(Connection conn){
		
		this.info.addInfo("开始导出表之非空约束");
		
		// Refreshes the constraint-phase summary once more before the flag freezes it, so the
		// separator is appended to final figures.
		getInfo();
		this.isExpOtherCheck = true;
		
		StringBuffer runtimeInfo = new StringBuffer(this.info.getRuntimeInfo() + "\n- - - - - - - - - - - - - - - - - -\n");

		try{
			runtimeInfo.append("正在导出表之非空约束" + "\n");
			
			int size = saveNotNullConsSql(conn);
			
			runtimeInfo.append("已导出表之非空约束个数：" + size + "\n");
		}catch(Exception e){
			e.printStackTrace();
			this.info.addErr(e);
		}finally{
			// Runs even on failure, so the runtime info always gets the NOT NULL section.
			this.info.setRunTimeInfo(runtimeInfo.toString());
		}
		
		this.info.addInfo("完成导出表之非空约束");
	}
	
	//分类从数据库中获取相应的约束名称
	private List<Map<String, String>> getTabConNamesConsType(Connection conn,TabObjEnum consType) throws SQLException {
		StringBuffer sql = new StringBuffer();
		if(consType == TabObjEnum.CK){
			// Check constraints come from SYSCAT.CHECKS excluding TYPE 'S'. The other types come
			// from SYSCAT.TABCONST filtered by the DB2 type code mapped from TabObjEnum, where
			// "1=1" lets every later clause start with AND.
			sql.append("SELECT TABNAME,CONSTNAME FROM SYSCAT.CHECKS WHERE TYPE NOT IN('S')");
		}else{
			sql.append("select TABNAME,CONSTNAME from SYSCAT.TABCONST where  1=1");
			if(consType != null){
				sql.append(String.format(" AND TYPE = '%s'",TabObjEnum.getDBTypeName(consType, DBTypeEnum.db2)));
			}
		}
		// Single quotes in the schema are doubled so the name stays one SQL literal.
		sql.append(String.format(" AND TABSCHEMA = '%s'", this.schema.replaceAll("'","''")));
		sql.append(this.getFilterIncludeOrExcludeSQLFragment("TABNAME"));
				
		return SqlQueryUtil.selectStrMapList(true,conn,sql.toString());
	}

	//DB2导出非空约束
	private int saveNotNullConsSql(Connection conn) throws Exception {
	
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT c.COLNAME, c.TABNAME,c.GENERATED,c.IDENTITY ");
		sql.append(" FROM SYSCAT.TABLES t");
		sql.append(" LEFT JOIN SYSCAT.COLUMNS c on t.TABNAME = c.TABNAME and t.TABSCHEMA = c.TABSCHEMA");
		// The %s is filled by String.format when the query runs, using the schema passed through
		// dealSingleQuote.
		sql.append(" WHERE c.TABSCHEMA = %s");
		sql.append(" AND NULLS = 'N'");
		//只取非生成列或识别列，排除其他生成列
		sql.append(" AND ((GENERATED is null or GENERATED = '') OR (IDENTITY = 'Y'))");
		sql.append(" AND t.TYPE in ('T')");		
		sql.append(this.getFilterIncludeOrExcludeSQLFragment("c.TABNAME"));
				
		List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(true,conn,String.format(sql.toString(),SqlStrUtil.dealSingleQuote(DBTypeEnum.db2, this.schema)));

		// Each non-nullable column gets a NOT NULL statement, and identity columns get a second
		// statement after it.
		for (Map<String, String> map : mapList) {
			StringBuffer createSql = new StringBuffer();
			String tableName = map.get("TABNAME");
			String colName = map.get("COLNAME");
			
			String alterSql = String.format("ALTER TABLE %s ALTER COLUMN %s SET ",
						SqlStrUtil.dealDoubleQuote(DBTypeEnum.db2, tableName),
						SqlStrUtil.dealDoubleQuote(DBTypeEnum.db2, colName));
			
			createSql.append(getObjCmt(tableName+"."+colName));
			
			createSql.append(alterSql);
			
			createSql.append(" NOT NULL;");//注意末尾;
			
			createSql.append("\n/\n");//追加/
			
			String generated = map.get("GENERATED");
			// Example: GENERATED 'A' with IDENTITY 'Y' yields "ALTER TABLE … ALTER COLUMN … SET
			// GENERATED ALWAYS  AS IDENTITY (START WITH …)". A GENERATED code other than A or D
			// leaves the keyword empty.
			if(StringUtils.isNotBlank(generated) && "Y".equals(map.get("IDENTITY"))){//自增列
				
				// The "_1" suffix gives the identity statement its own comment header, distinct
				// from the NOT NULL one for the same column.
				createSql.append(getObjCmt(tableName+"."+colName+"_1"));
				createSql.append(alterSql);
	
				String genType = "";
				switch (generated) {
				case "A":
					genType = "ALWAYS";
					break;
				case "D":
					genType = "BY DEFAULT";
					break;
				default:
					break;
				}
				createSql.append(String.format(" GENERATED %s ",genType));
				
				// Start, increment, bounds, cycle, cache and order are read per column from the
				// catalog through Db2ConUtil.
				Map<String, Object> generatedInfo = Db2ConUtil.getIdentityInfo(conn, this.schema, tableName, colName);
				String start = generatedInfo.get("START").toString();
				String increment = generatedInfo.get("INCREMENT").toString();
				String minvalue = generatedInfo.get("MINVALUE").toString();
				String maxvalue = generatedInfo.get("MAXVALUE").toString();
				String cycle = generatedInfo.get("CYCLE").toString();
				String cache = generatedInfo.get("CACHE").toString();
				String order = generatedInfo.get("ORDER").toString();
				
				// CYCLE 'Y' maps to CYCLE and anything else to NOCYCLE; ORDER 'Y' adds ORDER, and
				// anything else adds nothing.
				createSql.append(String.format(" AS IDENTITY (START WITH %s INCREMENT BY %s MINVALUE %s MAXVALUE %s %s CACHE %s %s);", start, increment, minvalue, maxvalue,
						("Y".equals(cycle) ? "CYCLE" : "NOCYCLE"),cache, ("Y".equals(order) ? "ORDER" : "")));

				
				createSql.append("\n/\n");//追加/
			}
			
			FileUtils.write(this.sqlFile, createSql.toString(), "UTF-8",true);
		}
		
		// Returns the number of columns found, not the number of statements; identity columns
		// produce two statements each.
		return mapList.size();
	}
	
}
