/*
 * Base for per-database cleaners that drop every object in one schema. The constructor resolves
 * the database type, opens a JDBC connection for every type except MongoDB, and fixes the schema
 * name. Subclasses supply the ordered list of object kinds and the per-kind drop logic. run()
 * passes the shared connection, the schema and that list to cleanSchemaObj. stop() and
 * setNoCascade() only set flags that subclass loops read, and the owner calls closeConn()
 * afterwards.
 */
package com.hh.frame.dbmg.job.cleandb;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.ConnUtil;

import java.sql.Connection;

import org.apache.commons.lang3.StringUtils;

/**
 * 清理各平台Schema下的全部对象
 */
public abstract class AbsClean {
        protected JdbcBean jb;
        protected LogBean info;
        /**
         * Set by stop(); subclasses that check it do so before each object kind, so a stop takes
         * effect between batches, not inside one.
         */
        protected boolean receStop =false;
        protected Connection conn ;
        protected DBTypeEnum dbTypeEnum;
        protected String schemaName;
        /**
         * Defaults to true and is cleared only by setNoCascade(); subclasses then omit the CASCADE
         * clause.
         */
        protected boolean isCascade=true;//是否级联

    public AbsClean(JdbcBean jb, LogBean info) throws Exception {
        this.info = info;
        this.jb = jb;
        this.dbTypeEnum = DriverUtil.getDbType(jb);
        // MongoDB gets no JDBC connection, so conn stays null for it and its subclass opens its
        // own client.
        if (dbTypeEnum != DBTypeEnum.mongodb){
            this.conn = ConnUtil.getConn(jb);
        }

        this.schemaName = jb.getSchema();
        // A blank schema falls back to the connected user, e.g. no schema with login user APP
        // cleans schema APP; MongoDB keeps the bean's value unchanged.
        if (StringUtils.isBlank(this.schemaName) && dbTypeEnum != DBTypeEnum.mongodb) {//mongodb没有连接，不取用户名
            this.schemaName = conn.getMetaData().getUserName();
        }

    }
    public void setNoCascade(){
        this.isCascade=false;
    }
    public void stop(){
        this.receStop=true;
    }
    //获取Scema下的全部对象枚举
    public abstract  Enum<?>[] getCleanSchemaAllEnum();
    //清理Schema下的全部对象
    public abstract  void cleanSchemaObj(Connection conn,String schemaName ,Enum<?>[] sessionEnums) throws Exception;

    public  void run() throws Exception {
            cleanSchemaObj(conn ,schemaName ,getCleanSchemaAllEnum());
    }

    /**
     * Close errors are logged to info and printed, never rethrown.
     */
    public void  closeConn(){
        if (conn != null) {
            try {
                ConnUtil.close(conn);
            } catch (Exception e) {
                info.addErr(e);
                e.printStackTrace();
            }
        }
    }


    public LogBean getInfo() {
        return info;
    }
}
