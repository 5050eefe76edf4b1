/*
 * Exports the definitions of non-table database objects. It reads the requested sub-types from the
 * job parameters, opens one JDBC or MongoDB connection and, for each sub-type, builds a
 * database-specific export tool into expObj and runs it to completion before starting the next.
 * JDBC tools go through the inherited threadHandlerExp, and MongoDB tools go through
 * threadHandlerMongodbExp, which polls the same way. Both connection kinds are closed in finally.
 */
package com.hh.frame.dbmg.job.exp;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbmg.exp.obj.db2.Db2ExpObjTool;
import com.hh.frame.dbmg.exp.obj.dm.DmExpObjTool;
import com.hh.frame.dbmg.exp.obj.hhdb.HHdbExpObjTool;
import com.hh.frame.dbmg.exp.obj.informix.InformixExpObjTool;
import com.hh.frame.dbmg.exp.obj.kingbase.KingbaseExpObjTool;
import com.hh.frame.dbmg.exp.obj.mongodb.MongoDbExpObjTool;
import com.hh.frame.dbmg.exp.obj.mysql.MysqlExpObjTool;
import com.hh.frame.dbmg.exp.obj.ora.OraExpObjTool;
import com.hh.frame.dbmg.exp.obj.oscar.OscarExpObjTool;
import com.hh.frame.dbmg.exp.obj.pg.PgExpObjTool;
import com.hh.frame.dbmg.exp.obj.sqlserver.SqlServerExpObjTool;
import com.hh.frame.dbmg.job.base.DbObjEnum;
import com.hh.frame.dbobj2.db2.Db2SessionEnum;
import com.hh.frame.dbobj2.dm.DmSessionEnum;
import com.hh.frame.dbobj2.hhdb.HHdbSessionEnum;
import com.hh.frame.dbobj2.informix.InformixSessionEnum;
import com.hh.frame.dbobj2.kingbase.KingbaseSessionEnum;
import com.hh.frame.dbobj2.mogodb.MongoDbSessionEnum;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import com.hh.frame.dbobj2.oscar.OscarSessionEnum;
import com.hh.frame.dbobj2.sqlserver.SqlSessionEnum;
import com.mongodb.client.MongoClient;

import java.io.File;
import java.sql.Connection;

/**
 * 数据库对象导出JOB
 */
public class ExpOtherJob extends AbsExpJob {

    /**
     * Raw sub-type string from the subs parameter, empty by default, that is handed to
     * getExecSubJobArr.
     */
    private String subTypes = "";
    public String getSubTypes() {
        return subTypes;
    }

    @Override
    public DbObjEnum getDbObjEnum() {
        return DbObjEnum.OTHER;
    }

