package com.hh.frame.dbmg.exp.data;

/**
 * csv 导出成可用的文本文件
 * xls 导出成可用的Excel文件
 * sql 导出成可用的sql脚本，包括创建表和插入数据语句
 */
public enum ExpEnum {
	/**
	 * Only csv writes LOB contents to data files; the others write a null marker.
	 */
	csv, xls, sql;
}
