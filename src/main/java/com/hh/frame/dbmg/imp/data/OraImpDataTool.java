/*
 * Supplies the Oracle-specific parts of a table import. It reads column types from each table
 * directory's meta.txt, builds an insert that wraps placeholders in Oracle conversion functions,
 * and starts one thread per CSV running OraImpCsv on a connection with auto-commit off.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.csv.CsvUtil;
import com.hh.frame.dbmg.exp.data.seltype.OraSelType;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class OraImpDataTool extends AbsImpData
{

	public OraImpDataTool(File dirFile, Map<File, List<Object[]>> maskMap, JdbcBean impJdbc, int threadNum, int commitLineNum)
	{
		super(dirFile, maskMap, impJdbc, threadNum, commitLineNum);
	}
	public OraImpDataTool(File dirFile, Set<File> tabDirSet, JdbcBean impJdbc, int threadNum)
	{
		super(dirFile, tabDirSet, impJdbc, threadNum);
	}

	/**
	 * Takes the second row of meta.txt as OraSelType names, in column order; on an IOException it
	 * logs the error and returns the types collected so far, while an unknown name throws
	 * IllegalArgumentException from valueOf.
	 */
	@Override
	public List<Enum<?>> getDataTypes(File tabDir)
	{
		File metaFile = new File(tabDir.getAbsolutePath() + "/" + "meta.txt");
		List<Enum<?>> allTypes = new ArrayList<Enum<?>>();
		try
		{
			List<String> metaData = CsvUtil.csv2Data(metaFile, "").get(1);
			for (String s : metaData)
			{
				OraSelType type = OraSelType.valueOf(s);
				allTypes.add(type);
			}

		}
		catch (IOException e)
		{
			this.info.addErr(e);
			e.printStackTrace();
		}
		return allTypes;
	}

	/**
	 * Builds an insert with no column list, so placeholders follow the table's column order; a
	 * DATE column followed by one of another type gives values(TO_TIMESTAMP(?,'YYYY-MM-DD
	 * HH24:MI:SS.FF'),?).
	 */
	@Override
	public String getInsertSQL(String tabName, List<Enum<?>> dataTypes, List<String> colNameList,Map<Integer,Object> maskPolicy)
	{
		StringBuilder sb = new StringBuilder();
		if (!tabName.startsWith("\"") || !tabName.endsWith("\""))
		{ // "TBNAM"
			tabName = SqlStrUtil.dealDoubleQuote(this.getDbType(), tabName);
		}
		sb.append("insert into ").append(tabName);
		sb.append(" values(");
		for (int i = 0; i < dataTypes.size(); i++)
		{
			if (i > 0)
			{
				sb.append(",");
			}


			//是否有可以 数据脱敏的条件
			String valExp = getInsertSqlColValExpMask(i+1, maskPolicy);
			// An expression mask replaces the column's placeholder entirely, matching how
			// OraImpCsv skips or binds that parameter.
			if(StringUtils.isNotBlank(valExp))
			{
				sb.append(valExp);
			}
			else
			{
				OraSelType type = (OraSelType) dataTypes.get(i);
				if(type == OraSelType.DATE || type == OraSelType.TIME || type == OraSelType.TIME_ZONE_LOCAL)
				{
					sb.append(String.format("TO_TIMESTAMP(?,'%s')", "YYYY-MM-DD HH24:MI:SS.FF"));
				}
				else if (type == OraSelType.TIME_ZONE)
				{
					sb.append(String.format("TO_TIMESTAMP_TZ(?,'%s')", "YYYY-MM-DD HH24:MI:SS.FF TZH:TZM"));
				}
				else if(type == OraSelType.XMLTYPE)
				{
					sb.append("SYS.XMLTYPE.CREATEXML(?)");
				}
				else
				{
					sb.append("?");
				}
			}

		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * 每个csv起一个线程写数据
	 */
	@Override
	protected AbsImpCsv createImpThread(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskPolicy, String sql, File statFile, int cmtLine)
	{
		// Returns null when a stop was requested or no connection could be opened, so callers get
		// no thread for that CSV.
		if (this.receStop)
		{
			return null;
		}
		while (conn == null && !this.receStop)
		{
			try
			{
				conn = this.newConn(this.jdbc);
			}
			catch (ClassNotFoundException | SQLException e)
			{
				this.info.addErr(e);
				e.printStackTrace();
				return null;
			}
		}

		OraImpCsv impCsv = new OraImpCsv(conn, csv, dataTypes, maskPolicy, sql, statFile, cmtLine);

		// The import schema is passed so STRUCT and ARRAY type descriptors resolve in that schema.
		impCsv.setCurSchema(this.jdbc.getSchema());
		new Thread(impCsv).start();

		return impCsv;
	}

	@Override
	protected Connection newConn(JdbcBean jdbc) throws ClassNotFoundException, SQLException
	{
		Connection conn = ConnUtil.getConn(jdbc);
		// Auto-commit is off so OraImpCsv can commit per batch and roll back on a stop request.
		conn.setAutoCommit(false);
		return conn;
	}

	@Override
	protected DBTypeEnum getDbType()
	{
		return DBTypeEnum.oracle;
	}

}
