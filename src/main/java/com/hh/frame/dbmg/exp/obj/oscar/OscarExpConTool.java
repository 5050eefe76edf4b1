/*
 * Exports one kind of table constraint for the tables of a schema as ALTER statements in the SQL
 * file; consType chooses primary, foreign, unique or check. expObj queries the constraint names
 * with getTabConNamesConsType, builds the matching Oscar key object for each, and appends its
 * first alter SQL. In a check run it then adds NOT NULL columns through exportTableNotNullCheck.
 * getInfo builds progress text from tabConNames, finishedConNum and current until isExpOtherCheck
 * is set; after that it returns info unchanged.
 */
package com.hh.frame.dbmg.exp.obj.oscar;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCon;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.oscar.tab.OscarCk;
import com.hh.frame.dbobj2.oscar.tab.OscarFk;
import com.hh.frame.dbobj2.oscar.tab.OscarPk;
import com.hh.frame.dbobj2.oscar.tab.OscarUk;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * oscar主键、外键、唯一键、检查约束导出
 *
 */
public class OscarExpConTool extends AbsExpCon {

    /**
     * 已完成约束数量
     */
    private Integer finishedConNum = 0;

    /**
     * 约束类型描述
     */
    private String consTypeStr = "";

    /**
     * 表-约束名字典
     */
    private List<Map<String, String>> tabConNames = new ArrayList<Map<String, String>>();


    /**
     * 当前约束
     */
    private Map<String, String> current;

    /**
     * Set by exportTableNotNullCheck and never reset. Once true, getInfo returns info untouched so
     * the not-null runtime text is not overwritten.
     */
    private boolean isExpOtherCheck = false;

    /**
     * @param dirFile   SQL文件存放路径
     * @param schema    数据库模式名
     * @param consType  约束类型（主键、外键、唯一键、检查）
     * @throws Exception 构造函数异常
     */
    public OscarExpConTool(File dirFile, String schema, TabObjEnum consType) throws Exception {
        this(dirFile, schema, consType, null, null);

    }

    public OscarExpConTool(File dirFile, String schema, TabObjEnum consType, List<String> includeList,List<String> excludeList) throws Exception {
        super(dirFile, schema, consType, includeList, excludeList);
        // A null type leaves consTypeStr empty, so it shows as blank in every log message.
        if (consType != null) {
            consTypeStr = consType.getDesc();
        }

        // The trimmed schema is normalized by toProperDbObjName before any query uses it; a blank
        // schema keeps the value the superclass stored.
        if (StringUtils.isNoneBlank(schema)) {
            this.schema = SqlStrUtil.toProperDbObjName(schema.trim(), DBTypeEnum.oscar);
        }
    }