    @Override
    public void doJob() {
        Connection conn = null;
        MongoClient client = null;
        try {
            if (jobJsonParam.contains("subs")) {
                subTypes = jobJsonParam.getString("subs");
            }
            // The database type is derived from jdbcBean here, and it decides both the connection
            // kind and the tool built for each sub-type.
            DBTypeEnum dbtype = DriverUtil.getDbType(jdbcBean);
            File dir = new File(localDir);
            DbObjEnum.DbSubObjEnum[] subs = getExecSubJobArr(subTypes, dbtype);

            if(dbtype == DBTypeEnum.mongodb) {
                client = ConnUtil.getMongoDbConn(jdbcBean);
            } else {
                conn = ConnUtil.getConn(jdbcBean);
            }

            logBean.addInfo("非表数据对象定义导出至目录--" + localDir);
            boolean flag = false;
            // Sub-types run strictly one after another, because each handler call blocks until its
            // tool leaves RUNNING. flag makes JOB_LOG_DELIMITER appear between consecutive
            // sub-types but not before the first.
            for(final DbObjEnum.DbSubObjEnum enumConstant : subs) {
                if(flag) {
                    logBean.addInfo(JOB_LOG_DELIMITER);
                }
                flag= true;

                // Each branch maps the sub-type to the database's session enum by constant name.
                // valueOf throws IllegalArgumentException when no constant has that name, which
                // the catch below logs, and the remaining sub-types are then skipped.
                if(dbtype == DBTypeEnum.oracle) {
                    expObj = new OraExpObjTool(dir, jdbcBean.getSchema(), OraSessionEnum.valueOf(enumConstant.name()), includeList, excludeList);
                } else if(dbtype == DBTypeEnum.sqlserver){
                    expObj = new SqlServerExpObjTool(dir, jdbcBean.getSchema(), SqlSessionEnum.valueOf(enumConstant.name()), includeList, excludeList);
                } else if(dbtype == DBTypeEnum.mysql) {
                    expObj = new MysqlExpObjTool(dir, jdbcBean.getSchema(), MysqlSessionEnum.valueOf(enumConstant.name()), includeList, excludeList);
                } else if(dbtype == DBTypeEnum.mongodb) {
                    expObj = new MongoDbExpObjTool(dir, jdbcBean.getSchema(), MongoDbSessionEnum.valueOf(enumConstant.name()), includeList, excludeList);
                } else if(dbtype == DBTypeEnum.hhdb){
                    // The hhdb and pgsql tool constructors take no include or exclude lists.
                    expObj = new HHdbExpObjTool(dir, jdbcBean.getSchema(), HHdbSessionEnum.valueOf(enumConstant.name()));
                } else if(dbtype == DBTypeEnum.pgsql) {
                    expObj = new PgExpObjTool(dir, jdbcBean.getSchema(), HHdbSessionEnum.valueOf(enumConstant.name()));
                } else if(dbtype == DBTypeEnum.db2) {
                    logBean.addInfo(enumConstant.name());
                    expObj = new Db2ExpObjTool(dir, jdbcBean.getSchema(), Db2SessionEnum.valueOf(enumConstant.name()), includeList, excludeList);
                } else if(dbtype == DBTypeEnum.dm) {
                    expObj = new DmExpObjTool(dir, jdbcBean.getSchema(), DmSessionEnum.valueOf(enumConstant.name()), includeList, excludeList);
                } else if(dbtype == DBTypeEnum.kingbase) {
                    expObj = new KingbaseExpObjTool(dir, jdbcBean.getSchema(), KingbaseSessionEnum.valueOf(enumConstant.name()), includeList, excludeList);
                } else if(dbtype == DBTypeEnum.oscar) {
                    expObj = new OscarExpObjTool(dir, jdbcBean.getSchema(), OscarSessionEnum.valueOf(enumConstant.name()), includeList, excludeList);
                } else if(dbtype == DBTypeEnum.informix) {
                    expObj = new InformixExpObjTool(dir, jdbcBean.getSchema(), InformixSessionEnum.valueOf(enumConstant.name()), includeList, excludeList);
                }

                if(dbtype == DBTypeEnum.mongodb) {
                    // The cast is needed because the MongoDB path calls expMongoObj, which is
                    // specific to MongoDbExpObjTool.
                    threadHandlerMongodbExp((MongoDbExpObjTool) expObj, client);
                } else {
                    threadHandlerExp(expObj, conn);
                }
            }

        } catch (Exception e) {
            logBean.addErr(e);
            e.printStackTrace();
            return;
        } finally {
            try {
                // A JDBC close failure is logged, and the MongoDB client is closed only when one
                // was created.
                ConnUtil.close(conn);
            } catch (Exception e) {
                logBean.addErr(e);
            }
            if(client != null)
                client.close();
        }
    }

    /**
     * Polls like threadHandlerExp but has no null check, and on stop it forwards stop once and
     * leaves the loop immediately instead of waiting for the tool to leave RUNNING.
     */
    protected void threadHandlerMongodbExp(final MongoDbExpObjTool expObj, final MongoClient conn) {
        new Thread() {
            public void run() {
                expObj.expMongoObj(conn);
            }
        }.start();
        /**
         * 任务一开始执行，执行线程一定是PREPARE
         */
        while (expObj.getStatus() == JobStatus.PREPARE) {
            // Waits for the worker to move the tool out of PREPARE before polling starts.
            SleepUtil.sleep(1);
        }
        while (expObj.getStatus() == JobStatus.RUNNING) {
            if(receStop) {
                expObj.stop();
                break;
            }
            /*
            执行中的日志打印方式， runtime的信息，都会在getInfo方法中设置，所以只需要合计然后打印即可实现runtime日志打印
             */
            mergeLog(expObj.getInfo(), false);
            SleepUtil.sleep1000();
            mergeLog(expObj.getInfo(), false);
        }
        // Merges the log one last time with true after polling ends.
        mergeLog(expObj.getInfo(), true);
        logBean.setRunTimeInfo("");  //因为已经记录到logbuffer中了，这里可以进行置空，避免最后调用toString()的时候，重新添加造成日志的重复
    }

}
