/*
 * Exports one kind of constraint (check, unique, foreign or primary key, chosen by consType) from
 * a schema's tables as ALTER statements into sqlFile. expObj first resolves the schema and resets
 * the file. It then queries ALL_CONSTRAINTS through getTabConNamesConsType, filtered by owner,
 * table include and exclude lists, and constraint type. For each row it builds the matching DmCK,
 * DmUK, DmFK or DmPk and appends that key's first alter statement. getInfo reports progress from
 * tabConNames, finishedConNum and current, labelled with consTypeStr.
 */
package com.hh.frame.dbmg.exp.obj.dm;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCon;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.dm.tab.DmCK;
import com.hh.frame.dbobj2.dm.tab.DmFK;
import com.hh.frame.dbobj2.dm.tab.DmPk;
import com.hh.frame.dbobj2.dm.tab.DmUK;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class DmExpConTool extends AbsExpCon{

    /**
     * Counts successful writes only; failed constraints stay in the remaining count.
     */
    private Integer finishedConNum = 0;
    /**
     * Label from consType's description, used in log and progress text; empty when consType is
     * null.
     */
    private String consTypeStr = "";
    /**
     * Rows holding table_name and constraint_name, loaded by expObj.
     */
    private List<Map<String, String>> tabConNames = new ArrayList<Map<String, String>>();
    private Map<String,String> current;

    public DmExpConTool(File dirFile, String defSchema, TabObjEnum consType) throws Exception {
        // No include or exclude lists are applied here.
        this(dirFile,defSchema,consType,null,null);
    }

    public DmExpConTool(File dirFile, String defSchema, TabObjEnum consType,List<String> includeList,List<String> excludeList) throws Exception {
        super(dirFile, defSchema, consType,includeList,excludeList);
        if ( consType != null ) {
            consTypeStr = consType.getDesc();
        }
    }

    /**
     * 导出约束：包括主键、唯一键、检查键、外键
     * @param conn
     */
    @Override
    public void expObj(Connection conn) {
        if( StringUtils.isBlank(schema) ){
            try {
                // The connection user name, normalized to a DM object name, is the default schema;
                // on failure the method returns before the job is marked running.
                schema = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(),DBTypeEnum.dm);
            } catch (SQLException e) {
                e.printStackTrace();
                info.addErr(e);
                return;
            }
        }
        jobStatus = JobStatus.RUNNING;
        info.addInfo("开始导出表-" + consTypeStr);
        // An existing file is replaced by an empty one because all writes below append.
        if (sqlFile.exists()) {
            FileUtils.deleteQuietly(sqlFile);
            try {
                sqlFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                info.addErr(e);
            }
        }
        try {
            // If the query fails, the list keeps its earlier value (initially empty), so nothing
            // is written but the job still ends DONE.
            tabConNames = getTabConNamesConsType(conn,consType);
        } catch (SQLException e) {
            e.printStackTrace();
            info.addErr(e);
        }
        StringBuffer sb = new StringBuffer();
        for (Map<String, String> tabConsName : tabConNames) {
            current = tabConsName;
            String consName = tabConsName.get("constraint_name");
            String tableName = tabConsName.get("table_name");
            // The header is buffered before the stop check; on stop, break drops it unwritten.
            sb.append(getObjCmt(consName));
            try {
                if (!receStop) {
                    List<String> objNames = new ArrayList<>();
                    objNames.add(consName);
                    AbsKey key = null;
                    // The key class is chosen by consType and looked up in the exported schema on
                    // the row's table.
                    if(consType == TabObjEnum.CK){
                        key = new DmCK(conn, schema, tableName, objNames);
                    }else if(consType == TabObjEnum.UK){
                        key = new DmUK(conn, schema, tableName, objNames);
                    }else if(consType == TabObjEnum.FK){
                        key = new DmFK(conn, schema, tableName, objNames);
                    }else if(consType == TabObjEnum.PK){
                        key = new DmPk(conn, schema, tableName, objNames);
                    }
                    key.setConstainStoreInfo(constainStoreInfo);
                    // Only the first alter statement is written, followed by a "/" line, and each
                    // constraint is flushed to the file on its own.
                    sb.append(key.getAlterSqls().get(0) + ";");
                    sb.append("\n/\n");
                    FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
                    sb.setLength(0);
                    finishedConNum++;
                } else {
                    info.addInfo("手动结束" + consTypeStr + "[" + consName + "]导出");
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                info.addErr(e);
                // Clearing on failure keeps this header out of the next constraint's output.
                sb.setLength(0);
            }
        }
        info.addInfo("完成导出表-" + consTypeStr);
        // DONE also follows a stop; getInfo checks receStop to show which case occurred.
        jobStatus = JobStatus.DONE;
    }

    @Override
    public LogBean getInfo() {
        String curConInfo = "";
        if(jobStatus == JobStatus.DONE){
            if(receStop){
                curConInfo = "(已手动结束导出......)";
            }else{
                curConInfo = "(已完成导出......)";
            }
        }else{
            if(current!=null){
                curConInfo = current.get("constraint_name");
            }else{
                // The initializing text names the constraint kind.
                curConInfo = "(正在初始化"+consTypeStr+"导出......)";
            }
        }


        StringBuffer sb = new StringBuffer();
        sb.append("正在导出："+consTypeStr+"\n");
        sb.append("总共要导出"+consTypeStr+"的个数为："+tabConNames.size()+"\n");
        sb.append("还未导出"+consTypeStr+"的个数为："+(tabConNames.size()-finishedConNum)+"\n");
        sb.append("正在导出"+consTypeStr+"："+curConInfo);
        info.setRunTimeInfo(sb.toString());
        return info;
    }

    /**
     * Builds the constraint listing as a single SQL string and returns each row as a string map.
     */
    public List<Map<String, String>> getTabConNamesConsType(Connection conn,TabObjEnum consType) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select table_name,constraint_name from ");
        sql.append(" ALL_CONSTRAINTS ");
        // 转义单引号，防止拼接SQL时被注入
        sql.append(String.format(" where owner='%s'",StringUtils.replace(schema, "'", "''")));
        // The inherited include and exclude filter is applied to table_name.
        sql.append(getFilterIncludeOrExcludeSQLFragment("table_name"));
        // These patterns drop tables whose names start with CTI$ and end with $D, $I, $N or $P; in
        // LIKE, % matches any run of characters.
        sql.append(" and table_name not like 'CTI$%$D' ");
        sql.append(" and table_name not like 'CTI$%$I' ");
        sql.append(" and table_name not like 'CTI$%$N' ");
        sql.append(" and table_name not like 'CTI$%$P' ");
        // Without consType, constraints of every type are returned.
        if(consType!=null){
            // getDBTypeName maps the enum to the constraint_type value DM uses.
            sql.append(String.format(" and constraint_type='%s'",TabObjEnum.getDBTypeName(consType,DBTypeEnum.dm)));
        }
        return SqlQueryUtil.selectStrMapList(conn, sql.toString());
    }

    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.UPPER;
    }
}
