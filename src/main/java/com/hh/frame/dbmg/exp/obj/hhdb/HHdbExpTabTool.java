/*
 * Exports table structure through the PostgreSQL table exporter, forwarding the include and
 * exclude lists and then setting the prefix to the hh variant.
 */
package com.hh.frame.dbmg.exp.obj.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.dbmg.exp.obj.pg.PgExpTabTool;

import java.io.File;
import java.util.List;

/**
 * 表结构（字段）导出工具类
 * 
 **/
public class HHdbExpTabTool extends PgExpTabTool {

	public HHdbExpTabTool(File dirFile, String schema,List<String> includeList,List<String> excludeList) throws Exception {
		super(dirFile, schema,includeList,excludeList);
		this.prefix = HHdbPgsqlPrefixEnum.hh;
	}

}