    @Override
    public void expObj(Connection conn) {

        try {
            jobStatus = JobStatus.RUNNING;//开始导出
            info.addInfo("开始导出表-" + consTypeStr);

            // Recreated here because all later writes, including the not-null step, append to this
            // file.
            if (sqlFile.exists()) {
                //删除已存在文件
                FileUtils.deleteQuietly(sqlFile);
                sqlFile.createNewFile();  //创建语句写入文件
            }

            //获取表约束名字典
            tabConNames = getTabConNamesConsType(conn, consType);

            StringBuffer sb = new StringBuffer();
            for (Map<String, String> tabConsName : tabConNames) {
                current = tabConsName;
                String consName = tabConsName.get("conname");
                String tableName = tabConsName.get("table_name");  // 表名
                // Checked before the key is built, so the stopped constraint is neither written
                // nor counted.
                if (this.receStop) {
                    // 已手动停止，停止任务，退出循环
                    info.addInfo("手动结束" + consTypeStr + "[" + consName + "]导出");
                    break;
                }

                //根据约束的类型获取Key对象
                AbsKey key = null;
                // The key class follows the single type fixed at construction. For a type other
                // than PK, FK, CK or UK, key stays null and the getAlterSqls call throws; the
                // outer catch logs it and ends the export.
                if (consType == TabObjEnum.PK) {
                    key = new OscarPk(conn, schema, tableName, Arrays.asList(consName));
                } else if (consType == TabObjEnum.FK) {
                    key = new OscarFk(conn, schema, tableName, Arrays.asList(consName));
                } else if (consType == TabObjEnum.CK) {
                    key = new OscarCk(conn, schema, tableName, Arrays.asList(consName));
                } else if (consType == TabObjEnum.UK) {
                    key = new OscarUk(conn, schema, tableName, Arrays.asList(consName));
                }
                // The header is buffered first, then only the first alter SQL of the key. An
                // exception there leaves the loop through the outer catch, so later constraints
                // are skipped.
                sb.append(getObjCmt(consName));  //获取注释并入缓存

                //获取sql缓存中该约束的sql并追加";"和"/"
                sb.append(key.getAlterSqls().get(0) + ";");
                sb.append("\n/\n");//换行

                // 将sql缓存的内容输出一次文件表中
                FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
                sb.setLength(0); //清空缓存

                finishedConNum++;//累加已完成导出的约束数
            }


            // Not-null columns are exported only in the check-constraint run, and only when no
            // stop was requested during the loop.
            if(consType==TabObjEnum.CK && !this.receStop){
              exportTableNotNullCheck(conn);
            }


            // 全部约束导出结束，输出日志到日志输出实体类
            info.addInfo("完成导出表-" + consTypeStr);  // 提示信息
            jobStatus = JobStatus.DONE;  // 正常完成导出

        } catch (Exception e) {
            e.printStackTrace();
            info.addErr(e);  // 输出错误日志
            jobStatus = JobStatus.DONE;
        }
    }

