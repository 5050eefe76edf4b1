/*
 * Writes COMMENT ON statements for the tables and columns of one schema into sqlFile. expObj first
 * resolves the schema and removes any old file. If no table names are preset, it lists them
 * through DmExpTabTool. For each table it reads the table comment from DmTable and the column
 * comments from DmColum, quotes names and text with SqlStrUtil, and appends that table's
 * statements in a single write. getInfo reports progress from tabNames, finishedTabNum and
 * curTableName.
 */
package com.hh.frame.dbmg.exp.obj.dm;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCmt;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.dm.tab.DmColum;
import com.hh.frame.dbobj2.dm.tab.DmTable;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class DmExpCmtTool extends AbsExpCmt {

    /**
     * Incremented once for each visited table, whether its write succeeded or failed, so the
     * remaining count means tables not yet visited.
     */
    private Integer finishedTabNum = 0;
    /**
     * Holds the initializing text until the loop starts, then the current table name. getInfo
     * replaces it with the finished or stopped text once the job is DONE.
     */
    private String curTableName = "(正在初始化表信息......)";

    public DmExpCmtTool(File dirFile,String defSchema) throws Exception{
        super(dirFile, defSchema);
    }

    public DmExpCmtTool(File dirFile,String defSchema, List<String> includeList,List<String> excludeList) throws Exception{
        super(dirFile, defSchema,includeList,excludeList);
    }


    @Override
    public void expObj(Connection conn) {
        if(StringUtils.isBlank(schema)){
            try {
                // The default schema is the user name normalized to a DM object name; if that
                // lookup fails, the method returns before the job is marked running.
                schema = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(), DBTypeEnum.dm);
            } catch (SQLException e) {
                e.printStackTrace();
                info.addErr(e);
                return;
            }
        }
        jobStatus = JobStatus.RUNNING;
        info.addInfo("开始导出表注释");
        //如果文件存在，需要先将其删除
        if (sqlFile != null && sqlFile.exists()) {
            try{
                FileUtils.forceDelete(sqlFile);
            }catch (IOException e){
                e.printStackTrace();
                info.addErr(e);
            }
        }
        // Tables are listed only when none were preset, so a caller-supplied tabNames list is kept
        // as is.
        if (tabNames.size() == 0) {
            try {
                DmExpTabTool expTab = new DmExpTabTool(dirFile,schema, includeList,excludeList);
                tabNames = expTab.getTabNames(conn);
            } catch (Exception e) {
                e.printStackTrace();
                info.addErr(e);
            }
        }
        for (String tabName : tabNames) {
            curTableName = tabName;
            // The stop is checked before each table, so a table already started still finishes;
            // curTableName then names the table that was skipped.
            if (receStop) {
                info.addInfo("手动结束" + tabName + "-表注释导出");
                break;
            }
            // A fresh buffer is used per table and written once, so an exception anywhere in a
            // table writes nothing for that table.
            StringBuffer sb = new StringBuffer();
            try {
                DmTable dmTable = new DmTable(conn, schema, tabName);
                String tabComment = dmTable.getComment();
                String joinTabName = SqlStrUtil.dealDoubleQuote(DBTypeEnum.dm, tabName);
                // A table without a comment still has its column comments exported.
                if (StringUtils.isNotBlank(tabComment)) {
                    String joinTabComment = SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, tabComment);
                    // The table name goes through dealDoubleQuote and the comment through
                    // dealSingleQuote before formatting; each statement ends with a "/" line.
                    String sql = String.format("comment on table %s is %s;", joinTabName, joinTabComment);
                    sb.append(getObjCmt(tabName));
                    sb.append(sql);
                    sb.append("\n/\n");
                }
                DmColum dmColum = new DmColum(conn, schema, tabName);
                LinkedHashMap<String, String> colCommentMap = dmColum.getCommentMap();
                if (colCommentMap != null && colCommentMap.size() != 0) {
                    for (java.util.Map.Entry<String, String> entry : colCommentMap.entrySet()) {
                        // Columns with blank comments are skipped.
                        if (StringUtils.isNotBlank(entry.getValue())) {
                            String joinColumnName = SqlStrUtil.dealDoubleQuote(DBTypeEnum.dm, entry.getKey());
                            String joinComment = SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, entry.getValue());
                            String sql = String.format("comment on column %s.%s is %s;", joinTabName, joinColumnName, joinComment);
                            // The header label is the quoted table and column names joined by a
                            // dot.
                            sb.append(getObjCmt(joinTabName + "." + joinColumnName));
                            sb.append(sql);
                            sb.append("\n/\n");
                        }
                    }
                }
                FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
            } catch (Exception e) {
                e.printStackTrace();
                info.addErr(e);
            }

            // Counted even after an exception, so the remaining count still decreases.
            finishedTabNum++;
        }
        jobStatus = JobStatus.DONE;
        info.addInfo("完成导出表注释");

    }

    @Override
    public LogBean getInfo() {
        if(jobStatus == JobStatus.DONE){
            if(receStop){
                curTableName = "(已手动结束导出......)";
            }else{
                curTableName = "(已完成导出......)";
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("总共要导出注释的表格数为：" + tabNames.size() + "\n");
        // Example: 5 tables with 2 visited shows 3 remaining.
        sb.append("还未导出注释的表格数为：" + (tabNames.size() - finishedTabNum) + "\n");
        sb.append("正在导出的表格："+curTableName);
        info.setRunTimeInfo(sb.toString());
        return info;
    }

    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.UPPER;
    }



}
