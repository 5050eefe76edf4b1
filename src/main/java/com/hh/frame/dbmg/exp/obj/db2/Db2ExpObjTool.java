/*
 * Exports every DB2 object of one kind, chosen by the Db2SessionEnum given to the constructor,
 * from a schema into numbered batches of .sql files. expObj first loads the object names from the
 * DB2 catalog through getObjNames and deletes the earlier files of this kind. It then builds each
 * object's CREATE statement through Db2SessionObj and appends it to the current batch file,
 * opening a new file every objNumPerSqlFile objects. objNames, finishedObjNum and objName are
 * updated by expObj as it runs and read by getInfo to report progress. Setting receStop makes the
 * loop stop before the next object.
 */
package com.hh.frame.dbmg.exp.obj.db2;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpObj;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.db2.Db2SessionEnum;
import com.hh.frame.dbobj2.db2.Db2SessionObj;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class Db2ExpObjTool extends AbsExpObj{

    /**
     * The object kind being exported. It picks the catalog query in getObjNames, gives the
     * file-name prefix, and is passed on to Db2SessionObj.
     */
    protected Db2SessionEnum db2Obj;

    //最多多少个对象存入一个sql文件
    protected Integer objNumPerSqlFile=100;

    /**
     * Name of the object being exported, as shown by getInfo. It holds placeholder text until the
     * first name is taken, and getInfo overwrites it with a finish message once the status is
     * DONE.
     */
    private String objName="(正在初始化对象信息......)";

    /**
     * Counts every name the loop has handled, including ones whose export threw. getInfo gets the
     * remaining count as objNames.size() minus this value.
     */
    private Integer finishedObjNum=0;

    //所有集合对象的名字
    private List<String> objNames = new ArrayList<>();


    public Db2ExpObjTool(File dirFile, String schema, Db2SessionEnum db2Obj)throws Exception {
        this(dirFile,schema,db2Obj,null,null);
    }

    public Db2ExpObjTool(File dirFile, String schema, Db2SessionEnum db2Obj, List<String> includeList, List<String> excludeList)throws Exception {
        super(dirFile,schema,includeList,excludeList);
        this.db2Obj=db2Obj;
    }

    @Override
    public void expObj(Connection conn) {
        this.jobStatus=JobStatus.RUNNING;
        info.addInfo("开始导出对象:"+db2Obj.getDesc());

        try {

            // If this query throws, the catch below logs the error and also skips the file
            // cleanup. objNames then keeps its previous value, which starts empty, so the loop
            // exports nothing.
            objNames=getObjNames(conn);

            // Only files whose names start with this kind's name plus "_" are removed, so exports
            // of other kinds in the same directory are kept. listFiles returns null when dirFile
            // is not a readable directory, hence the null check.
            File[] files = dirFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {

                    return name.startsWith(db2Obj.name()+"_");
                }
            });

            if(files!=null){
                for(File f:files){
                    FileUtils.forceDelete(f);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            info.addErr(e);
        }

        // i is 1-based so that the file names carry 1-based ranges.
        for(int i=1;i<=objNames.size();i++){
            try {

                if(receStop==true){
                    info.addInfo("手动结束"+db2Obj.getDesc()+"-导出");
                    break;
                }

                this.objName=objNames.get(i-1);

                //判断sqlFile是否需要重建
                if(i%objNumPerSqlFile==1){
                    // A batch starts whenever i % objNumPerSqlFile == 1. Example with 250 names
                    // and the default of 100: i=1 gives 1<=150 and file _1_100, i=101 gives
                    // _101_200, and i=201 fails 201<=150 so the last file is clipped to _201_250.
                    if(i<=objNames.size()-objNumPerSqlFile){
                        sqlFile = new File(dirFile.getAbsoluteFile()+File.separator+db2Obj.name()+"_"+i+"_"+(i+objNumPerSqlFile-1)+".sql");
                    }else{
                        sqlFile = new File(dirFile.getAbsoluteFile()+File.separator+db2Obj.name()+"_"+i+"_"+(objNames.size())+".sql");
                    }
                    // Writes below append, so any same-named file left from an earlier run is
                    // removed first.
                    sqlFile.delete();
                }

                // Appends to the batch file; getFormatCreateSql returns an empty string for
                // objects with no DDL, so nothing is written for them.
                FileUtils.writeStringToFile(sqlFile,getFormatCreateSql(conn,objName),"UTF-8",true);

            }catch (Exception e) {
                e.printStackTrace();
                info.addErr(e);
            }
            // Outside the try, so a failed object still counts as finished.
            finishedObjNum++;
        }
        info.addInfo("完成导出对象:"+db2Obj.getDesc());
        // DONE is set whether the loop ended normally, by a stop request, or with errors.
        this.jobStatus=JobStatus.DONE;

    }

    /**
     * Builds a catalog query for the current kind, adds the base class's include/exclude fragment
     * on that kind's name column, and returns the first column of each row. Kinds without a branch
     * give an empty list.
     */
    private List<String> getObjNames(Connection conn) throws SQLException {

        StringBuffer sql = new StringBuffer();
        //模式名中的单引号需转义后再拼入SQL
        String schemaLiteral = StringUtils.replace(this.schema, "'", "''");

        if(db2Obj==null){
            throw new RuntimeException(db2Obj+"不能为空");
        }else if(db2Obj== Db2SessionEnum.function
                || db2Obj== Db2SessionEnum.procedure
                || db2Obj== Db2SessionEnum.method){

            //routinetype：F：函数，M：方法，P：存储过程

            String routinetype="F";
            // Function keeps the default F, procedure becomes P and method becomes M.
            routinetype=db2Obj== Db2SessionEnum.procedure?"P":routinetype;
            routinetype=db2Obj== Db2SessionEnum.method?"M":routinetype;

            sql.append(" select specificname from syscat.routines ");
            // This branch leaves %s placeholders and fills them in the String.format call below,
            // unlike the other branches, which format each clause inline.
            sql.append(" where routineschema='%s' and routinetype='%s' and (language='SQL' or ORIGIN = 'A') ");
            sql.append(getFilterIncludeOrExcludeSQLFragment("routinename"));
            sql.append(" order by create_time ");
            // specificname is returned rather than routinename, so each overloaded version of a
            // routine gets its own entry.
            return SqlQueryUtil.selectOneColumn(conn,String.format(sql.toString(), schemaLiteral,routinetype));

        }else if(db2Obj== Db2SessionEnum.sequence){

            sql.append("select seqname from syscat.sequences ");
            sql.append(String.format(" where seqschema='%s' and seqtype = 'S' and origin = 'U' ",schemaLiteral));
            sql.append(getFilterIncludeOrExcludeSQLFragment("seqname"));
            sql.append(" order by create_time ");
            return SqlQueryUtil.selectOneColumn(conn,sql.toString());

        }else if(db2Obj== Db2SessionEnum.trigger){

            sql.append("select trigname from syscat.triggers ");
            sql.append(String.format(" where trigschema='%s' ",schemaLiteral));
            sql.append(getFilterIncludeOrExcludeSQLFragment("trigname"));
            return SqlQueryUtil.selectOneColumn(conn, sql.toString());

        }else if(db2Obj== Db2SessionEnum.synonym){//同义词
            // Aliases can come from two catalogs: table aliases from syscat.tables and sequence
            // aliases with seqtype 'A' from syscat.sequences. Both are unioned here, and the group
            // by merges a name found in both, ordering by its earliest create_time.
            sql.append("select tabname,min(create_time) create_time from (");
            //DB2中表的type为A的都为同义词
            sql.append("select tabname,create_time from syscat.tables ");
            sql.append(String.format(" where type='A' and tabschema ='%s' ",schemaLiteral));
            sql.append(getFilterIncludeOrExcludeSQLFragment("tabname"));

            sql.append(" union all ");

            sql.append("select seqname,create_time from syscat.sequences ");
            sql.append(String.format(" where seqschema='%s' and seqtype = 'A' and origin = 'U' ",schemaLiteral));
            sql.append(getFilterIncludeOrExcludeSQLFragment("seqname"));

            sql.append(") a");
            sql.append(" group by tabname order by create_time ");
            return SqlQueryUtil.selectOneColumn(conn, sql.toString());
        }else if(db2Obj==Db2SessionEnum.view){
            sql.append("SELECT viewname FROM syscat.views ");
            sql.append(String.format(" where viewschema='%s' ",schemaLiteral));
            sql.append(getFilterIncludeOrExcludeSQLFragment("viewname"));
            return SqlQueryUtil.selectOneColumn(conn, sql.toString());
        }else if(db2Obj==Db2SessionEnum.usage){
            sql.append("SELECT usagelistname FROM syscat.usagelists ");
            sql.append(String.format(" where usagelistschema='%s' ",schemaLiteral));
            sql.append(getFilterIncludeOrExcludeSQLFragment("usagelistname"));
            return SqlQueryUtil.selectOneColumn(conn, sql.toString());
        }else if(db2Obj== Db2SessionEnum.type){
            sql.append("SELECT typename FROM syscat.datatypes ");
            sql.append(String.format(" where typeschema='%s' ",schemaLiteral));
            sql.append(getFilterIncludeOrExcludeSQLFragment("typename"));
            sql.append(" order by create_time");
            return SqlQueryUtil.selectOneColumn(conn, sql.toString());
        }
        else{
            return new ArrayList<>();
        }

    }

    @Override
    public LogBean getInfo(){
        // The placeholder text is replaced only after expObj has set DONE. While running, the
        // current object name is shown.
        if(jobStatus==JobStatus.DONE){
            if(receStop==true){
                this.objName="(已手动结束导出......)";
            }else{
                this.objName="(已完成导出......)";
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("总共要导出的对象数为："+objNames.size()+"\n");
        sb.append("还未导出的对象数为："+(objNames.size()-finishedObjNum)+"\n");
        sb.append("正在导出的对象："+this.objName);
        info.setRunTimeInfo(sb.toString());
        return info;
    }


    /**
     * Returns an empty string when no DDL is found. Otherwise it returns the object comment
     * header, then the statement with a ';' added if missing, then a line holding "/" as a
     * statement separator.
     */
    private String getFormatCreateSql(Connection conn, String objName) throws SQLException {
        StringBuffer sb = new StringBuffer();
        String createSql=getCreateSql(conn, objName);
        if(!StringUtils.isNotBlank(createSql))return "";
        if(!createSql.trim().endsWith(";")){
            createSql=createSql.trim()+";";
        }
        sb.append(getObjCmt(objName));
        sb.append(createSql);
        sb.append("\n/\n");
        return sb.toString();
    }

    private String getCreateSql(Connection conn,String objName) throws SQLException {
        // A new Db2SessionObj is created for each object, using the same connection and schema.
        Db2SessionObj db2SessionObj = new Db2SessionObj(conn,schema,db2Obj,objName);
        return db2SessionObj.getCreateSql();
    }


    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.UPPER;
    }

}
