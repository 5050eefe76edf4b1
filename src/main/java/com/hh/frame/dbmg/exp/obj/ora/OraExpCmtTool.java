/*
 * Exports Oracle table and column comments as "comment on" statements into the single inherited
 * sqlFile. expObj defaults the schema to the connecting user, fills tabNames through OraExpTabTool
 * when no list is preset, and deletes the old file. For each table it reads the table comment from
 * OraTable and the column comments from OraColum, and it quotes names and texts through
 * SqlStrUtil. It then appends one block per table. getInfo reports progress from tabNames,
 * finishedTabNum and curTableName.
 */
package com.hh.frame.dbmg.exp.obj.ora;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCmt;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.ora.tab.OraColum;
import com.hh.frame.dbobj2.ora.tab.OraTable;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class OraExpCmtTool extends AbsExpCmt {


    private Integer finishedTabNum = 0;
    private String curTableName = "(正在初始化表信息......)";


    public OraExpCmtTool(File dirFile, String schema) throws Exception {
        super(dirFile, schema);

    }

    public OraExpCmtTool(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile, schema, includeList, excludeList);

    }

    @Override
    public void expObj(Connection conn){


        jobStatus = JobStatus.RUNNING;
        info.addInfo("开始导出表注释");

        try {
            if (StringUtils.isBlank(schema)){
                this.schema = conn.getMetaData().getUserName();
            }
        } catch (Exception e) {
            info.addErr(e);
        }

        // A preset list is kept; otherwise the listing reuses OraExpTabTool with the same include
        // and exclude lists.
        if (tabNames.size() == 0) {

            try {
                OraExpTabTool expTab = new OraExpTabTool(dirFile,schema,includeList,excludeList);
                tabNames = expTab.getTabNames(conn);
            } catch (Exception e) {
                e.printStackTrace();
                this.info.addErr(e);
            }

        }

        // Removed because each table's block is appended; a failed delete is logged and the export
        // carries on.
        if (sqlFile != null) {
            if (sqlFile.exists())
                try {
                    FileUtils.forceDelete(sqlFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.info.addErr(e);
                }
        }


        for (String tabName : tabNames) {

            curTableName = tabName;

            if (receStop) {//如果已经手动停止了，则不继续提交作业
                this.info.addInfo("手动结束" + tabName + "-表注释导出");
                break;
            }

            StringBuffer sb = new StringBuffer();
            try {

                OraTable oracleTable=null;

                // schema can still be blank here if the metadata lookup above failed, so the user
                // name is fetched again for the table lookup.
                if (StringUtils.isBlank(schema)){
                     oracleTable = new OraTable( conn, conn.getMetaData().getUserName(), tabName);
                }else {
                    oracleTable = new OraTable( conn, schema, tabName);
                }

                String tabComment = oracleTable.getComment();


                // Quoted once and reused for the table statement and every column statement of
                // this table.
                String joinTabName = SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, tabName);
                // A table without a comment gets no table statement, but its column comments are
                // still exported.
                if (StringUtils.isNotBlank(tabComment)) {

                    String joinTabComment = SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, tabComment);

                    // Produces text of the form comment on table <quoted table> is <quoted
                    // comment>; followed by a separator line holding only "/".
                    String sql = String.format("comment on table %s is %s;", joinTabName, joinTabComment);

                    sb.append(getObjCmt(tabName));

                    sb.append(sql);
                    sb.append("\n/\n");
                }

                OraColum oraColum = new OraColum(conn,schema,tabName);
                LinkedHashMap<String, String> colCommentMap = oraColum.getCommentMap();

                // A null or empty map means the table has no column comments to add.
                if (colCommentMap != null && colCommentMap.size() != 0) {

                    for (Map.Entry<String, String> entry : colCommentMap.entrySet()) {

                        // Blank column comments are skipped; the rest follow the insertion order
                        // of the LinkedHashMap.
                        if (StringUtils.isNotBlank(entry.getValue())) {

                            String joinColumnName = (SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, entry.getKey()));
                            String joinComment = (SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, entry.getValue()));

                            String sql = String.format("comment on column %s.%s is %s;", joinTabName, joinColumnName,joinComment);

                            sb.append(getObjCmt(joinTabName+"."+joinColumnName));

                            sb.append(sql);

                            sb.append("\n/\n");

                        }

                    }
                }

                // One write per table, after all its statements are collected; a table with no
                // comments appends an empty string.
                FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);

            } catch (Exception e) {
                e.printStackTrace();
                this.info.addErr(e);
            }
            // Counted even when the table failed, so the remaining count still reaches zero.
            finishedTabNum++;
        }

        this.jobStatus = JobStatus.DONE;
        this.info.addInfo("完成导出表注释");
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
        sb.append("总共要导出注释的表格数为：" + tabNames.size() + "\n");
        sb.append("还未导出注释的表格数为：" + (tabNames.size() - finishedTabNum) + "\n");
        sb.append("正在导出的表格：" + curTableName);
        info.setRunTimeInfo(sb.toString());

        return this.info;
    }

    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.UPPER;
    }
}
