/*
 * Holds a name token and prints it exactly as given.
 */
package com.hh.frame.parser.ora.exp;

/**
 * Oracle变量/名称表达式,如权限名、角色名、列名,toString()为原文
 */
public class OraVarExp {
    private final String name;

    public OraVarExp(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
