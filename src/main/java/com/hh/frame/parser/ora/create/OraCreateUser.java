/*
 * Holds the parts of a CREATE USER statement and puts them back together in toString. Name,
 * password and any tablespaces all go through quoteName and keep their case.
 */
package com.hh.frame.parser.ora.create;

import com.hh.frame.parser.AbsStmt;

/**
 * Oracle创建用户语句:
 * CREATE USER "名称" IDENTIFIED BY "密码" [DEFAULT TABLESPACE "表空间"] [TEMPORARY TABLESPACE "临时表空间"]
 */
public class OraCreateUser extends AbsStmt {
    private String name;
    private String password;
    private String defaultTabSpace;
    private String tempTabSpace;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDefaultTabSpace(String defaultTabSpace) {
        this.defaultTabSpace = defaultTabSpace;
    }

    public void setTempTabSpace(String tempTabSpace) {
        this.tempTabSpace = tempTabSpace;
    }

    @Override
    public String toString() {
        // For example, name SCOTT and password pw1 with no tablespaces print as CREATE USER
        // "SCOTT" IDENTIFIED BY "pw1".
        StringBuilder sb = new StringBuilder("CREATE USER ").append(quoteName(name));
        sb.append(" IDENTIFIED BY ").append(quoteName(password));
        // Each tablespace clause is printed only when it was set; an unset one is left out.
        if (defaultTabSpace != null) {
            sb.append(" DEFAULT TABLESPACE ").append(quoteName(defaultTabSpace));
        }
        if (tempTabSpace != null) {
            sb.append(" TEMPORARY TABLESPACE ").append(quoteName(tempTabSpace));
        }
        return sb.toString();
    }
}
