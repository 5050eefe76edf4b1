/*
 * Maps each column's Oracle type, read from a table directory's meta.txt, to the type the
 * Ora2MysqlImpCsv importer binds by. LOB and raw types become BLOB or TEXT, which that importer
 * reads from the dat file by position, and everything else becomes OTHER. createImpThread then
 * starts one such importer per CSV on its own thread.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.csv.CsvUtil;
import com.hh.frame.dbmg.exp.data.seltype.MysqlSelType;
import com.hh.frame.dbmg.exp.data.seltype.OraSelType;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Ora2MysqlImpDataTool extends MysqlImpDataTool{

	public Ora2MysqlImpDataTool(File dirFile, Map<File, List<Object[]>> maskMap, JdbcBean impJdbc, int threadNum,
			int commitLineNum) {
		super(dirFile, maskMap, impJdbc, threadNum, commitLineNum);
	}
	public Ora2MysqlImpDataTool(File dirFile, Set<File> tabDirSet, JdbcBean impJdbc, int threadNum) {
		super(dirFile, tabDirSet, impJdbc, threadNum);
	}

	@Override
	public List<Enum<?>> getDataTypes(File tabDir){

		File metaFile = new File(tabDir.getAbsolutePath()+ "/" + "meta.txt");

		List<Enum<?>> allTypes = new ArrayList<>();
		try {
			// Row index 1 holds one Oracle type name per column, in column order; a name with no
			// OraSelType constant makes valueOf throw an unchecked exception, which this catch
			// does not handle.
			List<String> metaData = CsvUtil.csv2Data(metaFile, "").get(1);
			for (final String s : metaData) {
				final OraSelType type = OraSelType.valueOf(s);
				if (type == OraSelType.BLOB || type == OraSelType.RAW || type == OraSelType.LONG_RAW) {
					allTypes.add(MysqlSelType.BLOB);
				} else if (type == OraSelType.CLOB || type == OraSelType.NCLOB) {
					allTypes.add(MysqlSelType.TEXT);
				} else {
					allTypes.add(MysqlSelType.OTHER);
				}
			}
		} catch (IOException e) {
			info.addErr(e);
			e.printStackTrace();
		}
		return allTypes;
	}

	@Override
	protected DBTypeEnum getDbType() {
		return DBTypeEnum.mysql;
	}

	@Override
	protected AbsImpCsv createImpThread(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskPolicy, String sql,
			File statFile, int cmtLine) {

		if (this.receStop) {
			return null;
		}

		// Calls newConn again while it returns null and no stop is requested; an exception returns
		// null instead.
		while (conn == null && !receStop) {
			try {
				conn = newConn(jdbc);// 获取连接
			} catch (ClassNotFoundException | SQLException e) {
				info.addErr(e);
				e.printStackTrace();
				return null;
			}
		}

		// A null return from this method means no import thread was started.
		Ora2MysqlImpCsv impCsv = new Ora2MysqlImpCsv(conn, csv, dataTypes, maskPolicy, sql, statFile, cmtLine);
		new Thread(impCsv).start();

		return impCsv;
	}

}
