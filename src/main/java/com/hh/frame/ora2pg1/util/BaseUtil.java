/*
 * Converts Oracle object names into double-quoted PostgreSQL identifiers.
 */
package com.hh.frame.ora2pg1.util;

import java.util.regex.Pattern;

/**
 * Oracle迁移到PostgreSQL的基础工具
 */
public class BaseUtil {
    /** Oracle普通(不加引号创建的)标识符:大写字母开头,只含大写字母、数字、_、$、# */
    private static final Pattern ORA_ORDINARY_NAME = Pattern.compile("[A-Z][A-Z0-9_$#]*");

    /**
     * Oracle对象名转成PostgreSQL中引用该对象的名称:
     * 普通大写标识符折叠为小写(即PostgreSQL不加引号时的名称),其余保持原样;结果都加双引号,避免与关键字冲突
     */
    public static String toPgName(String oraName) {
        // For example EMP_1 becomes "emp_1", while MixedCase or lower does not match and keeps its
        // case.
        String name = ORA_ORDINARY_NAME.matcher(oraName).matches() ? oraName.toLowerCase() : oraName;
        // Embedded double quotes are doubled so the quoted identifier stays valid.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
