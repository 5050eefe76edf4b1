/*
 * Runs one object-export tool on a background thread and blocks the calling job thread while it
 * works, polling the tool's status and merging its progress into the job log. A subclass builds
 * the tool, keeps it in expObj and calls threadHandlerExp with either a JDBC Connection or a
 * MongoClient. setStop raises receStop and forwards stop to the stored tool, and the polling loop
 * also forwards it once.
 */
package com.hh.frame.dbmg.job.exp;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpObj;
import com.hh.frame.dbmg.exp.obj.mongodb.MongoDbExpIndexTool;
import com.hh.frame.dbmg.exp.obj.mongodb.MongoDbExpTabTool;
import com.hh.frame.dbmg.job.AbrMgJob;
import com.hh.frame.dbmg.job.base.JobEnum;
import com.mongodb.client.MongoClient;

import java.sql.Connection;

/**
 * 导出job抽象类
 * 一个对象导出程序的定义类要创建两个线程，运行对象导出程序一个线程，之类执行运行程序状态检查和打印查询等
 */
public abstract class AbsExpJob extends AbrMgJob {

    protected AbsExpObj expObj = null;


    public JobEnum getJobEnum() {
        return JobEnum.exp;
    }


    /**
     * The worker casts conn by the tool's type: MongoDB collection and index tools get a
     * MongoClient, and every other tool gets a Connection, so a mismatched conn throws
     * ClassCastException inside the worker thread.
     */
    protected void threadHandlerExp(final AbsExpObj expObj, final Object conn) {
        if (expObj == null) {
            logBean.addInfo(dbTypeEnum + "数据库不支持该对象导出");
            return;
        }
        new Thread() {
            public void run() {
                if (expObj instanceof MongoDbExpTabTool) {
                    ((MongoDbExpTabTool) expObj).expCollection((MongoClient) conn);
                } else if(expObj instanceof MongoDbExpIndexTool) {
                    ((MongoDbExpIndexTool) expObj).expIndex((MongoClient) conn);
                } else {
                    expObj.expObj((Connection) conn);
                }
            }
        }.start();

        /**
         * 任务一开始执行，执行线程一定是PREPARE
         */
        while (expObj.getStatus() == JobStatus.PREPARE) {
            // Spins until the worker moves the tool out of PREPARE, so that the RUNNING loop below
            // is not skipped before the tool has started.
            SleepUtil.sleep(1);
        }
        // Ensures stop is sent only once, while the loop keeps polling until the tool leaves
        // RUNNING.
        boolean isSendStopFlag = false;

        while (expObj.getStatus() == JobStatus.RUNNING) {
            if (receStop && !isSendStopFlag) {
                expObj.stop();
                isSendStopFlag = true;
            }

            if (expObj.getStatus() == JobStatus.DONE) {
                break;
            }
            /*
            执行中的日志打印方式， runtime的信息，都会在getInfo方法中设置，所以只需要合计然后打印即可实现runtime日志打印
             */
            mergeLog(expObj.getInfo(), false);
            SleepUtil.sleep1000();
            mergeLog(expObj.getInfo(), false);
        }
        // Merges the log one last time with true after the tool has left RUNNING.
        mergeLog(expObj.getInfo(), true);
        logBean.setRunTimeInfo("");  //因为已经记录到logbuffer中了，这里可以进行置空，避免最后调用toString()的时候，重新添加造成日志的重复
    }


    @Override
    public void setStop() {
        logBean.addInfo("调用了结束命令...");
        receStop = true;
        if (expObj != null) {
            expObj.stop();
        }
    }
}
