/*
 * Oracle import tool for exports whose meta.txt lists PgSelType names. getDataTypes maps each name
 * to an OraSelType, so the inherited OraImpDataTool steps and Pg2OraImpCsv binding work with
 * Oracle types. getDbType reports oracle, and createImpThread starts a Pg2OraImpCsv thread for
 * each call, using newConn when no connection is given.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.csv.CsvUtil;
import com.hh.frame.dbmg.exp.data.seltype.OraSelType;
import com.hh.frame.dbmg.exp.data.seltype.PgSelType;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Pg2OraImpDataTool extends OraImpDataTool {

	public Pg2OraImpDataTool(File dirFile, Map<File, List<Object[]>> maskMap, JdbcBean impJdbc, int threadNum, int commitLineNum) {
		super(dirFile, maskMap, impJdbc, threadNum, commitLineNum);
	}
	
	public Pg2OraImpDataTool(File dirFile, Set<File> tabDirSet, JdbcBean impJdbc, int threadNum)
	{
		super(dirFile, tabDirSet, impJdbc, threadNum);
	}

	/**
	 * 从元数据读取数据类型
	 */
	@Override
	public List<Enum<?>> getDataTypes(File tabDir)
	{
		File metaFile = new File(tabDir.getAbsolutePath() + "/" + "meta.txt");
		List<Enum<?>> allTypes = new ArrayList<>();
		try {
			
			// Second row of meta.txt, one type name per column; the result keeps column order,
			// with exactly one entry for each name.
			List<String> metaData = CsvUtil.csv2Data(metaFile, "").get(1);
			for (String s : metaData) 
			{
				// The mapping is CLOB to CLOB, BYTEA to BLOB, TIMESTAMP to DATE, DATE to
				// TIME_ZONE, RAW to RAW, NUMBER and NUMERIC to NUMBER, and anything else to OTHER.
				// An unrecognised name throws from valueOf and is not caught here.
				PgSelType type = PgSelType.valueOf(s);
				if(type==PgSelType.CLOB)
				{
					allTypes.add(OraSelType.CLOB);
				}
				else if(type==PgSelType.BYTEA )
				{
					allTypes.add(OraSelType.BLOB);
				}
				else if(type==PgSelType.TIMESTAMP )
				{
					allTypes.add(OraSelType.DATE);
				}
				else if(type==PgSelType.DATE )
				{
					allTypes.add(OraSelType.TIME_ZONE);
				}
				else if(type==PgSelType.RAW )
				{
					allTypes.add(OraSelType.RAW);
				}
				else if(type==PgSelType.NUMBER ||type==PgSelType.NUMERIC )
				{
					allTypes.add(OraSelType.NUMBER);
				}
				else
				{
					allTypes.add(OraSelType.OTHER);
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
		return DBTypeEnum.oracle;
	}
	
	@Override
	protected AbsImpCsv createImpThread(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskPolicy, String sql, File statFile, int cmtLine)
	{
		if(receStop)
		{
			// 接到停止命令
			return null;
		}
		// newConn either returns or throws, so this normally makes one attempt; a connection error
		// is recorded and null is returned instead of a task.
		while(conn==null)
		{
			if(receStop)
			{
				break;
			}	
			try {
				conn = newConn(jdbc);
			} catch (ClassNotFoundException | SQLException e) {
				info.addErr(e);
				e.printStackTrace();
				return null;
			}
		}
		Pg2OraImpCsv impCsv = new Pg2OraImpCsv(conn, csv, dataTypes, maskPolicy, sql, statFile, cmtLine);
		new Thread(impCsv).start();
		return impCsv;
	}
}
