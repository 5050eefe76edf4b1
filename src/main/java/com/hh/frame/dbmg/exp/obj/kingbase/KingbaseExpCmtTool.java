/*
 * Exports table comments and column comments as "comment on" statements appended to sqlFile.
 * expObj fills tabNames through KingbaseExpTabTool when it is empty and deletes any old file. For
 * each table it reads the table comment via KingbaseTable and the column comments via
 * KingbaseColumn, then writes one batch per table. finishedTabNum and curTableName track progress
 * for getInfo.
 */
package com.hh.frame.dbmg.exp.obj.kingbase;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCmt;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseColumn;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseTable;

import java.io.File;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class KingbaseExpCmtTool extends AbsExpCmt {
    private Integer finishedTabNum = 0;
    /**
     * Placeholder shown until the first table starts; getInfo replaces it with a final message
     * once the job is DONE.
     */
    private String curTableName = "(正在初始化表信息......)";

    public KingbaseExpCmtTool(File dirFile, String schema) throws Exception {
        super(dirFile, schema);
    }

    public KingbaseExpCmtTool(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile, schema, includeList, excludeList);
        // Only this constructor normalises the schema name; the two-argument constructor keeps the
        // schema exactly as given.
        if (StringUtils.isNoneBlank(schema)) {
            this.schema = SqlStrUtil.toProperDbObjName(schema.trim(),DBTypeEnum.kingbase);
        }
    }

    @Override
    public void expObj(Connection conn){
        try {
            jobStatus=JobStatus.RUNNING;
            info.addInfo("开始导出表注释");
            // Names already present in tabNames are exported as they are, with no lookup.
            if (tabNames.size() == 0){
                KingbaseExpTabTool expTab = new KingbaseExpTabTool(dirFile, schema,includeList, excludeList);
                tabNames = expTab.getTabNames(conn);
            }
            // forceDelete throws if the delete fails, which ends the whole export through the
            // catch below.
            if (sqlFile != null && sqlFile.exists()) {
                FileUtils.forceDelete(sqlFile);
            }
            for (String tabName : tabNames) {
                curTableName = tabName;
                if (!receStop) {
                    KingbaseTable kingbaseTable = new KingbaseTable(conn, schema, tabName);
                    StringBuffer sb = new StringBuffer();
                    String comment = kingbaseTable.getComment();

                    // Statements name the table without a schema prefix, only
                    // double-quote-processed.
                    String joinTabName = SqlStrUtil.dealDoubleQuote(DBTypeEnum.kingbase,tabName);
                    // The table header and statement are emitted only for a non-blank comment, but
                    // column comments are still processed either way.
                    if (StringUtils.isNotBlank(comment)) {
                        String joinTabComment = SqlStrUtil.dealSingleQuote(DBTypeEnum.kingbase,comment);
                        sb.append(getObjCmt(tabName));
                        sb.append(String.format("comment on table %s is %s;",joinTabName , joinTabComment));
                        sb.append("\n/\n");
                    }
                    KingbaseColumn column = new KingbaseColumn(conn, schema, tabName);
                    LinkedHashMap<String, String> colCommentMap = column.getCommentMap();
                    if (colCommentMap != null && colCommentMap.size() != 0) {

                        // Columns come out in the LinkedHashMap's order, and columns with blank
                        // comments are skipped.
                        for (Map.Entry<String, String> entry : colCommentMap.entrySet()) {
                            if (StringUtils.isNotBlank(entry.getValue())) {
                                String joinColumnName = SqlStrUtil.dealDoubleQuote(DBTypeEnum.kingbase,entry.getKey());
                                String joinComment= SqlStrUtil.dealSingleQuote(DBTypeEnum.kingbase,entry.getValue());
                                String sql = String.format("comment on column %s.%s is %s;",joinTabName , joinColumnName, joinComment);
                                // The column header uses the quoted names, whereas the table
                                // header above uses the raw table name.
                                sb.append(getObjCmt(joinTabName+"."+joinColumnName));
                                sb.append(sql);
                                sb.append("\n/\n");
                            }
                        }
                    }
                    // One append per table; a table with no comments appends an empty string but
                    // still counts as finished.
                    FileUtils.write(sqlFile,sb.toString() , "UTF-8", true);
                    finishedTabNum++;
                }else{
                    info.addInfo("手动结束"+tabName+"-表注释导出");
                    break;
                }

            }
            jobStatus=JobStatus.DONE;
            info.addInfo("完成导出表注释");
        } catch (Exception e) {
            e.printStackTrace();
            info.addErr(e);
            jobStatus = JobStatus.DONE;
        }
    }

    @Override
    public LogBean getInfo() {
        // Reporting overwrites curTableName, so after DONE the per-table name is no longer
        // available.
        if (jobStatus == JobStatus.DONE) {
            if (receStop) {
                curTableName = "(已手动结束导出......)";
            } else {
                curTableName = "(已完成导出......)";
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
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
