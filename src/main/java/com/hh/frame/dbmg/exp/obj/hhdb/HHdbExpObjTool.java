/*
 * Exports functions, procedures, triggers or views through the PostgreSQL object exporter,
 * forwarding the requested object kind and setting the prefix to hh.
 */
package com.hh.frame.dbmg.exp.obj.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.dbmg.exp.obj.pg.PgExpObjTool;
import com.hh.frame.dbobj2.hhdb.HHdbSessionEnum;

import java.io.File;

/**
 * 函数，存储过程，触发器，视图导出工具类
 * 
 **/
public class HHdbExpObjTool extends PgExpObjTool {

	public HHdbExpObjTool(File dirFile, String schema, HHdbSessionEnum pgObj)
			throws Exception {
		super(dirFile, schema,pgObj);
		this.prefix = HHdbPgsqlPrefixEnum.hh;
	}

}
