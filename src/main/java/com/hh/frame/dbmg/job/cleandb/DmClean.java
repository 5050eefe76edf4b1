/*
 * Drops every object of a Dameng schema in a fixed kind order: materialized views and triggers
 * before tables, and type bodies and package bodies before their specs. For each kind, DmSession
 * supplies the names, which become DROP statements run as one batch with progress logged.
 */
package com.hh.frame.dbmg.job.cleandb;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.dbobj2.dm.DmSession;
import com.hh.frame.dbobj2.dm.DmSessionEnum;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 清理达梦 Schema下的全部对象
 */
public class DmClean extends AbsClean {


    public DmClean(JdbcBean jb, LogBean info) throws Exception {
        super(jb, info);
    }

    //获取Scema下的对象枚举
    public Enum<?>[] getCleanSchemaAllEnum() {
        return new Enum<?>[]{
                DmSessionEnum.mview,DmSessionEnum.trigger,DmSessionEnum.table,DmSessionEnum.synonym,
                DmSessionEnum.view,DmSessionEnum.function, DmSessionEnum.procedure
                , DmSessionEnum.sequence, DmSessionEnum.typebody, DmSessionEnum.type, DmSessionEnum.packbody,DmSessionEnum.pack
        };
    }

    //清理Schema下的全部对象
    public void cleanSchemaObj(Connection conn,String schemaName ,Enum<?>[] sessionEnums) throws Exception {
        DmSession dmSession = new  DmSession(conn ,schemaName);
        for (Enum<?> sessionEnum : sessionEnums) {
            DmSessionEnum object = (DmSessionEnum) sessionEnum;
            LinkedHashSet<String> objList = dmSession.getSubObjNames(object);
            info.addInfo("需要清理的" + object.getDesc() + "共" + objList.size() + "个");
            info.addInfo("正在清理" + object.getDesc());
            // The empty list is replaced in every switch branch.
            List<String> sqlList =new ArrayList<>();
            switch (object){
                case type:
                    // Types are dropped in reverse name order, e.g. T_B before T_A.
                    sqlList = objList.stream().sorted(Comparator.reverseOrder()).map(name -> String.format("DROP TYPE \"%s\" " ,name)).collect(Collectors.toList());
                    break;
                case pack:
                case packbody:
                case typebody:
                // These kinds never get CASCADE, whatever isCascade says.
                case synonym:
                case view:
                case mview:
                    sqlList = objList.stream().map(name -> String.format("DROP %s \"%s\"" ,object.getDbType() ,name)).collect(Collectors.toList());
                    break;
                default:
                    // Tables, triggers, functions, procedures and sequences get CASCADE while
                    // isCascade is true; otherwise the clause is an empty string, leaving only a
                    // trailing space.
                    sqlList = objList.stream().map(name -> String.format("DROP %s \"%s\" %s" ,object.getDbType() ,name
                            ,isCascade? "CASCADE": "")).collect(Collectors.toList());
                    break;
             }

            SqlExeUtil.batchExecute(conn , sqlList );
            info.addInfo("完成清空" + object.getDesc());
        }
    }

}
