package com.hh.frame.dbmg.exp.data.seltype;

/**
 * Categories follow the Java class a Mongo value arrives as. NULL stands for a null value.
 */
public enum MongoSelType {
    //class org.bson.BsonTimestamp
    TIMESTAMP,
    //class org.bson.Document
    DOCUMENT,
    //class java.util.Date
    DATE,
    //其他类似数组独有类型
    OTHER,
    //ArrayList
    ARRAYLIST,
    //null
    NULL,
    //BSON_JAVA_SCRIPT
    CODE;
}
