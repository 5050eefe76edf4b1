/*
 * Sets up Oscar imports: it reads each table's column types from meta.txt, builds a positional
 * insert statement, opens connections and starts an OscarImpCsv thread for each createImpThread
 * call. The same type list drives both the placeholder count in getInsertSQL and the per-column
 * binding in OscarImpCsv, so their order must match the table's column order. Connections are
 * opened with autocommit off because OscarImpCsv commits and rolls back in batches itself.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.csv.CsvUtil;
import com.hh.frame.dbmg.exp.data.seltype.OscarSelType;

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

public class OscarImpDataTool extends AbsImpData {

    public OscarImpDataTool(File dirFile, Map<File, List<Object[]>> maskMap, JdbcBean impJdbc, int threadNum, int commitLineNum) {
        super(dirFile, maskMap, impJdbc, threadNum, commitLineNum);
    }

    public OscarImpDataTool(File dirFile, Set<File> tabDirSet, JdbcBean impJdbc, int threadNum) {
        super(dirFile, tabDirSet, impJdbc, threadNum);
    }

    @Override
    public List<Enum<?>> getDataTypes(File tabDir) {
        File metaFile = new File(tabDir.getAbsolutePath() + "/" + "meta.txt");
        List<Enum<?>> allTypes = new ArrayList<>();
        try {
            // Types come from the second row of meta.txt, one OscarSelType name per column. An
            // IOException is recorded and the list read so far is returned, but an unknown name
            // throws IllegalArgumentException from valueOf to the caller.
            List<String> metaData = CsvUtil.csv2Data(metaFile, "").get(1);
            for (String s : metaData) {
                OscarSelType type = OscarSelType.valueOf(s);
                allTypes.add(type);
            }
        } catch (IOException e) {
            info.addErr(e);
            e.printStackTrace();
        }
        return allTypes;
    }

    @Override
    public String getInsertSQL(String tabName, List<Enum<?>> dataTypes, List<String> colNameList, Map<Integer, Object> maskPolicy) {
        // With no column list, values bind by position. If getInsertSqlColValExpMask returns an
        // expression for column 2 of 3, the result is values(?,<expression>,?). Column numbers
        // passed to that lookup are 1-based.
        StringBuilder sb = new StringBuilder();
        tabName = SqlStrUtil.dealDoubleQuote(getDbType(), tabName);
        sb.append("insert into ").append(tabName);
        sb.append(" values(");
        for (int i = 0; i < dataTypes.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            String valExp = this.getInsertSqlColValExpMask(i + 1, maskPolicy);
            if (StringUtils.isNotBlank(valExp)) {
                sb.append(valExp);
            } else {
                sb.append("?");
            }
        }
        sb.append(')');
        return sb.toString();
    }

    @Override
    protected AbsImpCsv createImpThread(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskPolicy, String sql, File statFile, int cmtLine) {
        // A pending stop returns null before any connection is opened.
        if (receStop) {
            return null;
        }
        // newConn either returns a connection or throws, and a failure records the error and
        // returns null instead of retrying.
        while (conn == null) {
            if (receStop) {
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
        OscarImpCsv impCsv = new OscarImpCsv(conn, csv, dataTypes, maskPolicy, sql, statFile, cmtLine);
        // The task runs on its own thread, and the returned object lets the caller follow its
        // progress.
        new Thread(impCsv).start();
        return impCsv;
    }

    @Override
    protected Connection newConn(JdbcBean jdbc) throws ClassNotFoundException, SQLException {
    	Properties props = new Properties();
    	props.put("stringtype", "unspecified");
        Connection conn = ConnUtil.getConn(jdbc,props);
        conn.setAutoCommit(false);
        // search_path is set only when a schema is given that differs from the user name, ignoring
        // case; the schema text is concatenated into the statement as it stands.
        if (StringUtils.isNotBlank(jdbc.getSchema()) && !jdbc.getSchema().toLowerCase().equalsIgnoreCase(jdbc.getUser())) {
            SqlExeUtil.executeUpdate(conn, "set search_path to " + jdbc.getSchema());
        }
        return conn;
    }

    @Override
    protected DBTypeEnum getDbType() {
        return DBTypeEnum.oscar;
    }
}
