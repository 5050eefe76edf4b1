/*
 * Drops every table of a Hive database. Table is the only kind listed; HiveSession supplies its
 * names, each becomes a drop statement, and all run as one batch after the stop flag is checked.
 */
package com.hh.frame.dbmg.job.cleandb;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.dbobj2.hive.HiveSession;
import com.hh.frame.dbobj2.hive.HiveSessionEnum;

import java.sql.Connection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 清理Hive Schema下的全部对象
 */
public class HiveClean extends AbsClean {


    public HiveClean(JdbcBean jb, LogBean info) throws Exception {
        super(jb, info);
    }

    //获取Scema下的对象枚举
    public Enum<?>[] getCleanSchemaAllEnum() {

        return new Enum<?>[]{
                HiveSessionEnum.table
        };
    }

    //清理Schema下的全部对象
    public void cleanSchemaObj(Connection conn,String schemaName ,Enum<?>[] sessionEnums) throws Exception {
        HiveSession hiveSession = new HiveSession(conn ,schemaName);
        for (Enum<?> sessionEnum : sessionEnums) {
            if (receStop){return;}
            HiveSessionEnum object = (HiveSessionEnum) sessionEnum;
            LinkedHashSet<String> objList = hiveSession.getSubObjNames(object);
            info.addInfo("需要清理的" + object.getDesc() + "共" + objList.size() + "个");
            info.addInfo("正在清理" + object.getDesc());
            // Names are not quoted, so table t1 yields drop <dbType> t1.
            List<String> sqlList  = objList.stream().map(name -> String.format( "drop %s %s" ,object.getDbType() ,name)).collect(Collectors.toList());

            SqlExeUtil.batchExecute(conn , sqlList );
            info.addInfo("完成清空" + object.getDesc());
        }
    }

}
