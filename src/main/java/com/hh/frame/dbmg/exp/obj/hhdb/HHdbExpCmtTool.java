/*
 * Exports table and column comments through the PostgreSQL comment exporter. Each constructor
 * passes its arguments up unchanged and then sets the prefix to the hh variant.
 */
package com.hh.frame.dbmg.exp.obj.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.dbmg.exp.obj.pg.PgExpCmtTool;

import java.io.File;
import java.util.List;

/**
 * 表字段注释导出工具类
 * 
 **/
public class HHdbExpCmtTool extends PgExpCmtTool {

	public HHdbExpCmtTool(File dirFile, String schema) throws Exception {
		super(dirFile, schema);
		this.prefix = HHdbPgsqlPrefixEnum.hh;
	}

	public HHdbExpCmtTool(File dirFile, String schema,
			List<String> includeList, List<String> excludeList) throws Exception {
		super(dirFile, schema, includeList,excludeList);
		this.prefix = HHdbPgsqlPrefixEnum.hh;
	}
}
