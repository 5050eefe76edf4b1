/*
 * Drops every object of a Kingbase schema in a fixed kind order. Triggers and materialized views
 * go before views and tables, and package bodies before packages, then synonyms, routines and
 * sequences. Names come from KingbaseSession, or from its detail lists for routines and triggers.
 * Each kind becomes a list of DROP statements run as one batch, with the stop flag checked before
 * each kind.
 */
package com.hh.frame.dbmg.job.cleandb;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.dbobj2.kingbase.KingbaseSession;
import com.hh.frame.dbobj2.kingbase.KingbaseSessionEnum;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 清理Kingbase Schema下的全部对象
 */
public class KingbaseClean extends AbsClean {


    public KingbaseClean(JdbcBean jb, LogBean info) throws Exception {
        super(jb, info);
    }

    //获取Scema下的对象枚举
    public Enum<?>[] getCleanSchemaAllEnum() {

        return new Enum<?>[]{
                KingbaseSessionEnum.trigger,KingbaseSessionEnum.mview ,KingbaseSessionEnum.view,KingbaseSessionEnum.table
                ,KingbaseSessionEnum.type
                ,KingbaseSessionEnum.packbody,KingbaseSessionEnum.pack
                ,KingbaseSessionEnum.synonym
                ,KingbaseSessionEnum.function,KingbaseSessionEnum.procedure
                ,KingbaseSessionEnum.sequence,
        };
    }

    //清理Schema下的全部对象
    public void cleanSchemaObj(Connection conn,String schemaName ,Enum<?>[] sessionEnums) throws Exception {
        KingbaseSession kingbaseSession = new KingbaseSession(conn, schemaName);
        for (Enum<?> sessionEnum : sessionEnums) {
            if (receStop) {
                return;
            }
            KingbaseSessionEnum object = (KingbaseSessionEnum) sessionEnum;
            LinkedHashSet<String> objList = kingbaseSession.getSubObjNames(object);
            info.addInfo("需要清理的" + object.getDesc() + "共" + objList.size() + "个");
            info.addInfo("正在清理" + object.getDesc());
            // Starts empty because the type branch appends to it; the other branches replace it.
            List<String> sqlList = new ArrayList<>();
            switch (object) {
                case type:
                    for (String subObjName : objList) {//类型名带上schema限定
                        // A schema S with type T gives DROP TYPE "S"."T".
                        sqlList.add(String.format("DROP TYPE \"%s\".\"%s\"",schemaName,subObjName));
                    }

                    break;
                case function:
                case procedure:
                    // Both kinds read the same routine list and keep rows whose protype is "f" or
                    // "p". The parameter list goes into the statement so each overload is dropped
                    // on its own, e.g. proname F with parameters "integer" gives DROP  FUNCTION IF
                    // EXISTS "F"(integer) CASCADE.
                    List<Map<String, String>> allFunction = kingbaseSession.getAllFunction();
                    if (object == KingbaseSessionEnum.function) {
                       sqlList = allFunction.stream().filter(map -> "f".equals(map.get("protype")))
                                .map(map -> String.format("DROP  FUNCTION IF EXISTS \"%s\"(%s) %s" , map.get("proname")
                                        ,map.get("paramters"),isCascade? "CASCADE": "")).collect(Collectors.toList());

                    } else {
                        // Procedure drops carry no IF EXISTS, unlike functions.
                        sqlList = allFunction.stream().filter(map -> "p".equals(map.get("protype")))
                                .map(map -> String.format("DROP  PROCEDURE \"%s\"(%s) %s" , map.get("proname")
                                        ,map.get("paramters"),isCascade? "CASCADE": "")).collect(Collectors.toList());

                    }
                    break;
                case trigger://trigger 保留 ON tbname条件
                    // Trigger rows carry their table, which DROP TRIGGER needs, e.g. trigger TR on
                    // table T gives DROP TRIGGER IF EXISTS "TR" ON "T" CASCADE.
                    List<Map<String, String>> allTrigger = kingbaseSession.getAllTrigger();
                    sqlList = allTrigger.stream().map(map ->String.format("DROP TRIGGER IF EXISTS \"%s\" ON \"%s\" %s" ,map.get("trigger_name")
                                    ,map.get("table_name") ,isCascade? "CASCADE": "")).collect(Collectors.toList());
                    break;

                case pack://不带CASCADE
                case packbody:
                case synonym:
                    sqlList = objList.stream().map(name -> String.format("DROP %s IF EXISTS \"%s\"", object.getDbType(), name)).collect(Collectors.toList());
                    break;
                default:
                    // Materialized views, views, tables and sequences use IF EXISTS, plus CASCADE
                    // while isCascade is true.
                    sqlList = objList.stream().map(name -> String.format("DROP %s IF EXISTS \"%s\" %s", object.getDbType(), name,isCascade? "CASCADE": "")).collect(Collectors.toList());
                    break;
            }

            SqlExeUtil.batchExecute(conn, sqlList);
            info.addInfo("完成清空" + object.getDesc());
        }
    }

}
