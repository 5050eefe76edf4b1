/*
 * Exports foreign keys that other tables reference by reusing the PostgreSQL exporter, changing
 * only the prefix to the hh variant after construction.
 */
package com.hh.frame.dbmg.exp.obj.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.dbmg.exp.obj.pg.PgExpByRefTool;

import java.io.File;
import java.util.List;

/**
 * 被其它表关联引用的外键导出工具类
 * 
 **/
public class HHdbExpByRefTool extends PgExpByRefTool {

	public HHdbExpByRefTool(File dirFile, String schema,
			List<String> includeList) throws Exception {
		super(dirFile, schema, includeList);
		this.prefix = HHdbPgsqlPrefixEnum.hh;
	}

}
