/*
 * Prepares PostgreSQL-side imports of Oracle-exported CSV tables. getDataTypes maps each column's
 * Oracle type from meta.txt to a PgSelType, getInsertSQL builds a positional insert for the
 * schema-qualified table, and createImpThread starts one Ora2PGImpCsv per CSV on its own thread.
 * The type list's order must match the CSV columns, since the insert binds parameters by position.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.csv.CsvUtil;
import com.hh.frame.dbmg.exp.data.seltype.OraSelType;
import com.hh.frame.dbmg.exp.data.seltype.PgSelType;
import com.hh.frame.ora2pg1.util.BaseUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Ora2PGImpDataTool extends PgImpDataTool {

    public Ora2PGImpDataTool(File dirFile, Map<File, List<Object[]>> maskMap, JdbcBean impJdbc, int threadNum,
                             int commitLineNum) {
        super(dirFile, maskMap, impJdbc, threadNum, commitLineNum);
    }

    public Ora2PGImpDataTool(File dirFile, Set<File> tabDirSet, JdbcBean impJdbc, int threadNum){
        super(dirFile, tabDirSet, impJdbc, threadNum);
    }

    @Override
    public List<Enum<?>> getDataTypes(File tabDir) {
        File metaFile = new File(tabDir.getAbsolutePath()+ "/" + "meta.txt");

        List<Enum<?>> allTypes = new ArrayList<>();
        try {
            // Row index 1 of meta.txt holds the Oracle type names; an unknown name makes valueOf
            // throw an unchecked exception that the IOException handler does not catch.
            List<String> metaData = CsvUtil.csv2Data(metaFile, "").get(1);
            for (String s : metaData) {
                OraSelType type = OraSelType.valueOf(s);
                if (type == OraSelType.CLOB || type == OraSelType.NCLOB) {
                    allTypes.add(PgSelType.CLOB);
                }else if(type == OraSelType.BLOB){
                    allTypes.add(PgSelType.BYTEA);
                }else if(type == OraSelType.TIME_ZONE_LOCAL || type == OraSelType.DATE ||
                        type == OraSelType.TIME){
                    allTypes.add(PgSelType.TIMESTAMP);
                }else if(type == OraSelType.TIME_ZONE){
                    allTypes.add(PgSelType.DATE);
                }else if(type == OraSelType.LONG_RAW || type == OraSelType.RAW){
                    allTypes.add(PgSelType.RAW);
                }else{
                    allTypes.add(PgSelType.OTHER);
                }
            }
        } catch (IOException e) {
            info.addErr(e);
            e.printStackTrace();
        }
        return allTypes;
    }
    /** 获取insert的SQL */
	@Override
	public String getInsertSQL(String tabName, List<Enum<?>> dataTypes, List<String> colNameList, Map<Integer, Object> maskPolicy) {

		// For schema s, the already quoted table name "T" and three types, the result is insert
		// into "s"."T" values(?,?,?); no column list is written, so values fill the table's
		// columns in order.
		StringBuilder sb = new StringBuilder();

		sb.append("insert into ").append("\"" + jdbc.getSchema()+"\"."+getInSqlTName(tabName));
		sb.append(" values(");

		for (int i = 0; i < dataTypes.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}

		sb.append(')');

		return sb.toString();
	}

	@Override
	protected DBTypeEnum getDbType() {
		return DBTypeEnum.hhdb;
	}

	/** 获取SQL中使用的表名, 已带双引号的保持不变 */
	protected String getInSqlTName(String tabName){
		// A name quoted at both ends is passed through unchanged; any other name goes through
		// BaseUtil.toPgName.
		if(tabName.startsWith("\"") && tabName.endsWith("\"")) {
			return tabName;
		}else{
			return BaseUtil.toPgName(tabName);
		}
	}
	/** 生成线程 */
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

		Ora2PGImpCsv impCsv = new Ora2PGImpCsv(conn, csv, dataTypes, maskPolicy, sql, statFile, cmtLine);
		new Thread(impCsv).start();

		return impCsv;
	}

}
