/*
 * Clears a MongoDB database, which has no JDBC connection. cleanSchemaObj opens a MongoClient and
 * keeps it in a field so the overridden closeConn can close it. Collections and views are dropped
 * by name, and stored functions are removed by emptying system.js. Object counts still come from
 * MongoDbSession for logging.
 */
package com.hh.frame.dbmg.job.cleandb;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbobj2.mogodb.MongoDbSession;
import com.hh.frame.dbobj2.mogodb.MongoDbSessionEnum;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.sql.Connection;
import java.util.LinkedHashSet;

/**
 * 清理MongoDB 库下的全部对象
 */
public class MongoDbClean extends AbsClean {
    protected MongoClient client;

    public MongoDbClean(JdbcBean jb, LogBean info) throws Exception {
        super(jb, info);
    }

    //获取Scema下的对象枚举
    public Enum<?>[] getCleanSchemaAllEnum() {

        return new Enum<?>[]{
               MongoDbSessionEnum.table ,MongoDbSessionEnum.view,MongoDbSessionEnum.function
        };
    }

    //清理Schema下的全部对象
    public void cleanSchemaObj(Connection conn,String schemaName ,Enum<?>[] sessionEnums) throws Exception {
        // A new client is opened on each call; the field holds the one closeConn will close.
        this.client = ConnUtil.getMongoDbConn(jb);
        // jb.getSchema() equals schemaName here, because AbsClean never replaces the schema for
        // MongoDB.
        MongoDatabase database = client.getDatabase(jb.getSchema());

        MongoDbSession mongoDbSession = new MongoDbSession(client,schemaName);
        for (Enum<?> sessionEnum : sessionEnums) {
            MongoDbSessionEnum object = (MongoDbSessionEnum) sessionEnum;
            LinkedHashSet<String> objList = mongoDbSession.getSubObjNames(object);
            info.addInfo("需要清理的" + object.getDesc() + "共" + objList.size() + "个");
            info.addInfo("正在清理" + object.getDesc());
            switch (object){
                case function:
                    // The empty filter matches every document, so all stored functions go; objList
                    // is used only for the logged count.
                    database.getCollection("system.js").deleteMany(new BasicDBObject());
                    break;
                default:
                    for (String collectionName : objList) {
                        // Each collection or view is dropped by name, one call each, with no
                        // batching.
                        database.getCollection(collectionName).drop();
                    }
                    break;
            }

        }
    }

    /**
     * Overrides the base so the Mongo client is closed instead of the null JDBC connection; errors
     * are logged and printed, not rethrown.
     */
    public  void  closeConn(){
        if (client != null) {
            try {
                client.close();
            } catch (Exception e) {
                info.addErr(e);
                e.printStackTrace();
            }
        }
    }

}
