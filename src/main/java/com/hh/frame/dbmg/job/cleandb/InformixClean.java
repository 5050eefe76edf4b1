/*
 * Drops every object of an Informix schema one kind at a time, with tables and views first. The
 * server version is read at construction. For each kind, InformixSession supplies the names or,
 * for types, name and mode rows. These become DROP statements run as one batch per kind, with stop
 * checks between kinds.
 */
package com.hh.frame.dbmg.job.cleandb;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.dbobj2.informix.InformixSession;
import com.hh.frame.dbobj2.informix.InformixSessionEnum;
import com.hh.frame.dbobj2.version.VersionBean;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.Connection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 清理Informix Schema下的全部对象
 */
public class InformixClean extends AbsClean {
    protected VersionBean versionBean ;

    public InformixClean(JdbcBean jb, LogBean info) throws Exception {
        super(jb, info);
        versionBean = VersionUtil.getDbVersion(jb);
    }

    //获取Scema下的对象枚举
    public Enum<?>[] getCleanSchemaAllEnum() {
        InformixSessionEnum[] enums = {InformixSessionEnum.table,
                InformixSessionEnum.synonym,
                InformixSessionEnum.view,
                InformixSessionEnum.trigger,
                InformixSessionEnum.type,
                InformixSessionEnum.function,
                InformixSessionEnum.procedure,
                InformixSessionEnum.sequence,
        };

        return enums;
    }

    //清理Schema下的全部对象
    public void cleanSchemaObj(Connection conn, String schemaName, Enum<?>[] sessionEnums) throws Exception {
        InformixSession ifxSession = new InformixSession(conn, schemaName);
        for (Enum<?> sessionEnum : sessionEnums) {
            if (receStop) {
                return;
            }
            // Null slots in the kind array are skipped rather than cast.
            if (sessionEnum == null) {
                continue;
            }
            InformixSessionEnum object = (InformixSessionEnum) sessionEnum;
            LinkedHashSet<String> objList = ifxSession.getSubObjNames(object);
            info.addInfo("需要清理的" + object.getDesc() + "共" + objList.size() + "个");
            info.addInfo("正在清理" + object.getDesc());
            List<String> sqlList;
            switch (object) {
                case table:
                case view:
                    // IF EXISTS lets the drop pass when the object is already gone, e.g. a view
                    // removed along with its table; cascade is added only while isCascade is true.
                    sqlList = objList.stream().map(name -> String.format("DROP %s IF EXISTS \"%s\" %s "
                            , object.getDbType()
                            , name , isCascade ?"cascade":"" )).collect(Collectors.toList());
                    break;

                case type:
                    // Types are read with their mode instead of from objList: mode "R" gives DROP
                    // ROW TYPE "name" RESTRICT, and any other mode gives DROP TYPE "name"
                    // RESTRICT.
                    List<Map<String, String>> allType = ifxSession.getAllType();
                    sqlList = allType.stream().map(map ->{
                        String mode = map.get("mode");
                        if("R".equals(mode)){
                            return String.format("DROP ROW TYPE \"%s\" RESTRICT" ,map.get("name"));
                        }else{
                            return String.format("DROP TYPE \"%s\" RESTRICT" ,map.get("name"));
                        }
                    }).collect(Collectors.toList());
                    break;
                default:
                    // Trigger, synonym, function, procedure and sequence drops use IF EXISTS and
                    // never cascade.
                    sqlList = objList.stream().map(name -> String.format("DROP %s IF EXISTS \"%s\"", object.getDbType(), name)).collect(Collectors.toList());
                    break;
            }
            SqlExeUtil.batchExecute(conn, sqlList);
            info.addInfo("完成清空" + object.getDesc());
        }
    }



}
