/*
 * Binds the multi-table export to the hhdb database type: each table gets an HHExpDataTool from
 * newExpData, and getDbType selects hhdb identifier quoting and name conversion in the base class.
 */
package com.hh.frame.dbmg.exp.data.multi;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.dbmg.exp.data.AbsExpData;
import com.hh.frame.dbmg.exp.data.HHExpDataTool;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class HHExpMDataTool extends AbsExpMData {

	public HHExpMDataTool(JdbcBean jdbc, File dirFile, List<String> tabNames, int linePerFile, int fetchSize, int threadNum) {
		super(jdbc, dirFile, tabNames, linePerFile, fetchSize, threadNum);
	}

	/**
	 * top caps the rows exported per table; the other constructor passes -1.
	 */
	public HHExpMDataTool(JdbcBean jdbc, File dirFile, List<String> tabNames, int linePerFile, int fetchSize, int threadNum, int top) {
		super(jdbc, dirFile, tabNames, linePerFile, fetchSize, threadNum, top);
	}

	@Override
	protected AbsExpData newExpData(String select, File dirFile, int linePerFile) throws IOException {
		return new HHExpDataTool(select, dirFile, linePerFile);
	}

	@Override
	protected DBTypeEnum getDbType() {
		return DBTypeEnum.hhdb;
	}
}
