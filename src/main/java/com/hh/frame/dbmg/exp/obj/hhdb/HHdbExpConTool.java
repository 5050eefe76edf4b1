/*
 * Exports constraints of one given type through the PostgreSQL constraint exporter, replacing only
 * the prefix with the hh variant once the parent constructor has run.
 */
package com.hh.frame.dbmg.exp.obj.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.dbmg.exp.obj.pg.PgExpConTool;
import com.hh.frame.dbobj2.TabObjEnum;

import java.io.File;
import java.util.List;

/**
 * 指定类型约束导出工具类
 * 
 **/
public class HHdbExpConTool extends PgExpConTool {

	public HHdbExpConTool(File dirFile, String schema,  TabObjEnum consType) throws Exception {
		// The short form passes null for both the include list and the exclude list.
		super(dirFile, schema,  consType,null,null);
		this.prefix = HHdbPgsqlPrefixEnum.hh;
	}
	
	public HHdbExpConTool(File dirFile, String schema,  TabObjEnum consType,
			List<String> includeList, List<String> excludeList) throws Exception {
		super(dirFile, schema,consType,includeList,excludeList);
		this.prefix = HHdbPgsqlPrefixEnum.hh;
	}

}
