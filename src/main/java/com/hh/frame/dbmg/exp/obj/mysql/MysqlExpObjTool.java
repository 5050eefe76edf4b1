/*
 * Exports the definitions of one kind of MySQL schema object (function, procedure, view, event or
 * trigger, chosen by mysqlObj) into numbered SQL files of up to objNumPerSqlFile entries each.
 * expObj gets the matching names from getObjNames, which queries information_schema with the
 * schema and the include/exclude filter, and deletes earlier files of this kind. It then fetches
 * each CREATE statement through getCreateSql, normalizes it in getFormatCreateSql and appends it
 * to the current file. getInfo reads objNames, objName and finishedObjNum to report progress, and
 * receStop ends the loop before the next object.
 */
package com.hh.frame.dbmg.exp.obj.mysql;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpObj;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;
import com.hh.frame.dbobj2.mysql.MysqlSessionObj;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class MysqlExpObjTool extends AbsExpObj {

    /**
     * The object kind to export; its enum name is also the prefix of every output file name, which
     * expObj uses to find and delete earlier output.
     */
    protected MysqlSessionEnum mysqlObj;
    protected Integer objNumPerSqlFile = 100;//一个sql文件中合并导出的对象个数
    private String objName = "(正在初始化对象信息......)";//当前正在导出的对象的名称
    /**
     * Counts objects attempted, including failed ones, so getInfo shows objNames.size() minus this
     * as the remaining count.
     */
    private Integer finishedObjNum = 0;
    private List<String> objNames = new ArrayList<>();//某个mysql对象在数据库中对应的所有实例名称

    public MysqlExpObjTool(File dirFile, String schema, MysqlSessionEnum mysqlObj) throws Exception {
        this(dirFile, schema, mysqlObj,null,null);
    }

    public MysqlExpObjTool(File dirFile, String schema, MysqlSessionEnum mysqlObj,List<String> includeList,List<String> excludeList) throws Exception {
        super(dirFile, schema, includeList,excludeList);
        this.mysqlObj = mysqlObj;
    }

    @Override
    public void expObj(Connection conn){
        jobStatus = JobStatus.RUNNING;
        info.addInfo("开始导出对象:" + mysqlObj);

        //初始化objNames
        try {
            // If this query fails, objNames keeps its previous value (an empty list on a new
            // instance), so the loop below exports nothing.
            objNames = getObjNames(conn);

            // Output is written in append mode, so every file starting with the kind name and an
            // underscore is removed first to keep earlier runs out of the new files.
            File[] files = this.dirFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {

                    return (name.startsWith(mysqlObj.name() + "_"));
                }
            });

            if (files != null) {
                for (File f : files) {
                    FileUtils.forceDelete(f);
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
            info.addErr(e);
        }

        for (int i = 1; i <= objNames.size(); i++) {
            try {
                if (receStop) {//如果已经手动停止了，则不继续提交作业
                    info.addInfo("手动结束" + mysqlObj + "-导出");
                    break;//跳出循环
                }

                objName = objNames.get(i - 1);

                // A new file starts whenever i % objNumPerSqlFile is 1; with 250 views and 100 per
                // file that is at i = 1 and i = 101, where i <= 150 holds and the files become
                // view_1_100.sql and view_101_200.sql, and at i = 201, where it fails and the last
                // file is named after the real count as view_201_250.sql.
                if (i % objNumPerSqlFile.intValue() == 1) {
                    //说明需要初始化一个新文件
                    if (i <= objNames.size() - objNumPerSqlFile) {
                        sqlFile = new File(dirFile.getAbsoluteFile() + File.separator + mysqlObj.name() + "_" + i + "_" + (i + objNumPerSqlFile - 1) + ".sql");
                    } else {
                        sqlFile = new File(dirFile.getAbsoluteFile() + File.separator + mysqlObj.name() + "_" + i + "_" + objNames.size() + ".sql");
                    }
                    // Clears a file of the same name so the appends below start from empty.
                    sqlFile.delete();
                }


                FileUtils.writeStringToFile(sqlFile, getFormatCreateSql(conn, objName, i), "UTF-8", true);
            } catch (Exception e) {
                e.printStackTrace();
                info.addErr(e);
            }
            finishedObjNum++;
        }

        info.addInfo("完成导出对象:" + mysqlObj);
        jobStatus = JobStatus.DONE;
    }

    /**
     * Returns the names of the objects of kind mysqlObj, in result order, from an
     * information_schema query. Functions and procedures share the ROUTINES query and differ only
     * in the bound ROUTINE_TYPE value. Views, events and triggers bind only the schema. Any other
     * kind throws a RuntimeException, as does a null mysqlObj.
     */
    public List<String> getObjNames(Connection conn) throws SQLException {
        StringBuffer sql = new StringBuffer();
        if (this.mysqlObj == null)
            throw new RuntimeException(this.mysqlObj + "不能为空");

        String mysqlType = this.mysqlObj.name().toUpperCase();
        List<String> params = new ArrayList<>();
        if (mysqlObj == MysqlSessionEnum.function) {
            mysqlType = "FUNCTION";
            sql.append("SELECT SPECIFIC_NAME name FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA = ? AND ROUTINE_TYPE = ?");
            params.add(schema);
            params.add(mysqlType);
            // The filter fragment follows the fixed conditions; params are bound in list order, so
            // they must match the placeholders of the fixed part.
            sql.append(getFilterIncludeOrExcludeSQLFragment("SPECIFIC_NAME"));
        } else if (mysqlObj == MysqlSessionEnum.procedure) {
            mysqlType = "PROCEDURE";
            sql.append("SELECT SPECIFIC_NAME name FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA = ? AND ROUTINE_TYPE = ?");
            params.add(schema);
            params.add(mysqlType);
            sql.append(getFilterIncludeOrExcludeSQLFragment("SPECIFIC_NAME"));
        } else if (mysqlObj == MysqlSessionEnum.view) {
            sql.append("SELECT table_name from information_schema.VIEWS  where table_schema = ? ");
            params.add(schema);
            sql.append(getFilterIncludeOrExcludeSQLFragment("table_name"));
        } else if (this.mysqlObj == MysqlSessionEnum.job) {
            sql.append("SELECT event_name from information_schema.events  where event_schema = ? ");
            params.add(schema);
            sql.append(getFilterIncludeOrExcludeSQLFragment("event_name"));
        } else if (this.mysqlObj == MysqlSessionEnum.trigger) {
            sql.append("SELECT trigger_name from information_schema.triggers  where trigger_schema = ? ");
            params.add(schema);
            sql.append(getFilterIncludeOrExcludeSQLFragment("trigger_name"));
        } else {
            throw new RuntimeException(String.format("%s -- 暂不包含的对象类型", mysqlObj.name()));
        }


        return selectOneColumn(conn, sql.toString(), params);
    }

    /**
     * Binds each parameter as a string at 1-based positions in list order and collects column 1 of
     * every row; try-with-resources closes the statement and result set even when a read fails.
     */
    private static List<String> selectOneColumn(Connection conn, String sql, List<String> params) throws SQLException {
        List<String> result = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setString(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
            }
        }
        return result;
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
        sb.append("总共要导出的对象数为：" + objNames.size() + "\n");
        sb.append("还未导出的对象数为：" + (objNames.size() - finishedObjNum) + "\n");
        sb.append("正在导出的对象：" + objName);
        info.setRunTimeInfo(sb.toString());

        return this.info;
    }


    /**
     * Trims one object's CREATE statement, adds a semicolon if it lacks one, prefixes the
     * getObjCmt header and ends it with a line holding only "/". For example "CREATE VIEW v AS
     * SELECT 1" becomes "CREATE VIEW v AS SELECT 1;" followed by "\n/\n". An empty definition
     * yields a lone ";".
     */
    private String getFormatCreateSql(Connection conn, String objName, Integer objIndex) throws SQLException {
        StringBuffer sb = new StringBuffer();
        String createSql = getCreateSql(conn, objName);
        createSql = createSql.trim();
        if (!createSql.endsWith(";")) {
            createSql = createSql + ";";
        }
        sb.append(getObjCmt(objName));
        sb.append(createSql);
        sb.append("\n/\n");
        return sb.toString();

    }

    /**
     * Loads the object's definition through MysqlSessionObj for this schema and kind; a blank
     * result comes back as an empty string.
     */
    private String getCreateSql(Connection conn, String objName) throws SQLException {

        MysqlSessionObj mysqlSessionObj = new MysqlSessionObj(conn, this.schema, this.mysqlObj, objName);

        String createSql = mysqlSessionObj.getCreateSql().trim();

        if (createSql != null && !(createSql.equals(""))) {
            return createSql;
        }

        return "";

    }

    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.LOWER;
    }
}
