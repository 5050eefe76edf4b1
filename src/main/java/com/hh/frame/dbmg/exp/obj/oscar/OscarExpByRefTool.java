/*
 * Exports, for the selected tables of a schema, the foreign keys in other tables that reference
 * them, and appends one ALTER statement per key to the SQL file. expObj first resets the file and
 * collects table names through an OscarExpTabTool. It then gets a list of constraint rows from
 * RefenerceUtil and turns each row into an OscarFk whose first alter SQL is written out. The
 * fields finishedConNum, tabConNames and current are updated by expObj and read by getInfo to
 * report progress while the export runs.
 */
package com.hh.frame.dbmg.exp.obj.oscar;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.dbmg.exp.obj.base.AbsExpByRef;
import com.hh.frame.dbmg.exp.obj.base.AbsExpTab;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.oscar.tab.OscarFk;
import com.hh.frame.dbobj2.util.RefenerceUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 导出某表关联其他表被引用的外键列表
 *
 */
public class OscarExpByRefTool extends AbsExpByRef {

    /**
     * 已完成约束数量
     */
    private Integer finishedConNum = 0;

    /**
     * 表-约束名字典
     */
    private List<Map<String, String>> tabConNames = new ArrayList<Map<String, String>>();


    /**
     * 当前约束
     */
    private Map<String, String> current;

    public OscarExpByRefTool(File dirFile, String schema, List<String> includeList) throws Exception {
        super(dirFile, schema, includeList, null);

    }

    @Override
    public void expObj(Connection conn) {
        jobStatus = JobStatus.RUNNING;  // 开始导出
        info.addInfo("开始导出表被其它表关联引用的外键");
        // An existing file is deleted and recreated because every write below appends; without
        // this the previous run's statements would stay. A missing file is created by the first
        // append.
        if (sqlFile.exists()) {
            // 删除已存在文件
            FileUtils.deleteQuietly(sqlFile);
            try {
                sqlFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                info.addErr(e);
            }
        }
        //获取表约束名字典
        try {
            // If either lookup throws, tabConNames keeps its empty initial list, so the loop
            // writes nothing and the job still ends as DONE.
            AbsExpTab expTabTool = new OscarExpTabTool(null, schema, includeList, excludeList);
            tabNames = expTabTool.getTabNames(conn);
            tabConNames = RefenerceUtil.getByRefInfoMap(conn, schema, tabNames, true);
        } catch (Exception e) {
            e.printStackTrace();
            info.addErr(e);
        }

        StringBuffer sb = new StringBuffer();
        for (Map<String, String> tabConsName : tabConNames) {
            // Set before the stop check so getInfo names this constraint as the current one.
            current = tabConsName;
            String consName = tabConsName.get("constraint_name");
            String tableName = tabConsName.get("table_name");  // 表名
            String tableSchema = tabConsName.get("table_schema");  // 表schema
            String refTabName = tabConsName.get("ref_table_name");   // 被引用的表名

            // On a stop the header stays in the buffer and is never written, because the loop
            // breaks before the file write.
            sb.append(getObjCmt(consName));  // 获取注释并入缓存
            try {
                if (this.receStop) {
                    // 已手动停止，停止任务，退出循环
                    info.addInfo("手动结束表-" + refTabName + "被其它表关联引用的外键[" + consName + "]导出");
                    break;
                }
                //根据约束的类型获取Key对象
                List<String> objNames = new ArrayList<String>();
                objNames.add(consName);
                // Built for this single constraint, and only the first of its alter statements is
                // written. An empty list or any failure jumps to the catch, which clears the
                // buffer so the failed constraint's header does not leak into the next one.
                AbsKey key = new OscarFk(conn, tableSchema, tableName, objNames);
                key.setConstainStoreInfo(constainStoreInfo);//参数 是否合入约束、主键的创建语句

                //获取sql缓存中该约束的sql并追加";"和"/"
                sb.append(key.getAlterSqls().get(0) + ";");   //只导出第一条fk语句
                sb.append("\n/\n");//换行

                // 将sql缓存的内容输出一次文件表中
                FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
                sb.setLength(0);   //清空缓存

                // Counts only written constraints, so failures stay in getInfo's remaining count:
                // 5 rows with 1 failure still show 1 remaining when done.
                finishedConNum++; //累加已完成导出的约束数
            } catch (Exception e) {
                e.printStackTrace();
                info.addErr(e);
                sb.setLength(0);
            }
        }

        info.addInfo("完成所有表被其它表关联引用的外键的导出");
        // Reached after a stop as well; getInfo tells the two endings apart by receStop.
        jobStatus = JobStatus.DONE;
    }

    @Override
    public LogBean getInfo() {
        String curConInfo = "";
        if (jobStatus == JobStatus.DONE) {
            if (this.receStop) {
                //已手动停止导出
                curConInfo = "(已手动结束导出......)";
            } else {
                //已成功完成导出
                curConInfo = "(已完成导出......)";
            }
        } else {
            //正在初始化导出......
            if (current != null) {
                curConInfo = current.get("constraint_name");
            } else {
                curConInfo = "(正在初始化导出......)";
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("总共要导出被其它表关联引用的外键的个数为：" + tabConNames.size() + "\n");
        sb.append("还未导出被其它表关联引用的外键的个数为：" + (tabConNames.size() - finishedConNum) + "\n");
        sb.append("当前正在导出的外键：" + curConInfo);
        info.setRunTimeInfo(sb.toString());
        return info;
    }

    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.UPPER;
    }


}
