/*
 * Drives SQL Server imports of exported table directories. It reads each table's column types from
 * meta.txt, builds the matching insert statement, opens connections with auto-commit off, and
 * starts a SqlServerImpCsv thread for each CSV file it is given. The insert SQL and the per-row
 * binding in SqlServerImpCsv must agree on column order and on which columns get a "?".
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.csv.CsvUtil;
import com.hh.frame.dbmg.exp.data.seltype.SqlserverSelType;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * sqlserver 变成文本后进行导入
 * csv
 *
 */
public class SqlServerImpDataTool extends AbsImpData {

    public SqlServerImpDataTool(File dirFile, Map<File, List<Object[]>> maskMap, JdbcBean impJdbc, int threadNum, int commitLineNum) {
        super(dirFile, maskMap, impJdbc, threadNum, commitLineNum);
    }

    public SqlServerImpDataTool(File dirFile, Set<File> tabDirSet, JdbcBean impJdbc, int threadNum) {
        super(dirFile, tabDirSet, impJdbc, threadNum);
    }

    /**
     * 获取大字段等特殊字段类型, 数字保留精度等等
     */
    @Override
    public List<Enum<?>> getDataTypes(File tabDir) {
        // The second row of meta.txt (index 1) holds one SqlserverSelType name per column. A name
        // that is not a constant makes valueOf throw IllegalArgumentException, which is not caught
        // here; an I/O failure is logged and an empty list is returned.
        File metaFile = new File(tabDir.getAbsolutePath() + "/" + "meta.txt");
        List<Enum<?>> allTypes = new ArrayList<Enum<?>>();
        try {
            List<String> metaData = CsvUtil.csv2Data(metaFile, "").get(1);
            for (String s : metaData
            ) {
                SqlserverSelType type = SqlserverSelType.valueOf(s);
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
        // For columns a NUMERIC, b COMPUTED, c TIMESTAMP and d CLOB with no masks, this builds
        // insert into <schema>.<table>("a","c","d")values(?,DEFAULT,?). COMPUTED columns are left
        // out of both lists, TIMESTAMP columns get DEFAULT, and a table-level mask expression
        // replaces the "?" for its column. colNameList and dataTypes are expected to have the same
        // length and order.
        StringBuilder sb = new StringBuilder();
        String schemaName = SqlStrUtil.dealDoubleQuote(getDbType(), jdbc.getSchema());
        tabName = SqlStrUtil.dealDoubleQuote(getDbType(), tabName);
        StringBuffer colStr = new StringBuffer();
        String delimiter = "";
        for (int i = 0; i < colNameList.size(); i++) {
            SqlserverSelType type = (SqlserverSelType) dataTypes.get(i);
            if (type != SqlserverSelType.COMPUTED) {
                String colName = colNameList.get(i);
                colStr.append(delimiter).append("\"").append(colName.replaceAll("\"", "\"\"")).append("\"");
                delimiter = ",";
            }
        }
        sb.append(String.format("insert into %s.%s(%s)values(", schemaName, tabName, colStr.toString()));
        String valDelimiter = "";
        for (int i = 0; i < dataTypes.size(); i++) {
            SqlserverSelType type = (SqlserverSelType) dataTypes.get(i);
            if (type != SqlserverSelType.COMPUTED) {
                sb.append(valDelimiter);
                valDelimiter = ",";
                if (type == SqlserverSelType.TIMESTAMP) {
                    sb.append("DEFAULT");
                }  else {
                    // Mask policy keys are one-based column positions, matching j + 1 in
                    // SqlServerImpCsv.
                    String valExp = getInsertSqlColValExpMask(i+1, maskPolicy);
                    if (StringUtils.isNotBlank(valExp)) {//如果有特殊table级脱敏表达式
                        sb.append(valExp);
                    }else {
                        sb.append("?");
                    }
                }
            }
        }
        sb.append(')');
        return sb.toString();
    }

    @Override
    protected AbsImpCsv createImpThread(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskPolicy, String sql, File statFile, int cmtLine) {
        // Returns null instead of an importer when a stop was requested or a connection cannot be
        // opened. A null conn is replaced by a new one, the stop flag is rechecked before each
        // attempt, and the started importer is returned so the caller can track it.
        if (receStop) {
            return null;
        }
        while (conn == null) {
            if (receStop) {
                return null;
            } else {
                try {
                    conn = newConn(jdbc);
                } catch (Exception e) {
                    info.addErr(e);
                    e.printStackTrace();
                    return null;
                }
            }
        }

        SqlServerImpCsv impCsv = new SqlServerImpCsv(conn, csv, dataTypes, maskPolicy, sql, statFile, cmtLine);
        new Thread(impCsv).start();
        return impCsv;
    }

    @Override
    protected Connection newConn(JdbcBean jdbc) throws ClassNotFoundException, SQLException {
        Connection conn = ConnUtil.getConn(jdbc);
        // Auto-commit is off so the importer controls its own commit intervals and can roll back
        // the open batch on a stop.
        conn.setAutoCommit(false);
        return conn;
    }

    @Override
    protected DBTypeEnum getDbType() {
        return DBTypeEnum.sqlserver;
    }
}
