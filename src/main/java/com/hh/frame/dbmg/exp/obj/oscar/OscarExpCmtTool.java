/*
 * Exports a schema's table and column comments as "comment on" statements into the SQL file.
 * expObj loads table names through OscarExpTabTool when none are set and deletes the old file. For
 * each table it then reads the comments via OscarTable and OscarColumn, quotes names and texts
 * with SqlStrUtil, and appends that table's statements in one write. finishedTabNum and
 * curTableName are shared with getInfo, which turns them into progress text.
 */
package com.hh.frame.dbmg.exp.obj.oscar;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCmt;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.oscar.tab.OscarColumn;
import com.hh.frame.dbobj2.oscar.tab.OscarTable;

import java.io.File;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * oscar表注释导出
 *
 */
public class OscarExpCmtTool extends AbsExpCmt {

    /**
     * 已完成表格数量
     */
    private Integer finishedTabNum = 0;

    /**
     * 当前表格名字
     *
     */
    private String curTableName = "(正在初始化表信息......)";

    /**
     * @param dirFile SQL文件存放路径
     * @param schema  数据库模式名
     */
    public OscarExpCmtTool(File dirFile, String schema) throws Exception {
        super(dirFile, schema);
    }

    public OscarExpCmtTool(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile, schema, includeList, excludeList);
    }

    @Override
    public void expObj(Connection conn) {
        try {
            jobStatus = JobStatus.RUNNING;  // 开始导出
            info.addInfo("开始导出表注释");

            // Table names are fetched only when the list is empty, so names set beforehand are
            // exported as given.
            if (tabNames.size() == 0) {
                // 表名列表为空，获取表名列表
                OscarExpTabTool expTab = new OscarExpTabTool(dirFile, schema, includeList, excludeList);
                tabNames = expTab.getTabNames(conn);
            }

            // 删除已存在文件
            if (sqlFile != null && sqlFile.exists()) {
                // Needed because each table's statements are appended. forceDelete throws if
                // deletion fails, which ends the export through the outer catch.
                FileUtils.forceDelete(sqlFile);
            }

            // 逐表获取注释
            for (String tabName : tabNames) {
                // Updated before the stop check; a stopped table is never counted in
                // finishedTabNum.
                curTableName = tabName;   // 当前表名
                if (this.receStop) {
                    // 已手动停止，停止任务
                    info.addInfo("手动结束" + tabName + "-表注释导出");
                    break;
                }

                // 创建Table对象
                OscarTable oscarTable = new OscarTable(conn, schema, tabName);
                StringBuffer sb = new StringBuffer();

                // 获取表注释
                String comment = oscarTable.getComment();
                // Quoted once and reused as the prefix of every column statement below.
                String joinTabName = SqlStrUtil.dealDoubleQuote(DBTypeEnum.oscar, tabName);
                // A blank table comment yields no statement, so a table with no comment but two
                // commented columns produces only the two column lines.
                if (StringUtils.isNotBlank(comment)) {
                    String joinTabComment = SqlStrUtil.dealSingleQuote(DBTypeEnum.oscar, comment);
                    String sql = String.format("comment on table %s is %s;", joinTabName, joinTabComment);
                    sb.append(getObjCmt(tabName));
                    sb.append(sql);
                    sb.append("\n/\n");
                }

                // 创建Column对象
                OscarColumn column = new OscarColumn(conn, schema, tabName);
                // 获取字段注释
                LinkedHashMap<String, String> colCommentMap = column.getCommentMap();
                if (colCommentMap != null && colCommentMap.size() != 0) {
                    for (Map.Entry<String, String> entry : colCommentMap.entrySet()) {
                        // Blank column comments are skipped one by one, the same way as the table
                        // comment.
                        if (StringUtils.isNotBlank(entry.getValue())) {
                            String joinColumnName = SqlStrUtil.dealDoubleQuote(DBTypeEnum.oscar, entry.getKey());
                            String joinComment = SqlStrUtil.dealSingleQuote(DBTypeEnum.oscar, entry.getValue());
                            String sql = String.format("comment on column %s.%s is %s;", joinTabName, joinColumnName, joinComment);
                            sb.append(getObjCmt(joinTabName + "." + joinColumnName));
                            sb.append(sql);
                            sb.append("\n/\n");
                        }
                    }
                }

                // 保存语句
                FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
                // Counted after the table's write, even when the buffer was empty; tables written
                // before a stop or failure stay in the file.
                finishedTabNum++;   //累加已完成导出的表格数
            }

            jobStatus = JobStatus.DONE;  // 正常完成导出
            info.addInfo("完成导出表注释");

        } catch (Exception e) {
            // Any exception ends the whole loop, so tables after the failing one are not exported;
            // the job is still marked DONE.
            e.printStackTrace();
            info.addErr(e);  // 输出错误日志
            jobStatus = JobStatus.DONE;
        }

    }

    @Override
    public LogBean getInfo() {
        // After completion the current name is replaced by a status text. The remaining count is
        // total minus finished: 12 tables with 9 written shows 3.
        if (jobStatus == JobStatus.DONE) {
            if (this.receStop) {
                //已手动停止导出
                curTableName = "(已手动结束导出......)";
            } else {
                //已成功完成导出
                curTableName = "(已完成导出......)";
            }
        }

        //运行信息保存
        StringBuffer sb = new StringBuffer();
        sb.append("总共要导出的表格数为：" + tabNames.size() + "\n");
        sb.append("还未导出的表格数为：" + (tabNames.size() - finishedTabNum) + "\n");
        sb.append("正在导出的表格：" + curTableName + "\n");
        sb.append('\n');
        info.setRunTimeInfo(sb.toString());
        return info;
    }

    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.UPPER;
    }
}
