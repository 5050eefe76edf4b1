/*
 * Exports ordinary indexes through the PostgreSQL index exporter, setting the prefix to the hh
 * variant after the parent constructor has run.
 */
package com.hh.frame.dbmg.exp.obj.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.dbmg.exp.obj.pg.PgExpIndexTool;

import java.io.File;
import java.util.List;

/**
 * 普通索引导出工具类
 * 
 **/
public class HHdbExpIndexTool extends PgExpIndexTool {

	public HHdbExpIndexTool(File dirFile, String schema) throws Exception {
		// Null is passed for both filter lists here.
		super(dirFile, schema, null,null);
		this.prefix = HHdbPgsqlPrefixEnum.hh;
	}
	
	
	public HHdbExpIndexTool(File dirFile, String schema,
			List<String> includeList,List<String> excludeList) throws Exception {
		super(dirFile, schema,includeList,excludeList);
		this.prefix = HHdbPgsqlPrefixEnum.hh;
	}

}
