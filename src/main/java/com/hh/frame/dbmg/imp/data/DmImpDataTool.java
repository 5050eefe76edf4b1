/*
 * Supplies the DM-specific parts of a table import. It reads each table's column types from
 * meta.txt, builds a positional insert statement with one value per column, opens connections with
 * auto-commit off, and starts one DmImpCsv thread per CSV file. The threads then control commits
 * and rollbacks on those connections themselves.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.csv.CsvUtil;
import com.hh.frame.dbmg.exp.data.seltype.DmSelType;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DmImpDataTool extends AbsImpData {

    public DmImpDataTool(File dirFile, Map<File, List<Object[]>> maskMap,
                           JdbcBean impJdbc, int threadNum,int commitLineNum) {
        super(dirFile, maskMap, impJdbc, threadNum,commitLineNum);
    }
    
    public DmImpDataTool(File dirFile, Set<File> tabDirSet, JdbcBean impJdbc,
            int threadNum) {
        super(dirFile, tabDirSet, impJdbc, threadNum);
    }

    /**
     * 根据表目录获取字段数据类型
     */
    @Override
    public List<Enum<?>> getDataTypes(File tabDir) {
        File metaFile = new File(tabDir.getAbsolutePath() + "/" + "meta.txt");
        List<Enum<?>> allTypes = new ArrayList<>();
        try {
            List<String> metaData = CsvUtil.csv2Data(
                    metaFile, "").get(1);
            for (String s : metaData) {
                DmSelType type = DmSelType.valueOf(s);
                allTypes.add(type);
            }
        } catch (IOException e) {
            info.addErr(e);
            e.printStackTrace();
        }
        return allTypes;
    }


    /**
     * 获取insert sql
     */
    @Override
    public String getInsertSQL(String tabName, List<Enum<?>> dataTypes,List<String> colNameList, Map<Integer, Object> maskPolicy) {
        StringBuilder sb = new StringBuilder();
        tabName = SqlStrUtil.dealDoubleQuote(this.getDbType(), tabName);
        sb.append("insert into ").append(tabName);
        //dm默认所有列
		sb.append(" values(");
		for (int i = 0; i < dataTypes.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			String valExp = getInsertSqlColValExpMask(i+1, maskPolicy);
			if(StringUtils.isNotBlank(valExp)) {
				sb.append(valExp);
			}else {
				DmSelType type = (DmSelType) dataTypes.get(i);
				if (type == DmSelType.DATE || type == DmSelType.TIME || type == DmSelType.TIME_ZONE_LOCAL) {
					sb.append(String.format("TO_TIMESTAMP(?,'%s')", "YYYY-MM-DD HH24:MI:SS.FF"));
				} else if (type == DmSelType.TIME_ZONE) {
					sb.append(String.format("TO_TIMESTAMP_TZ(?,'%s')", "YYYY-MM-DD HH24:MI:SS.FF TZH:TZM"));
				} else {
					sb.append("?");
				}
			}
		}
		sb.append(')');
        return sb.toString();
    }


    @Override
    protected AbsImpCsv createImpThread(Connection conn, File csv, List<Enum<?>> dataTypes,Map<Integer, Object> maskPolicy, String sql, File statFile,int cmtLine) {
    	if(this.receStop) {
    		return null;
    	}
        while (conn == null) {
            if(this.receStop) {
        		break;
        	}
        	try {
        		conn =this.newConn(this.jdbc);
			} catch (ClassNotFoundException | SQLException e) {
				info.addErr(e);
				e.printStackTrace();
				return null;
			}
        }
        DmImpCsv impCsv = new DmImpCsv(conn,csv,dataTypes,maskPolicy,sql,statFile,cmtLine);
        new Thread(impCsv).start();
        return impCsv;
    }

	@Override
	protected Connection newConn(JdbcBean jdbc) throws ClassNotFoundException, SQLException {
		Connection conn = ConnUtil.getConn(jdbc);
        // Auto-commit is turned off because DmImpCsv commits in batches and rolls back when
        // stopped.
        conn.setAutoCommit(false);
        return conn;
	}

	@Override
	protected DBTypeEnum getDbType() {
		return DBTypeEnum.dm;
	}


}
