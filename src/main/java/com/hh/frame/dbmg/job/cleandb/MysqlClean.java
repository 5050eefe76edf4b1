/*
 * Drops every object of a MySQL schema in the order table, function, procedure, view, job,
 * trigger. For each kind, MysqlSession supplies the names, which become backtick-quoted drop
 * statements run as one batch, with the stop flag checked between kinds.
 */
package com.hh.frame.dbmg.job.cleandb;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.dbobj2.mysql.MysqlSession;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 清理Mysql Schema下的全部对象
 */
public class MysqlClean extends AbsClean {

    public MysqlClean(JdbcBean jb, LogBean info) throws Exception {
        super(jb, info);
    }

    //获取Scema下的对象枚举
    public Enum<?>[] getCleanSchemaAllEnum() {

        return new Enum<?>[]{
            MysqlSessionEnum.table,MysqlSessionEnum.function,MysqlSessionEnum.procedure,
            MysqlSessionEnum.view,MysqlSessionEnum.job,MysqlSessionEnum.trigger
        };
    }


    //清理Schema下的全部对象
    public void cleanSchemaObj(Connection conn,String schemaName ,Enum<?>[] sessionEnums) throws Exception {
        MysqlSession mysqlSession = new MysqlSession(conn ,schemaName);
        for (Enum<?> sessionEnum : sessionEnums) {
            // stop() takes effect only here, before the next kind.
            if (receStop){return;}
            MysqlSessionEnum objEnum = (MysqlSessionEnum) sessionEnum;
            LinkedHashSet<String> objList = mysqlSession.getSubObjNames(objEnum);
            info.addInfo(objEnum.getDesc() + "共" + objList.size() + "个");
            info.addInfo("正在清理" + objEnum.getDesc()+"......");
            List<String> sqlList = new ArrayList<>();

            switch (objEnum){
                case table://禁用外键约束
                    // The batch turns off foreign key checks so tables can be dropped in any order
                    // despite references, then turns them back on. All three statements go to the
                    // same connection, because the setting is per session.
                    sqlList.add("SET foreign_key_checks = 0");
                    // Backticks in names are doubled before quoting, e.g. a`b becomes `a``b`.
                    sqlList.addAll(objList.stream().map(name -> String.format("drop %s `%s`", objEnum.getDbType(), name.replaceAll("`", "``"))).collect(Collectors.toList()));
                    sqlList.add("SET foreign_key_checks = 1");
                    break;
                default:
                    // Other kinds use the same escaping without the foreign key toggle.
                    sqlList = objList.stream().map(name -> String.format("drop %s `%s`", objEnum.getDbType(), name.replaceAll("`", "``"))).collect(Collectors.toList());
                    break;
            }

            SqlExeUtil.batchExecute(conn, sqlList);
            info.addInfo("完成清空" + objEnum.getDesc());
        }
    }


}
