/*
 * Base of the parsed statements; subclasses build their text in toString and quote names with
 * quoteName.
 */
package com.hh.frame.parser;

/**
 * SQL语句的基类,toString()为不带结尾分号的语句文本
 */
public abstract class AbsStmt {

    @Override
    public abstract String toString();

    /**
     * 用双引号引用Oracle标识符(保持原有大小写),PUBLIC不引用
     */
    protected static String quoteName(String name) {
        // The match is exact and case-sensitive, so "public" still gets quoted.
        if ("PUBLIC".equals(name)) {
            return name;
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
