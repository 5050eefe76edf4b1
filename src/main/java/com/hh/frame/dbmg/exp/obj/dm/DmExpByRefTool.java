/*
 * Exports the foreign keys in other tables that reference this schema's tables, writing each as an
 * ALTER statement to sqlFile. expObj first resolves the schema and lists the schema's tables
 * through DmExpTabTool. It then loads the referencing constraints through RefenerceUtil and writes
 * each one from a DmFK built for it. getInfo builds its progress text from the same fields expObj
 * updates: tabConNames, finishedConNum and current.
 */
package com.hh.frame.dbmg.exp.obj.dm;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.dbmg.exp.obj.base.AbsExpByRef;
import com.hh.frame.dbmg.exp.obj.base.AbsExpTab;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.dm.tab.DmFK;
import com.hh.frame.dbobj2.util.RefenerceUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class DmExpByRefTool extends AbsExpByRef {
    /**
     * Counts only constraints written successfully, so a failed constraint still shows as
     * remaining in getInfo.
     */
    private Integer finishedConNum = 0;
    /**
     * Holds one row per referencing constraint, keyed by constraint_name, table_name, table_schema
     * and ref_table_name. It stays empty until expObj loads it, so getInfo reports zero totals
     * before then.
     */
    private List<Map<String, String>> tabConNames = new ArrayList<Map<String, String>>();
    /**
     * Row being processed; while it is null, getInfo shows the initializing text.
     */
    private Map<String,String> current;
    public DmExpByRefTool(File dirFile, String defSchema,List<String> includeList) throws Exception {
        super(dirFile, defSchema,includeList,null);
    }



    @Override
    public void expObj(Connection conn) {
        jobStatus = JobStatus.RUNNING;
        info.addInfo("开始导出表被其它表关联引用的外键");
        // An existing file is replaced by an empty one because every later write appends;
        // otherwise a rerun would add to the old output.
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
            //查询schema
            if(StringUtils.isBlank(schema)){
                // With no schema given, the connection's user name is used exactly as the driver
                // returns it.
                schema = conn.getMetaData().getUserName();
            }
        }catch (Exception e){
            info.addErr(e);
        }
        AbsExpTab expTabTool = null;
        try{
            // The table exporter gets no output directory; it is built only to list table names
            // under the include and exclude filters.
            expTabTool = new DmExpTabTool(null,schema, includeList,excludeList);
            tabNames = expTabTool.getTabNames(conn);
            tabConNames = RefenerceUtil.getByRefInfoMap(conn,schema,tabNames,true);
        }catch (Exception e) {
            e.printStackTrace();
            info.addErr(e);
        }

        StringBuffer sb = new StringBuffer();
        for (Map<String, String> tabConsName : tabConNames) {
            current = tabConsName;
            String consName = tabConsName.get("constraint_name");
            String tableName = tabConsName.get("table_name");
            String tableSchema = tabConsName.get("table_schema");
            String refTabName = tabConsName.get("ref_table_name");
            // The header is buffered before the stop check, so on stop it is discarded by the
            // break without being written.
            sb.append(getObjCmt(consName));
            try {
                if (!receStop) {
                    List<String> objNames = new ArrayList<>();
                    objNames.add(consName);
                    // The key is read from the referencing table's own schema (table_schema),
                    // which may differ from the exported schema.
                    AbsKey key = new DmFK(conn,tableSchema, tableName, objNames);
                    key.setConstainStoreInfo(constainStoreInfo);
                    // Only the first alter statement is used; it is flushed with a "/" line per
                    // constraint, so a later failure does not lose earlier output.
                    sb.append(key.getAlterSqls().get(0) + ";");
                    sb.append("\n/\n");
                    FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
                    sb.setLength(0);
                    finishedConNum++;
                } else {
                    info.addInfo("手动结束表-" + refTabName+"被其它表关联引用的外键[" + consName + "]导出");
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                info.addErr(e);
                // Clearing on failure keeps this constraint's header from leaking into the next
                // one.
                sb.setLength(0);
            }
        }
        info.addInfo("完成所有表被其它表关联引用的外键的导出");
        // DONE is set after a stop or errors too; getInfo uses receStop to tell these cases apart.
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
        }else {
            if(current!=null){
                curConInfo = current.get("constraint_name");
            }else{
                curConInfo = "(正在初始化导出......)";
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("总共要导出被其它表关联引用的外键的个数为："+tabConNames.size()+"\n");
        // Example: 10 rows, 7 written and 1 failed gives 3 remaining.
        sb.append("还未导出被其它表关联引用的外键的个数为："+(tabConNames.size()-finishedConNum)+"\n");
        sb.append("当前正在导出的外键："+curConInfo);
        info.setRunTimeInfo(sb.toString());
        return info;
    }

    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.UPPER;
    }
}
