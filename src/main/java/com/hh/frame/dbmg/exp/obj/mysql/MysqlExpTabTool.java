/*
 * Writes the CREATE TABLE statement of each base table in the schema, one after another, into the
 * single inherited sqlFile. expObj clears that file and fills tabNames through getTabNames unless
 * a list is already present. It then appends each table's DDL from MysqlTable with a getObjCmt
 * header and a "/" separator line. getInfo turns tabNames, finishedTabNum and curTableName into
 * the progress text.
 */
package com.hh.frame.dbmg.exp.obj.mysql;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpTab;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.mysql.tab.MysqlTable;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class MysqlExpTabTool extends AbsExpTab {


    private Integer finishedTabNum = 0;
    private String curTableName = "(正在初始化表信息......)";


    public MysqlExpTabTool(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile, schema, includeList, excludeList);

    }

    @Override
    public void expObj(Connection conn){

        jobStatus = JobStatus.RUNNING;
        info.addInfo("开始导出表结构");

        // Writes below append, so an earlier file has to be removed first.
        if (sqlFile.exists()) {
            FileUtils.deleteQuietly(sqlFile);
        }

        // A list already set on the instance is reused; only an empty one triggers the query.
        if (tabNames.size() == 0) {
            tabNames = getTabNames(conn);
        }



        for (int i = 0; i < tabNames.size(); i++) {

            String tabName = tabNames.get(i);
            // Set before the stop check, so after a manual stop this names a table that was not
            // exported until getInfo replaces it with the final label.
            curTableName = tabName;
            if (receStop) {//如果已经手动停止了，则不继续提交作业
                info.addInfo("手动结束" + tabName + "-表结构导出");
                break;
            }

            StringBuffer sb = new StringBuffer();
            try {


                MysqlTable mysqlTable = new MysqlTable( conn, schema, tabName);

                String sql = mysqlTable.getCreateSql();

                sb.append(getObjCmt(tabName));

                sb.append(sql+";");

                sb.append("\n/\n");

                FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);

            } catch (Exception e) {
                e.printStackTrace();
                this.info.addErr(e);
            }
            // Counts failed tables too, so the remaining count reaches zero even when some exports
            // fail.
            finishedTabNum++;
        }


        info.addInfo("完成导出表结构");
        this.jobStatus = JobStatus.DONE;
    }

    @Override
    public LogBean getInfo() {
        if (jobStatus == JobStatus.DONE) {

            if (receStop) {
                this.curTableName = "(已手动结束导出......)";
            } else {
                this.curTableName = "(已完成导出......)";
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("总共要导出的表格数为：" + tabNames.size() + "\n");
        sb.append("还未导出的表格数为：" + (tabNames.size() - finishedTabNum) + "\n");
        sb.append("正在导出的表格：" + curTableName);
        info.setRunTimeInfo(sb.toString());

        return this.info;
    }

    @Override
    public List<String> getTabNames(Connection conn) {
        StringBuffer sb = new StringBuffer();

        sb.append(" select table_name  ");
        sb.append(" from information_schema.tables  ");
        sb.append(" where table_schema=? and table_type='BASE TABLE'");
        sb.append(getFilterIncludeOrExcludeSQLFragment("table_name"));

        try {
            tabNames = selectOneColumn(conn, sb.toString(), this.schema);
        } catch (SQLException e) {
            this.info.addErr(e);
        }
        return tabNames;
    }

    /**
     * Binds the schema as the only parameter, so the query passed in must have exactly one
     * placeholder.
     */
    private static List<String> selectOneColumn(Connection conn, String sql, String schema) throws SQLException {
        List<String> result = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
            }
        }
        return result;
    }

    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.LOWER;
    }
}
