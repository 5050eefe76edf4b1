/*
 * Runs all statements of one SQL file on a connection as one transaction and logs the run in the
 * inherited info. Success writes the log to perfect.log and then commits; a SQL or IO failure
 * rolls back and writes the log to error.log.
 */
package com.hh.frame.dbmg.imp;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.base.AbsMg;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 本地导入sql文件工具类
 * <p>
 * 工作方式:将sql文件内的所有sql导入数据库
 */
public class ImpSqlTool extends AbsMg {

    private File sqlFile;
    /**
     * Field initialisers run after super(dirFile) returns, so both logs land in the inherited
     * dirFile.
     */
    private File pefectFile = new File(this.dirFile.getAbsolutePath() + "/" + "perfect.log");
    private File errorFile = new File(this.dirFile.getAbsolutePath() + "/" + "error.log");

    public ImpSqlTool(File dirFile, File sqlFile) {
        super(dirFile);
        this.sqlFile = sqlFile;
    }

    public void exeSql(Connection conn) {
        try {
            conn.setAutoCommit(false);
            info.addInfo("开始运行" + sqlFile.getName());
            List<String> sqls = SqlStrUtil.file2SqlList(sqlFile);
            SqlExeUtil.batchExecute(conn, sqls);
            info.addInfo("完成运行" + sqlFile.getName());
            // The log is written before commit, so failing to write it sends control to the
            // rollback path.
            FileUtils.write(pefectFile, info.toString(), "UTF-8", false);
            conn.commit();
        } catch (SQLException | IOException e) {
            info.addErr(e);
            e.printStackTrace();
            try {
                conn.rollback();
                FileUtils.write(errorFile, info.toString(), "UTF-8", false);
            } catch (IOException | SQLException e1) {
                info.addErr(e1);
                e1.printStackTrace();
            }
        }
    }
}
