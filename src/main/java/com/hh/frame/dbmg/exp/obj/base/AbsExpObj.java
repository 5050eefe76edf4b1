/*
 * Base for exporters of schema objects, holding the required schema name, the file the export goes
 * to, and include and exclude name lists. The export itself is left to expObj and the name case to
 * getDefaultCase. Subclasses can build their catalog queries with
 * getFilterIncludeOrExcludeSQLFragment and separate output with the comment helpers.
 */
package com.hh.frame.dbmg.exp.obj.base;

import com.hh.frame.dbmg.base.AbsMg;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public abstract class AbsExpObj extends AbsMg {

    public File sqlFile;

    //schema
    protected String schema = null;

    //导出 对象的列表
    protected List<String> includeList = new ArrayList<>();
    //不导出 的列表
    protected List<String> excludeList = new ArrayList<>();


    public AbsExpObj(File dirFile, String schema) throws Exception {
        super(dirFile);
        // A null schema is rejected with a checked Exception.
        if (schema == null) {
            throw new Exception("schema is null");
        } else {
            this.schema = schema;
        }
    }

    public AbsExpObj(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile);
        if (schema == null) {
            throw new Exception("schema is null");
        } else {
            this.schema = schema;
        }

        //过滤条件
        if (includeList != null) {
            // The given lists are copied into this object's own lists, so later changes by the
            // caller do not show; null lists leave the filters empty.
            this.includeList.addAll(includeList);
        }
        if (excludeList != null) {
            this.excludeList.addAll(excludeList);
        }

    }

    public void delSqlFile(){
        FileUtils.deleteQuietly(sqlFile);
    }

    public  String getOrderCmt(int order){
        // An order of 3 gives ----------3---------- followed by a newline.
        return String.format("----------%s----------\n",order+"");
    }

    public  String getObjCmt(String objName){
        return String.format("----------%s----------\n",objName);
    }

    public abstract void expObj(Connection conn);

    public abstract DefaultCase getDefaultCase();


    /**
     * Returns an empty string when both lists are empty. Otherwise, for colName t.name and
     * includeList [a, b'c], quotes are doubled and the names uppercased, giving " and
     * upper(t.name) in('A','B''C' )". Because both sides are uppercased, matching ignores case.
     */
    protected String getFilterIncludeOrExcludeSQLFragment(String colName){
        StringBuffer sql=new StringBuffer();
        String delimiter="";
        if (includeList!=null&&includeList.size()!=0) {
            //转化为大写
            sql.append(" and upper("+colName+") in(");
            for (String obj : includeList) {
                obj=obj.replaceAll("'","''");
                sql.append(delimiter+"'"+obj.toUpperCase()+"'");
                delimiter=",";
            }
            sql.append(" )");
        }

        if (excludeList!=null&&excludeList.size()!=0) {
            //转化为大写
            delimiter="";
            sql.append(" and upper("+colName+") not in(");
            for (String obj : excludeList) {
                obj=obj.replaceAll("'","''");
                sql.append(delimiter+"'"+obj.toUpperCase()+"'");
                delimiter=",";
            }
            sql.append( " )");
        }
        return sql.toString();
    }
}
