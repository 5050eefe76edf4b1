/*
 * Exports the create scripts of one kind of SQL Server object in a schema into numbered script
 * files. Each file holds up to objNumPerSqlFile objects. The kinds are views, functions,
 * procedures, triggers, sequences, synonyms, rules, defaults or user-defined types. expObj first
 * gets the ordered name list from getObjNames and deletes files left by earlier runs for the same
 * kind. For each name it then fetches the definition through getFormatCreateSql and appends it to
 * the file for the current batch. getInfo reads objNames, objName and finishedObjNum, which expObj
 * updates, to report progress while the export runs.
 */
package com.hh.frame.dbmg.exp.obj.sqlserver;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpObj;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.sqlserver.SqlSessionEnum;
import com.hh.frame.dbobj2.sqlserver.SqlSessionObj;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * sqlserver 根据schema 导出 视图、函数、存储过程、触发器、同义词等
 */
public class SqlServerExpObjTool extends AbsExpObj {
    protected SqlSessionEnum sqlServerObj;
    /**
     * Batch size: with 100, objects 1 to 100 go into the first file, 101 to 200 into the second,
     * and so on.
     */
    protected Integer objNumPerSqlFile = 100; // 每个脚本存储的对象个数，默认100个对象1个脚本

    private String objName = "(正在初始化对象信息......)";
    private Integer finishedObjNum = 0;
    private List<String> objNames = new ArrayList<String>();

    public SqlServerExpObjTool(File dirFile, String schema, SqlSessionEnum sqlServerObj) throws Exception {
        // Passes null include and exclude lists to the full constructor.
        this(dirFile, schema, sqlServerObj, null, null);
    }

    public SqlServerExpObjTool(File dirFile, String schema, SqlSessionEnum sqlServerObj, List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile, schema, includeList, excludeList);

