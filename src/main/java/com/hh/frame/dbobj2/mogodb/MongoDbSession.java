/*
 * Lists object names in one MongoDB database for a requested kind. For collections and views,
 * getSubObjNames reads listCollections, filters on each entry's type and skips names starting with
 * system. For functions it reads the _id of every document in system.js. Every other kind gets an
 * empty set, and the order of the server's results is kept.
 */
package com.hh.frame.dbobj2.mogodb;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.util.LinkedHashSet;

import org.bson.Document;

/**
 * MongoDB库下各类对象的名称列表:table为集合(不含system.*),view为视图,function为system.js中函数的_id,其它类型没有对象
 */
public class MongoDbSession {
    private final MongoClient client;
    private final String dbName;

    public MongoDbSession(MongoClient client, String dbName) {
        this.client = client;
        this.dbName = dbName;
    }

    public LinkedHashSet<String> getSubObjNames(MongoDbSessionEnum objEnum) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        // The database handle is obtained on each call; nothing is cached between calls.
        MongoDatabase database = client.getDatabase(dbName);
        if (objEnum == MongoDbSessionEnum.table || objEnum == MongoDbSessionEnum.view) {
            String type = objEnum == MongoDbSessionEnum.table ? "collection" : "view";
            for (Document doc : database.listCollections()) {
                String name = doc.getString("name");
                // 3.4以前的版本没有type,都是集合
                if (type.equals(doc.get("type", "collection")) && !name.startsWith("system.")) {
                    set.add(name);
                }
            }
        } else if (objEnum == MongoDbSessionEnum.function) {
            for (Document doc : database.getCollection("system.js").find()) {
                // String.valueOf renders a non-string _id as text and a missing _id as "null".
                set.add(String.valueOf(doc.get("_id")));
            }
        }
        return set;
    }
}
