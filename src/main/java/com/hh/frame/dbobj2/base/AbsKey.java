/*
 * Base for the table constraint generators. It holds the connection, schema, table and constraint
 * names, and each subclass turns every name into one ALTER TABLE statement.
 */
package com.hh.frame.dbobj2.base;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 表的键(主键,唯一键,外键,检查约束)基类
 */
public abstract class AbsKey {
    protected Connection conn;
    protected String schema;
    protected String tableName;
    protected List<String> names;
    protected boolean constainStoreInfo = false;// 是否包含存储属性

    protected AbsKey(Connection conn, String schema, String tableName, List<String> names) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
        // A null name list becomes an empty one, so subclasses can iterate names without a null
        // check.
        this.names = names == null ? new ArrayList<>() : names;
    }

    public void setConstainStoreInfo(boolean constainStoreInfo) {
        this.constainStoreInfo = constainStoreInfo;
    }

    /**
     * 每个名称一条ALTER TABLE ... ADD CONSTRAINT语句,不带分号,顺序与构造时的名称相同
     */
    public abstract List<String> getAlterSqls() throws SQLException;
}
