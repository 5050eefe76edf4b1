/*
 * Drops every object of a DB2 schema, one object kind at a time in the order returned by
 * getCleanSchemaAllEnum. The server version is read once at construction and decides whether usage
 * lists are included. For each kind, Db2Session supplies the names and a DROP statement is built
 * per name in that kind's syntax. The whole list runs as one batch before the next kind, with
 * progress written to the shared log.
 */
package com.hh.frame.dbmg.job.cleandb;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.dbobj2.db2.Db2Schema;
import com.hh.frame.dbobj2.db2.Db2Session;
import com.hh.frame.dbobj2.db2.Db2SessionEnum;
import com.hh.frame.dbobj2.version.VersionBean;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.Connection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 清理Db2 Schema下的全部对象
 */
public class Db2Clean extends AbsClean {
    protected VersionBean versionBean ;

    public Db2Clean(JdbcBean jb, LogBean info) throws Exception {
        super(jb, info);
        versionBean = VersionUtil.getDbVersion(jb);
    }

    //获取Scema下的对象枚举
    public Enum<?>[] getCleanSchemaAllEnum() {
        Db2SessionEnum[] enums = {Db2SessionEnum.table,
                Db2SessionEnum.synonym,
                Db2SessionEnum.view,
                Db2SessionEnum.trigger,
                Db2SessionEnum.type,
                Db2SessionEnum.function,
                Db2SessionEnum.procedure,
                Db2SessionEnum.method,
                Db2SessionEnum.sequence,
                versionBean.getBigVer()>9? Db2SessionEnum.usage :null ,
                };

        return enums;
    }

    //清理Schema下的全部对象
    public void cleanSchemaObj(Connection conn,String schemaName ,Enum<?>[] sessionEnums) throws Exception {
        Db2Session db2Session = new Db2Session(conn ,schemaName);
        for (Enum<?> sessionEnum : sessionEnums) {
            // Checked before each kind, so stop() halts between batches; a batch already sent
            // still runs.
            if (receStop){return;}
            if (sessionEnum == null){continue;}
            Db2SessionEnum object = (Db2SessionEnum) sessionEnum;
            // For synonyms this set only feeds the logged count, because their statements come
            // from getAllSynonym below.
            LinkedHashSet<String> objList = db2Session.getSubObjNames(object);
            info.addInfo("需要清理的" + object.getDesc() + "共" + objList.size() + "个");
            info.addInfo("正在清理" + object.getDesc());
            List<String> sqlList ;
            switch (object){
                case synonym:
                    Db2Schema db2Schema = new Db2Schema(conn ,schemaName );
                    List<Map<String, String>> synonyms = db2Schema.getAllSynonym();
                    // Each alias row carries a type: "0" gives a plain DROP ALIAS name, and any
                    // other value appends FOR SEQUENCE, e.g. alias A with type "1" becomes DROP
                    // ALIAS A FOR SEQUENCE.
                    sqlList = synonyms.stream().map(map -> String.format("DROP ALIAS %s %s"
                            ,map.get("name")
                            ,"0".equals(map.get("type"))?"" : "FOR SEQUENCE"
                    )).collect(Collectors.toList());
                    break;
                case function:
                case procedure:
                case method:
                    //specific name 特殊命名
                    sqlList = objList.stream().map(name -> String.format("DROP SPECIFIC %s \"%s\"" ,object.getDbType() ,name)).collect(Collectors.toList());
                   break;
                case usage:
                    sqlList = objList.stream().map(name -> String.format("DROP USAGE LIST \"%s\""  ,name)).collect(Collectors.toList());
                    break;
                default:
                    // Remaining kinds use DROP <dbType> "<name>"; the double quotes keep the
                    // stored case of the name.
                    sqlList = objList.stream().map(name -> String.format("DROP %s \"%s\"" ,object.getDbType() ,name)).collect(Collectors.toList());
                    break;
             }

            SqlExeUtil.batchExecute(conn , sqlList );
            info.addInfo("完成清空" + object.getDesc());
        }
    }



}
