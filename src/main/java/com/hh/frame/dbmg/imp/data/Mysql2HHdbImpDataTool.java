/*
 * Imports MySQL-exported CSV directories into hhdb through the PgImpDataTool flow. Column types
 * are read as MySQL names and translated into PgSelType values, so the PostgreSQL-style insert and
 * the workers bind them. Each CSV runs in a Mysql2HHdbImpCsv on its own thread.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.csv.CsvUtil;
import com.hh.frame.dbmg.exp.data.seltype.MysqlSelType;
import com.hh.frame.dbmg.exp.data.seltype.PgSelType;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Mysql2HHdbImpDataTool extends PgImpDataTool {

	public Mysql2HHdbImpDataTool(File dirFile, Map<File, List<Object[]>> maskMap, JdbcBean impJdbc, int threadNum,
			int commitLineNum) {
		super(dirFile, maskMap, impJdbc, threadNum, commitLineNum);
	}

	public Mysql2HHdbImpDataTool(File dirFile, Set<File> tabDirSet, JdbcBean impJdbc, int threadNum) {
		super(dirFile, tabDirSet, impJdbc, threadNum);
	}

	@Override
	public List<Enum<?>> getDataTypes(File tabDir) {
		// The second row of meta.txt holds one MySQL type name per column. BLOB becomes BYTEA,
		// YEAR becomes TIMESTAMP, BIT stays BIT and every other type becomes OTHER, so a row
		// "BLOB,YEAR" yields [BYTEA, TIMESTAMP]. An unknown name makes valueOf throw, and that is
		// not caught here.
		File metaFile = new File(tabDir.getAbsolutePath() + "/" + "meta.txt");
		List<Enum<?>> allTypes = new ArrayList<Enum<?>>();
		try {
			List<String> metaData = CsvUtil.csv2Data(metaFile, "").get(1);
			for (String s : metaData) {
				MysqlSelType type = MysqlSelType.valueOf(s);
				if (type == MysqlSelType.BLOB) {
					allTypes.add(PgSelType.BYTEA);
				} else if (type == MysqlSelType.YEAR) {
					allTypes.add(PgSelType.TIMESTAMP);
				} else if (type == MysqlSelType.BIT) {
					allTypes.add(PgSelType.BIT);
				} else {
					allTypes.add(PgSelType.OTHER);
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
		return DBTypeEnum.hhdb;
	}

	@Override
	protected AbsImpCsv createImpThread(Connection conn, File csv, List<Enum<?>> dataTypes,
			Map<Integer, Object> maskPolicy, String sql, File statFile, int cmtLine) {

		// Returns null on stop without connecting. A missing connection is opened here, and a
		// failure to open logs the error and returns null. The worker is started on a new thread
		// before it is returned.
		if (receStop) {
			return null;
		}
		while (conn == null && !receStop) {
			try {
				conn = newConn(this.jdbc);
			} catch (ClassNotFoundException | SQLException e) {
				this.info.addErr(e);
				e.printStackTrace();
				return null;
			}
		}
		Mysql2HHdbImpCsv impCsv = new Mysql2HHdbImpCsv(conn, csv, dataTypes, maskPolicy, sql, statFile, cmtLine);
		new Thread(impCsv).start();
		return impCsv;
	}
}
