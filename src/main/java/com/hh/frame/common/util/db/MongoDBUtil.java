/*
 * Inserts JSON strings into a MongoDB collection, skipping duplicate keys, and runs database
 * commands given as JSON.
 */
package com.hh.frame.common.util.db;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.InsertManyOptions;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * MongoDB工具
 */
public class MongoDBUtil {

    /**
     * 批量插入JSON文档,返回实际插入的条数(重复键的文档跳过)
     */
    public static int bulkWriteInsert(MongoCollection<Document> collection, List<String> jsons) {
        List<Document> docs = new ArrayList<>();
        for (String json : jsons) {
            // Every string is parsed before anything is sent, so one invalid JSON string aborts
            // the whole batch.
            docs.add(Document.parse(json));
        }
        // An empty batch returns 0 without calling insertMany, which the driver rejects for an
        // empty list.
        if (docs.isEmpty()) {
            return 0;
        }
        try {
            // Unordered, so documents after a duplicate are still inserted; for example, 5
            // documents with 2 duplicate ids return 3.
            return collection.insertMany(docs, new InsertManyOptions().ordered(false)).getInsertedIds().size();
        } catch (MongoBulkWriteException e) {
            // Any error other than a duplicate key is rethrown, even when some documents were
            // already written.
            if (e.getWriteErrors().stream().anyMatch(err -> ErrorCategory.fromErrorCode(err.getCode()) != ErrorCategory.DUPLICATE_KEY)) {
                throw e;
            }
            return e.getWriteResult().getInsertedCount();
        }
    }

    public static void runCommand(MongoDatabase database, String json) {
        database.runCommand(Document.parse(json));
    }
}
