/*
 * Writes the CREATE TABLE statements of a schema's tables into the base class's single sqlFile.
 * expObj deletes that file, fills tabNames from the catalog through getTabNames if the list is
 * still empty, and appends each table's DDL from Db2Table. curTableName and finishedTabNum track
 * progress for getInfo.
 */
package com.hh.frame.dbmg.exp.obj.db2;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpTab;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.db2.tab.Db2Table;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class Db2ExpTabTool extends AbsExpTab {

    private Integer finishedTabNum=0;

    private String curTableName="(正在初始化表信息......)";

    public Db2ExpTabTool(File dirFile, String schema, List<String> includeList,List<String> excludeList)throws Exception {
        super(dirFile,schema,includeList,excludeList);
    }


    @Override
    public void expObj(Connection conn) {
        this.jobStatus= JobStatus.RUNNING;
        info.addInfo("开始导出表结构");

        //保证整份sql文件只有一套表结构
        if(sqlFile.exists())FileUtils.deleteQuietly(sqlFile);

        // A list already filled is used as-is; only an empty list triggers the catalog query.
        if(tabNames.size()==0)tabNames=getTabNames(conn);

        for(int i=0;i<tabNames.size();i++){
            String tabName = tabNames.get(i);
            this.curTableName=tabName;
            // The check runs after curTableName is set, so the stop message names the first table
            // that was not exported.
            if(receStop==true){
                info.addInfo("手动结束"+tabName+"-表结构导出");
                break;
            }
            StringBuffer sb = new StringBuffer();
            try {
                sb.append(getObjCmt(tabName));
                //生成建表SQL
                Db2Table db2Table = new Db2Table(conn,this.schema,tabName);
                db2Table.setConstainStoreInfo(constainStoreInfo);
                // ';' is always appended here, whether or not the generated DDL already ends with
                // one.
                sb.append(db2Table.getCreateSql()+";");
                sb.append("\n/\n");
                FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);

            } catch (Exception e) {
                e.printStackTrace();
                info.addErr(e);
            }
            // Counted even when the table's export threw, matching how getInfo computes the
            // remaining count.
            finishedTabNum++;
        }
        info.addInfo("完成导出表结构");
        this.jobStatus=JobStatus.DONE;
    }

    @Override
    public LogBean getInfo() {
        if(jobStatus==JobStatus.DONE){
            if(receStop==true){
                this.curTableName="(已手动结束导出......)";
            }else{
                this.curTableName="(已完成导出......)";
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("总共要导出的表格数为："+tabNames.size()+"\n");
        sb.append("还未导出的表格数为："+(tabNames.size()-finishedTabNum)+"\n");
        sb.append("正在导出的表格："+this.curTableName);
        info.setRunTimeInfo(sb.toString());
        return info;
    }

    @Override
    public List<String> getTabNames(Connection conn) {
        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT TABNAME ");
        sb.append(" FROM SYSCAT.TABLES ");
        // T covers ordinary tables and U covers typed tables in the DB2 catalog.
        sb.append(" WHERE TYPE in('T','U') ");
        // The schema filter is added only for a non-blank schema, with single quotes doubled so
        // the name stays inside the literal.
        if(StringUtils.isNotBlank(schema))sb.append(" AND TABSCHEMA = '").append(schema.replaceAll("'", "''")).append("'");
        sb.append(getFilterIncludeOrExcludeSQLFragment("TABNAME"));
        sb.append(" ORDER BY CREATE_TIME");	// 根据建表时间排序
        try {
            tabNames = SqlQueryUtil.selectOneColumn(conn, sb.toString());
        } catch (SQLException e) {
            // On failure the error is logged, and the method returns tabNames unchanged.
            info.addErr(e);
        }
        return tabNames;
    }

    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.UPPER;
    }
}