    @Override
    public LogBean getInfo() {
        String curConInfo = "";
        if (isExpOtherCheck) {
            //如果导check 非空约束也算是日志补充

            return info;
        }

        // For 20 rows with 15 written, the text reports 20 in total and 5 remaining, and names the
        // current constraint until DONE.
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
                curConInfo = current.get("conname");
            } else {
                curConInfo = "(正在初始化" + consTypeStr + "导出......)";
            }
        }

        //运行信息保存
        StringBuffer sb = new StringBuffer();
        sb.append("正在导出：" + consTypeStr + "\n");
        sb.append("总共要导出" + consTypeStr + "的个数为：" + tabConNames.size() + "\n");
        sb.append("还未导出" + consTypeStr + "的个数为：" + (tabConNames.size() - finishedConNum) + "\n");
        sb.append("正在导出" + consTypeStr + "：" + curConInfo + "\n");
        sb.append('\n');
        info.setRunTimeInfo(sb.toString());
        return info;
    }

    /**
     * 以约束类型的方式查询一个约束集合
     *
     * @param conn     数据库连接
     * @param consType 约束类型
     * @return 获取指定约束类型下的约束的集合
     * @throws SQLException SQL语句执行异常
     */
    private List<Map<String, String>> getTabConNamesConsType(Connection conn, TabObjEnum consType) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select cl.relname as table_name,ct.conname ");
        sql.append("from sys_constraint ct INNER JOIN sys_class cl ON ct.conrelid = cl.oid ");
        // Single quotes in the schema are doubled so it can sit inside the literal. The subquery
        // resolves the namespace oid that limits sys_class rows to that schema.
        sql.append("where cl.relnamespace = (SELECT oid FROM sys_namespace WHERE nspname = '" + schema.replaceAll("'", "''") + "') ");
        // contype is compared with the code that TabObjEnum maps this type to for Oscar.
        sql.append("and ct.contype = '" + TabObjEnum.getDBTypeName(consType, DBTypeEnum.oscar) + "' ");
        // 生成包含/排除过滤语句片段并加到SQL上
        sql.append(getFilterIncludeOrExcludeSQLFragment("cl.relname"));

        // expObj reads table_name and conname from each returned row, matching the aliases above.
        return SqlQueryUtil.selectStrMapList(conn, sql.toString());
    }


    private void exportTableNotNullCheck(Connection conn) {
        info.addInfo("开始导出表之非空约束");
        // Called while isExpOtherCheck is still false and jobStatus is RUNNING, so the runtime
        // text is refreshed with the constraint counts and the last constraint name. Setting the
        // flag afterwards keeps that text as the base for the not-null summary.
        getInfo();
        isExpOtherCheck = true;
        StringBuffer runtimeInfo = new StringBuffer(info.getRuntimeInfo()+"\n"+"- - - - - - - - - - - - - - - - - -"+"\n");

        try {
            runtimeInfo.append("正在导出表之非空约束"+"\n");
           int size =saveNotNullConsSql(conn);
            runtimeInfo.append("已导出表之非空约束个数："+size+"\n");
        } catch (Exception e) {
            e.printStackTrace();
            info.addErr(e);  // 输出错误日志
        }finally {
        // Runs even on failure, so the constraint summary and divider stay visible; the count line
        // is missing then.
        info.setRunTimeInfo(runtimeInfo.toString());
        }
        info.addInfo("完成导出表之非空约束");
    }

    /**
     * 导出非空约束 保存为文件
     * @param conn 数据库连接
     * @return 导出的非空约束个数
     * @throws Exception 查询或写文件异常
     */
    private int saveNotNullConsSql(Connection conn) throws Exception{
        StringBuffer sql = new StringBuffer();
        // Rows are the NOT NULL columns of the schema's classes. Columns are matched to classes by
        // table name and namespace name, limited to positive ordinal positions, RELKIND 'r' or 'f'
        // and RELTYPE 0.
        sql.append(" SELECT c.RELNAME table_name,sc.COLUMN_NAME column_name ");    //表名，字段名
        sql.append(" FROM SYS_CLASS c LEFT JOIN V_SYS_COLUMNS sc ON c.RELNAME = sc.TABLE_NAME ");    // class  VS sc
        sql.append(" LEFT JOIN SYS_NAMESPACE nsp ON c.RELNAMESPACE = nsp.OID");    // class VS nsp
        sql.append(" WHERE sc.IS_NULLABLE = 'NO'");
        sql.append(" AND sc.TABLE_SCHEM = nsp.NSPNAME ");
        // The %s is filled at the format call below with the schema quoted by dealSingleQuote.
        sql.append(" AND sc.TABLE_SCHEM = %s ");
        sql.append(" AND sc.ORDINAL_POSITION > 0");
        sql.append(" AND c.RELKIND in( 'r','f')");
        sql.append(" AND c.RELTYPE = 0");
        // 生成包含/排除过滤语句片段并加到SQL上
        sql.append(getFilterIncludeOrExcludeSQLFragment("c.RELNAME"));

        // Each row is one column and becomes its own ALTER COLUMN ... SET NOT NULL statement,
        // appended to the file as it is built.
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, String.format(sql.toString(), SqlStrUtil.dealSingleQuote(DBTypeEnum.oscar, schema)));
        for (Map<String, String> map : mapList) {
            StringBuffer createSql = new StringBuffer();
            String tableName = map.get("table_name");
            String colName = map.get("column_name");

            String alterSql =   String.format("ALTER TABLE %s ALTER COLUMN %s SET ",SqlStrUtil.dealDoubleQuote(DBTypeEnum.oscar, tableName),SqlStrUtil.dealDoubleQuote(DBTypeEnum.oscar, colName));

            createSql.append(getObjCmt(tableName+"."+colName));  // 获取注释并入缓存
            createSql.append(alterSql);   //获取sql缓存中该约束的sql
            createSql.append(" NOT NULL;");
            createSql.append("\n/\n");//换行

            // 将sql缓存的内容输出一次文件表中

            FileUtils.write(sqlFile, createSql.toString(), "UTF-8", true);

        }
        // Equals the number of rows written, because a failed write throws out of this method
        // before the return.
        return mapList.size();
    }


    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.UPPER;
    }
}
