/*
 * Carries what ConnUtil needs to open a connection: an optional driver class, the URL,
 * credentials, and a schema that the session is switched to after connecting.
 */
package com.hh.frame.common.base;

/**
 * 数据库连接信息
 */
public class JdbcBean {
    /**
     * ConnUtil loads this with Class.forName only when it is not blank.
     */
    private String clazz;// 驱动类
    private String dbUrl;
    private String user;
    private String password;
    private String schema;

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    /**
     * 连接建立后会话所在的模式,即ConnUtil.getConn切换到的模式
     */
    public String getCurSessionSchema() {
        // Returns the same field as getSchema. ConnUtil skips the switch for a blank schema or an
        // unrecognised URL, so the session may stay on the login default.
        return schema;
    }
}
