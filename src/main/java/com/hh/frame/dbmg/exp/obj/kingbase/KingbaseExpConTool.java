/*
 * Exports one kind of table constraint (PK, FK, CK or UK), chosen by consType, as ALTER statements
 * appended to sqlFile. expObj first lists the constraints of that kind by querying sys_constraint
 * joined with sys_class on the schema's OID. It builds the matching Kingbase key object for each
 * and writes its first ALTER SQL. For CK it also writes SET NOT NULL statements for not-null
 * columns found in INFORMATION_SCHEMA.COLUMNS. getInfo derives progress from tabConNames,
 * finishedConNum and current, until isExpOtherCheck makes it return the summary that
 * exportTableNotNullCheck built.
 */
package com.hh.frame.dbmg.exp.obj.kingbase;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCon;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseCK;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseFK;
import com.hh.frame.dbobj2.kingbase.tab.KingbasePk;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseUK;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class KingbaseExpConTool extends AbsExpCon {
    private Integer finishedConNum = 0;
    /**
     * Human-readable name of the constraint type used in log and progress text; it stays empty
     * when consType is null.
     */
    private String consTypeStr = "";
    private List<Map<String,String>> tabConNames = new ArrayList<>();
    private Map<String,String> current;
    /**
     * Set once the not-null pass starts, so that getInfo no longer overwrites the runtime text
     * built for that pass.
     */
    private boolean isExpOtherCheck = false;

    public KingbaseExpConTool(File dirFile, String schema, TabObjEnum consType) throws Exception {
        // Passes null include and exclude lists, so no name filter applies; the schema is still
        // normalised.
        this(dirFile,schema,consType,null,null);
    }

    public KingbaseExpConTool(File dirFile, String schema, TabObjEnum consType, List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile, schema, consType, includeList, excludeList);
        if (consType != null) {
            this.consTypeStr = consType.getDesc();
        }
        if (StringUtils.isNoneBlank(schema)) {
            this.schema = SqlStrUtil.toProperDbObjName(schema.trim(),DBTypeEnum.kingbase);
        }
    }

    @Override
    public void expObj(Connection conn) {
        try {
            jobStatus = JobStatus.RUNNING;
            info.addInfo("开始导出表-" + consTypeStr);
            if (sqlFile.exists()) {
                FileUtils.deleteQuietly(sqlFile);
                sqlFile.createNewFile();
            }
            // Each row carries table_name and conname, the column aliases of the query in
            // getTabConNamesConsType.
            tabConNames = getTabConNamesConsType(conn,consType);
            StringBuffer sb = new StringBuffer();
            for (Map<String,String> tabConsName : tabConNames) {
                current = tabConsName;
                String consName = tabConsName.get("conname");
                String tableName = tabConsName.get("table_name");
                if (!receStop) {
                    AbsKey key = null;
                    // Each key object receives this.schema, the table name and a one-element list
                    // holding the constraint name.
                    if(consType == TabObjEnum.PK) {
                        key = new KingbasePk(conn, schema, tableName, Arrays.asList(consName));
                    }else if(consType	 == TabObjEnum.FK) {
                        key = new KingbaseFK(conn, schema, tableName, Arrays.asList(consName));
                    }else if(consType	 == TabObjEnum.CK) {
                        key = new KingbaseCK(conn, schema, tableName, Arrays.asList(consName));
                    }else if(consType	 == TabObjEnum.UK) {
                        key = new KingbaseUK(conn, schema, tableName, Arrays.asList(consName));
                    }
                    sb.append(getObjCmt(consName));
                    sb.append(key.getAlterSqls().get(0) + ";");
                    sb.append("\n/\n");
                    // Written per constraint; unlike the referencing-key export, an exception here
                    // leaves the loop through the outer catch, so later constraints are skipped.
                    FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
                    sb.setLength(0);
                    finishedConNum++;
                } else {
                    info.addInfo("手动结束"+consTypeStr+"["+consName+"]导出");
                    break;
                }
                
            }
            //导出非空约束
            if(consType == TabObjEnum.CK && !receStop) {
                // Not-null constraints are written to the same sqlFile, only in a CK export that
                // was not stopped.
                exportTableNotNullCheck(conn);
            }
            info.addInfo("完成导出表-" + consTypeStr);
            jobStatus=JobStatus.DONE;
        } catch (Exception e) {
            e.printStackTrace();
            info.addErr(e);
            jobStatus = JobStatus.DONE;
        }
    }

    @Override
    public LogBean getInfo() {
        String curConInfo = "";
        // During the not-null pass the frozen summary is returned unchanged.
        if(isExpOtherCheck) {
            return info;
        }
        if (jobStatus == JobStatus.DONE) {
            if (receStop) {
                curConInfo = "(已手动结束导出......)";
            } else {
                curConInfo = "(已完成导出......)";
            }
        } else if (current != null) {
            curConInfo = current.get("conname");
        } else {
            curConInfo = "(正在初始化" + consTypeStr + "导出......)";
        }

        StringBuffer sb = new StringBuffer();
        sb.append("正在导出：" + consTypeStr + "\n");
        sb.append("总共要导出" + consTypeStr + "的个数为：" + tabConNames.size() + "\n");
        // Remaining = rows found minus rows written, e.g. 10 found and 4 written gives 6.
        sb.append("还未导出" + consTypeStr + "的个数为：" + (tabConNames.size() - finishedConNum) + "\n");
        sb.append("正在导出" + consTypeStr + "：" + curConInfo + "\n");
        sb.append('\n');
        info.setRunTimeInfo(sb.toString());
        return info;
    }
    
    /**
     * 查询对应条件的约束
     * @param conn
     * @param consType
     * @return
     * @throws SQLException
     */
    private List<Map<String,String>> getTabConNamesConsType(Connection conn, TabObjEnum consType) throws SQLException {
        StringBuffer sql = new StringBuffer();
        // The schema is resolved to its OID, and String.format puts that into the relnamespace
        // placeholder. The contype letter comes from TabObjEnum.getDBTypeName for kingbase, and
        // the include/exclude filter applies to cl.relname.
        String schemaId = KingbaseObjSqlUtil.getSchemaId(conn, schema);
        sql.append("select cl.relname as table_name,ct.conname ");
        sql.append("from sys_constraint ct INNER JOIN sys_class cl ON ct.conrelid = cl.oid ");
        sql.append("where cl.relnamespace = '%s' ");
        sql.append("and ct.contype = '" + TabObjEnum.getDBTypeName(consType,DBTypeEnum.kingbase)+"' ");
        sql.append(getFilterIncludeOrExcludeSQLFragment("cl.relname"));
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql.toString(),schemaId));
    }

    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.UPPER;
    }

    private void exportTableNotNullCheck(Connection conn) {
    	this.info.addInfo("开始导出表之非空约束");
        // Runs while jobStatus is still RUNNING, so the runtime text holds the last constraint
        // name (or the initialising message), and that text becomes the prefix of the not-null
        // summary.
        getInfo();
        isExpOtherCheck = true;
        // A dashed separator divides the constraint summary from the not-null summary.
        StringBuffer runtimeInfo = new StringBuffer(info.getRuntimeInfo() + "\n- - - - - - - - - - - - - - - - - -\n");
        try {
            runtimeInfo.append("正在导出表之非空约束\n");
            int size = saveNotNullConsSql(conn);
            runtimeInfo.append("已导出表之非空约束个数："+size+"\n");
        } catch (Exception e) {
            e.printStackTrace();
            info.addErr(e);
        } finally {
            info.setRunTimeInfo(runtimeInfo.toString());
        }
        this.info.addInfo("完成导出表之非空约束");
    }


    /**
     * Selects the not-null columns of ordinary ('r') and partitioned ('p') tables in the schema,
     * writes one SET NOT NULL statement per column and returns how many were written. The schema
     * goes in as a quoted literal here, not as an OID.
     */
    private int saveNotNullConsSql(Connection conn) throws Exception{
        StringBuffer sql=new StringBuffer();
        sql.append(" SELECT col.TABLE_NAME, col.COLUMN_NAME ");
        sql.append(" FROM SYS_CLASS c ");
        sql.append(" LEFT JOIN SYS_NAMESPACE nsp ON c.RELNAMESPACE = nsp.OID");
        // The WHERE conditions on col and nsp drop rows without a match, so these LEFT JOINs act
        // as inner joins.
        sql.append(" LEFT JOIN INFORMATION_SCHEMA.COLUMNS col ON col.TABLE_NAME = c.RELNAME AND col.TABLE_SCHEMA = nsp.NSPNAME ");
        sql.append(" WHERE col.IS_NULLABLE = 'NO'");
        sql.append(" AND nsp.NSPNAME = %s ");
        sql.append(" AND c.RELKIND in( 'r','p')");
        sql.append(getFilterIncludeOrExcludeSQLFragment("c.RELNAME"));
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, String.format(sql.toString(),SqlStrUtil.dealSingleQuote(DBTypeEnum.kingbase,schema)));
        for (Map<String, String> map : mapList) {
            StringBuffer createSql = new StringBuffer();
            String tableName = map.get("table_name");
            String colName = map.get("column_name");
            // ALTER TABLE t_comment ALTER COLUMN unit SET NOT NULL;
            String alterSql = String.format("ALTER TABLE %s ALTER COLUMN %s SET ", SqlStrUtil.dealDoubleQuote(DBTypeEnum.kingbase,tableName),SqlStrUtil.dealDoubleQuote(DBTypeEnum.kingbase,colName));
            // The header uses the raw names, while the statement uses the double-quote-processed
            // ones.
            createSql.append(getObjCmt(tableName+"."+colName));
            createSql.append(alterSql);
            createSql.append(" NOT NULL;");
            createSql.append("\n/\n");
            // Each column is appended as soon as it is built, so columns written before a failure
            // stay in the file.
            FileUtils.write(sqlFile, createSql.toString(), "UTF-8", true);
        }
        return mapList.size();
    }
}