        this.sqlServerObj = sqlServerObj;
    }

    @Override
    public void expObj(Connection conn) {
        jobStatus = JobStatus.RUNNING;
        info.addInfo("开始导出对象:" + sqlServerObj);
        try {
            objNames = getObjNames(conn);
            // Files named with this kind's prefix and "_" are removed, so no batch file from a
            // larger earlier run stays behind. If getObjNames throws first, no files are deleted
            // and objNames keeps its previous value.
            File[] files = dirFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(sqlServerObj.name() + "_");
                }
            });
            if (files != null) {
                for (File f : files) {
                    FileUtils.forceDelete(f);
                }
            }
        } catch (SQLException | IOException e) {
            e.printStackTrace();
            info.addErr(e);
        }
        // i is 1-based so that the batch arithmetic below yields file ranges starting at 1.
        for (int i = 1; i <= objNames.size(); i++) {
            try {
            	if (receStop) {
                    info.addInfo("手动结束" + sqlServerObj + "-导出");
                    break;
                }
                objName = objNames.get(i - 1);
                // A remainder of 1 marks the first object of a batch, for example i = 1, 101 or
                // 201 with a batch size of 100.
                if (i % objNumPerSqlFile == 1) {
                    // With 250 objects and a batch of 100, i = 101 passes 101 <= 150 and gives
                    // name_101_200. i = 201 fails and gives name_201_250, ending at the real
                    // total.
                    if (i <= objNames.size() - objNumPerSqlFile) {
                        sqlFile = new File(dirFile.getAbsoluteFile() + File.separator + sqlServerObj.name() + "_" + i + "_" + (i + objNumPerSqlFile - 1) + ".sql");
                    } else {
                        sqlFile = new File(dirFile.getAbsoluteFile() + File.separator + sqlServerObj.name() + "_" + i + "_" + objNames.size() + ".sql");
                    }
                    // The new batch file is emptied so that the appends below start from nothing.
                    sqlFile.delete();
                }
                // A failure for one object is logged and the loop moves on, leaving the same file
                // in use for the rest of the batch.
                FileUtils.writeStringToFile(sqlFile, getFormatCreateSql(conn, objName), "UTF-8", true);
            } catch (SQLException | IOException e) {
                e.printStackTrace();
                info.addErr(e);
            }
            // The counter also advances for objects that failed, so getInfo's remaining count
            // reaches zero.
            finishedObjNum++;
        }
        info.addInfo("完成导出对象:" + sqlServerObj);
        jobStatus = JobStatus.DONE;
    }

    public List<String> getObjNames(Connection conn) throws SQLException {
        StringBuffer sql = new StringBuffer();
        // A null object kind is rejected with an unchecked exception before any SQL is built.
        if (sqlServerObj == null) {
            throw new RuntimeException(sqlServerObj + "不能为空");
        }
        if (sqlServerObj != null) {
            String sqlserverType = sqlServerObj.name().toUpperCase();
            if (sqlServerObj == SqlSessionEnum.function || sqlServerObj == SqlSessionEnum.trigger || sqlServerObj == SqlSessionEnum.view || sqlServerObj == SqlSessionEnum.procedure || sqlServerObj == SqlSessionEnum.sequence
                    || sqlServerObj == SqlSessionEnum.synonym || sqlServerObj == SqlSessionEnum.rule || sqlServerObj == SqlSessionEnum.def) {
                // 普通的视图、函数、存储过程、触发器等 使用下面的sql
                sqlserverType = sqlServerObj.getDbType();
                // sysobjects is joined to sys.schemas through uid so that objects can be filtered
                // by schema name. Without a schema, only objects in DBO are listed.
                sql.append("select o.name from sysobjects o LEFT JOIN sys.schemas s ON s.schema_id=o.uid ");
                if (StringUtils.isNoneBlank(schema)) {
                    // Single quotes in the schema are doubled before it is embedded in the
                    // literal.
                    sql.append(String.format("  where  s.name='%s' ", StringUtils.replace(schema, "'", "''")));
                } else {
                    // 默认是DBO的才导出，
                    sql.append(String.format("  where  s.name ='DBO'"));
                }

                // For xtype D, parent_obj = 0 keeps only defaults not bound to a parent object.
                if (StringUtils.equalsAnyIgnoreCase(sqlserverType, "D")) {
                    sql.append("  AND o.parent_obj=0"); // 去除 default类型的计算列
                }
                if (sqlserverType != null) {
                    // The xtype value is the one returned by getDbType for the enum constant.
                    sql.append(String.format(" and xtype='%s'", sqlserverType));
                }

                // The base class supplies the include/exclude condition on o.name; ordering by
                // name fixes which objects land in which batch file.
                sql.append(getFilterIncludeOrExcludeSQLFragment("o.name")); // 按包含、排除列表过滤对象名
                sql.append(" order by o.name ");

            } else if (sqlServerObj == SqlSessionEnum.type) {
                // 自定义类型
                return getUserDefinedTypeName(conn, schema, includeList, excludeList);
            } else {
                // Enum values other than the listed kinds and type are rejected.
                throw new RuntimeException(String.format("%s -- 暂不包含的对象类型", sqlServerObj.name())         );
            }
        }
        // Returns the first column of every row, i.e. the object names in query order.
        return SqlQueryUtil.selectOneColumn(conn, sql.toString());
    }

    @Override
    public LogBean getInfo() {
        if (jobStatus == JobStatus.DONE) {
            if (receStop) {
                objName = "(已手动结束导出......)";
            } else {
                objName = "(已完成导出......)";
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("总共要导出的对象数为：" + this.objNames.size() + "\n");
        sb.append("还未导出的对象数为：" + (this.objNames.size() - finishedObjNum) + "\n");
        sb.append("正在导出的对象：" + objName);
        this.info.setRunTimeInfo(sb.toString());

        return this.info;
    }

    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.LOWER;
    }

    /**
     * Returns an empty string for a missing or blank definition, so nothing is appended for that
     * object. Otherwise the definition is trimmed, ended with ";", preceded by getObjCmt's header
     * and followed by the "/" separator line.
     */
    private String getFormatCreateSql(Connection conn, String objName) throws SQLException {
        SqlSessionObj sqlSessionObj = new SqlSessionObj(conn, schema, sqlServerObj, objName);
        String createSql = sqlSessionObj.getCreateSql();
        if (createSql == null) {
            return "";
        }
        createSql = createSql.trim();
        if ("".equals(createSql)) {
            return "";
        }

        if (!createSql.endsWith(";")) {
            createSql += ";"; // 加结束标记
        }

        return getObjCmt(objName) + createSql + "\n/\n";

    }

    // 查询指定schema下的用户自定义类型名
    private List<String> getUserDefinedTypeName(Connection conn, String schema, List<String> includeList, List<String> excludeList) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT t.NAME FROM\n");
        sql.append("	" + "sys.types t" + "\n");
        sql.append("	" + "LEFT JOIN sys.SCHEMAS s ON t.schema_id = s.schema_id ");
        sql.append("\n");
        sql.append("WHERE" + "\n");
        sql.append("	" + "t.is_user_defined = 1 ");
        sql.append("\n");
        // %s is a String.format placeholder filled in the return statement with the quote-doubled
        // schema, or DBO when the schema is blank.
        sql.append("	" + "AND s.NAME = '%s'");
        // Included names are quote-doubled and joined with commas into an IN list. Excluded names
        // go into a NOT IN list built the same way.
        if (this.includeList != null && this.includeList.size() != 0) {
            // 只导出包含列表中的类型
            String delimiter = "";
            sql.append(" and t.NAME in(");
            for (String tab : includeList) {
                sql.append(delimiter + "'" + StringUtils.replace(tab, "'", "''") + "'");
                delimiter = ",";
            }
            sql.append(" )");
        }
        if (this.excludeList != null && this.excludeList.size() != 0) {
            // 排除的类型，不导出的。
            String delimiter = "";
            sql.append(" and t.NAME not in(");
            for (String tab : excludeList) {
                sql.append(delimiter + "'" + StringUtils.replace(tab, "'", "''") + "'");
                delimiter = ",";
            }
            sql.append(" )");

        }
        return SqlQueryUtil.selectOneColumn(conn, String.format(sql.toString(), StringUtils.isNoneBlank(schema) ? StringUtils.replace(schema, "'", "''") : "DBO"));
    }
}
