/*
 * Supplies the Kingbase-specific parts of a multi-threaded data import. It reads column types from
 * a table directory's meta.txt and builds a positional insert statement with date and time
 * conversions. It opens connections with manual commit and starts one KingbaseImpCsv thread per
 * CSV file.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.csv.CsvUtil;
import com.hh.frame.dbmg.exp.data.seltype.KingbaseSelType;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class KingbaseImpDataTool extends AbsImpData {

	public KingbaseImpDataTool(File dirFile, Map<File, List<Object[]>> maskMap, JdbcBean impJdbc, int threadNum,
			int commitLineNum) {
		super(dirFile, maskMap, impJdbc, threadNum, commitLineNum);
	}

	public KingbaseImpDataTool(File dirFile, Set<File> tabDirSet, JdbcBean impJdbc, int threadNum) {
		super(dirFile, tabDirSet, impJdbc, threadNum);
	}

	@Override
	public List<Enum<?>> getDataTypes(File tabDir) {
		File metaFile = new File(tabDir.getAbsolutePath() + "/" + "meta.txt");
		List<Enum<?>> colDataTypeEnums = new ArrayList<>();
		try {
			// meta.txt is parsed as CSV, and its second row (index 1) holds one KingbaseSelType
			// name per column. A name outside the enum throws IllegalArgumentException, which is
			// not caught here; an IOException is logged and the list returned as it stands.
			List<String> types = CsvUtil.csv2Data(metaFile, "").get(1);
			for (String s : types) {
				KingbaseSelType type=KingbaseSelType.valueOf(s) ;
				colDataTypeEnums.add(type);
			}
		} catch (IOException e) {
			info.addErr(e);
			e.printStackTrace();
		}
		return colDataTypeEnums;
	}
	@Override
	public String getInsertSQL(String tabName, List<Enum<?>> dataTypes, List<String> colNameList,
			Map<Integer, Object> maskPolicy) {
		// For columns INT, DATE, TEXT this builds insert into <table>
		// values(?,TO_TIMESTAMP(?,'YYYY-MM-DD HH24:MI:SS.FF'),?), with the table name quoted by
		// SqlStrUtil.
		StringBuilder sb = new StringBuilder();
		tabName = SqlStrUtil.dealDoubleQuote(this.getDbType(), tabName);
		sb.append("insert into ").append(tabName);
		sb.append(" values(");

		for (int i = 0; i < dataTypes.size(); i++) {
			if (i > 0)
				sb.append(",");

			// 表达式脱敏
			String valExp = getInsertSqlColValExpMask(i + 1, maskPolicy);
			if (StringUtils.isNotBlank(valExp)) {
				sb.append(valExp);
			} else {
				KingbaseSelType type = (KingbaseSelType) dataTypes.get(i);
				// CSV values for DATE and TIMESTAMP must match the full date-time pattern, and
				// TIME values the time-only pattern.
				if (type == KingbaseSelType.DATE || type == KingbaseSelType.TIMESTAMP) {
					sb.append(String.format("TO_TIMESTAMP(?,'%s')", "YYYY-MM-DD HH24:MI:SS.FF"));
				} else if (type == KingbaseSelType.TIME) {
					sb.append(String.format("TO_TIMESTAMP(?,'%s')", "HH24:MI:SS.FF"));
				} else {
					sb.append("?");
				}
			}
		}
		sb.append(')');

		return sb.toString();
	}

	@Override
	protected AbsImpCsv createImpThread(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskPolicy, String sql,
			File statFile, int cmtLine) {
		if (receStop) {return null;}
		
		// conn为空时新建连接，已停止则不再创建
		while (conn==null && !receStop) {
			try {
				conn = newConn(jdbc);
			} catch (ClassNotFoundException | SQLException e) {
				info.addErr(e);
				e.printStackTrace();
				return null;
			}
		}
		KingbaseImpCsv impCsv = new KingbaseImpCsv(conn, csv, dataTypes, maskPolicy, sql, statFile, cmtLine);
		// The object is returned right after its thread starts, while the import is still running.
		new Thread(impCsv).start();
        return impCsv;
	}
	@Override
	protected Connection newConn(JdbcBean jdbc) throws ClassNotFoundException, SQLException {
		Properties props=new Properties();
		// stringtype=unspecified makes the driver send string parameters untyped, so the server
		// infers the column type and plain strings can bind to non-text columns.
		props.put("stringtype", "unspecified");
		Connection conn = ConnUtil.getConn(jdbc,props) ;
		// Autocommit is off so the import thread decides when to commit and can roll back when
		// stopped.
		conn.setAutoCommit(false);
		return conn;
	}
	@Override
	protected DBTypeEnum getDbType() {
		return DBTypeEnum.kingbase;
	}
}
