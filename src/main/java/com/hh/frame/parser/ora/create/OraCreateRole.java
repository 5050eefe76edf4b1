/*
 * Holds a role name and prints CREATE ROLE with that name passed through quoteName, so the name
 * PUBLIC stays unquoted.
 */
package com.hh.frame.parser.ora.create;

import com.hh.frame.parser.AbsStmt;

/**
 * Oracle创建角色语句: CREATE ROLE "名称"
 */
public class OraCreateRole extends AbsStmt {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "CREATE ROLE " + quoteName(name);
    }
}
