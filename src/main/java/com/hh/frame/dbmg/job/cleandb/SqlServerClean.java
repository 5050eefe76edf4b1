/*
 * Drops the objects of chosen kinds from one SQL Server schema, quoting schema and object names in
 * brackets and running each kind as one batch on the shared connection. The inherited receStop
 * flag is checked before each kind. When the inherited isCascade flag is set, foreign keys that
 * reference the schema's tables are dropped in the same batch, ahead of the tables.
 */
package com.hh.frame.dbmg.job.cleandb;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.dbobj2.sqlserver.SqlSession;
import com.hh.frame.dbobj2.sqlserver.SqlSessionEnum;
import com.hh.frame.dbobj2.util.RefenerceUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SqlServerClean extends AbsClean {


    /**
	 * @param jdbcBean 数据库连接
	 * @throws Exception 
	 */
	public SqlServerClean(JdbcBean jdbcBean, LogBean info) throws Exception {
		super(jdbcBean,info);
	}
	
	@Override
	public Enum<?>[] getCleanSchemaAllEnum() {
		// Kinds run in this order, tables first and defaults last.
		SqlSessionEnum[] enums = new SqlSessionEnum[]{
			SqlSessionEnum.table,
			SqlSessionEnum.type,
			SqlSessionEnum.function,
			SqlSessionEnum.procedure,
			SqlSessionEnum.trigger,
			SqlSessionEnum.rule,
			SqlSessionEnum.sequence,
			SqlSessionEnum.synonym,
			SqlSessionEnum.view,
			SqlSessionEnum.def
		};
		return enums;
	}


	@Override
	public void cleanSchemaObj(Connection conn, String schemaName, Enum<?>[] sessionEnums) throws Exception {
		SqlSession sqlSession = new SqlSession(conn, schemaName);
		// Inside brackets a ] is escaped by doubling, e.g. a]b becomes a]]b; object names,
		// constraint names and referring schemas below are escaped the same way.
		String quotedSchema = schemaName.replaceAll("]", "]]");
		for (Enum<?> sessionEnum : sessionEnums) {
			if( this.receStop){
				return;
			}
			SqlSessionEnum objEnum = (SqlSessionEnum) sessionEnum;
			LinkedHashSet<String> objList = sqlSession.getSubObjNames(objEnum);
			info.addInfo(objEnum.getDesc() + "共" + objList.size() + "个");
			info.addInfo("正在清理" + objEnum.getDesc() + "......");
			List<String> sqlList = new ArrayList<>();
			switch (objEnum) {
				case table:
					//级联时先删除引用这些表的外键约束, 然后删除表
					if(isCascade){
						// Looks up the foreign keys that refer to the listed tables; each row
						// gives the table_schema, table_name and constraint_name of the referring
						// table.
						List<Map<String, String>> refFkMap = RefenerceUtil.getByRefInfoMap(conn,schemaName, new ArrayList<>(objList),false);
						// The constraint drops go first in the list so that the drop table
						// statements after them are not blocked by references.
						sqlList.addAll(refFkMap.stream().map(ref -> {
							return String.format("alter table [%s].[%s] drop constraint [%s]", ref.get("table_schema").replaceAll("]", "]]"),ref.get("table_name").replaceAll("]", "]]"),ref.get("constraint_name").replaceAll("]", "]]"));
						}).collect(Collectors.toList()));
					}
					sqlList.addAll(objList.stream().map(name->String.format("drop table [%s].[%s]", quotedSchema, name.replaceAll("]", "]]"))).collect(Collectors.toList()));
					break;
				case def:
					// Defaults use the DROP DEFAULT statement instead of the enum keyword.
					sqlList = objList.stream().map(name->String.format("drop default [%s].[%s]", quotedSchema, name.replaceAll("]", "]]"))).collect(Collectors.toList());
					break;
				default:
					// The enum constant name serves as the SQL keyword, e.g. view gives drop view
					// [dbo].[v1].
					sqlList = objList.stream().map(name->String.format("drop %s [%s].[%s]", objEnum.name(), quotedSchema, name.replaceAll("]", "]]"))).collect(Collectors.toList());
					break;
			}
			SqlExeUtil.batchExecute(conn, sqlList);
			info.addInfo("完成清空" + objEnum.getDesc());
		}
	}

}
