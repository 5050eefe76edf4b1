/*
 * Exports the table and column comments of a SQL Server schema as sp_addextendedproperty
 * statements appended to sqlFile. expObj fills tabNames through SqlserverExpTabTool when the list
 * is empty. It then reads each table's comment through SqlTable and its column comments through
 * SqlColum, and writes one block of statements per table. getInfo builds a progress report from
 * tabNames and finishedTabNum, which expObj updates as it goes, so getInfo can be polled while the
 * export runs. receStop is checked before each table to end the export early.
 */
package com.hh.frame.dbmg.exp.obj.sqlserver;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCmt;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.sqlserver.tab.SqlColum;
import com.hh.frame.dbobj2.sqlserver.tab.SqlTable;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class SqlServerExpCmtTool extends AbsExpCmt {
    private Integer finishedTabNum = 0;
    private String curTableName = "(正在初始化表信息......)";

    public SqlServerExpCmtTool(File dirFile, String schema) throws Exception {
        super(dirFile, schema);
        if (StringUtils.isNoneBlank(schema)) {
            // Only a non-blank schema is replaced, trimmed and converted by SqlStrUtil to SQL
            // Server object-name form. A blank one keeps whatever the base constructor stored.
            this.schema = SqlStrUtil.toProperDbObjName(schema.trim(), DBTypeEnum.sqlserver);
        }
    }

    public SqlServerExpCmtTool(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile, schema, includeList, excludeList);
        if (StringUtils.isNoneBlank(schema)) {
            this.schema = SqlStrUtil.toProperDbObjName(schema.trim(), DBTypeEnum.sqlserver);
        }
    }

    @Override
    public void expObj(Connection conn) {
        jobStatus = JobStatus.RUNNING; // 运行中
        info.addInfo("开始导出表注释");
        // Table names are looked up only when none were set. If the lookup fails the list stays
        // empty and the loop below writes nothing.
        if (tabNames.size() == 0) {
            try {
                SqlserverExpTabTool expTab = new SqlserverExpTabTool(dirFile, schema, includeList, excludeList);
                tabNames = expTab.getTabNames(conn);
            } catch (Exception e) {
                e.printStackTrace();
                info.addErr(e);
            }
        }
        for (String tabName : tabNames) {
            // The stop flag is tested only between tables, so a table already started is written
            // in full.
            if (receStop) {
                info.addInfo("手动结束" + tabName + "-表注释导出");
                break;
            }
            try {
                StringBuilder sb = new StringBuilder();
                SqlTable sqlTable = new SqlTable(conn, schema, tabName);
                String tabComment = sqlTable.getComment();

                // The schema and table name become literal arguments of the EXEC statements below.
                String qTabName = SqlStrUtil.dealSingleQuote(DBTypeEnum.sqlserver, tabName);
                String qSchema = SqlStrUtil.dealSingleQuote(DBTypeEnum.sqlserver, schema);

                if (StringUtils.isNoneBlank(tabComment)) {
                    // The N prefix makes a Unicode literal so that non-ASCII comment text keeps
                    // its characters.
                    String joinTabComment = "N" + SqlStrUtil.dealSingleQuote(DBTypeEnum.sqlserver, tabComment);

                    // The trailing null level-2 arguments attach the property to the table itself
                    // rather than to a column.
                    String sql = String.format("EXEC sp_addextendedproperty 'MS_Description', %s, 'schema', %s, 'table', %s, null, null", joinTabComment, qSchema, qTabName);

                    sb.append(getObjCmt(tabName));
                    sb.append(sql).append(";");
                    // Every statement is followed by a line holding only "/", which acts as the
                    // statement separator in the script.
                    sb.append("\n/\n");
                }
                // 获取列注释
                SqlColum sqlColum = new SqlColum(conn, schema, tabName);
                LinkedHashMap<String, String> colCommentMap = sqlColum.getCommentMap();

                // No column comments means only the table statement, if any, is written for this
                // table.
                if (colCommentMap == null || colCommentMap.size() == 0) {

                } else {
                    for (Map.Entry<String, String> entry : colCommentMap.entrySet()) {
                        // Columns with blank comments produce no statement.
                        if (StringUtils.isNotBlank(entry.getValue())) {
                            String joinColumnName = SqlStrUtil.dealSingleQuote(DBTypeEnum.sqlserver, entry.getKey());
                            String joinComment = "N" + SqlStrUtil.dealSingleQuote(DBTypeEnum.sqlserver, entry.getValue());

                            // EXEC sp_addextendedproperty 'MS_Description ', 'XXX ', 'SCHEMA ', 'dbo ', 'TABLE ', 'XXX ', 'column ', 'Column_1 '
                            String sql = String.format("EXEC sp_addextendedproperty 'MS_Description', %s, 'schema', %s, 'table', %s, 'column', %s;", joinComment, qSchema, qTabName, joinColumnName);

                            // The header here uses the quoted table and column forms, while the
                            // table header above uses the raw table name.
                            sb.append(getObjCmt(qTabName + "." + joinColumnName));
                            sb.append(sql);
                            sb.append("\n/\n");
                        }
                    }
                }

                // Appending keeps earlier tables' output in the same file; a missing file is
                // created by the non-append write.
                if (sqlFile.exists()) {
                    FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
                } else {
                    FileUtils.write(sqlFile, sb.toString(), "UTF-8", false);
                }
            } catch (IOException | SQLException e) {
                e.printStackTrace();
                info.addErr(e);
            }
            // The counter also advances when a table failed, so the remaining count in getInfo
            // still reaches zero.
            finishedTabNum++;
        }
        jobStatus = JobStatus.DONE; // 执行完毕。
        info.addInfo("完成导出表注释");
    }

    @Override
    public LogBean getInfo() {
        if (jobStatus == JobStatus.DONE) {
            if (receStop) {
                curTableName = "(已手动结束导出......)";
            } else {
                curTableName = "(已完成导出......)";
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("总共要导出注释的表格数为：" + this.tabNames.size() + "\n");
        // For example, 10 tables with 4 finished reports 6 remaining.
        sb.append("还未导出注释的表格数为：" + (this.tabNames.size() - finishedTabNum) + "\n");
        sb.append("正在导出的表格：" + curTableName);
        this.info.setRunTimeInfo(sb.toString());

        return this.info;
    }

    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.LOWER;
    }
}
