/*
 * Replaces the ${__N} placeholder in a template string with a number.
 */
package com.hh.frame.dbobj2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据工具
 */
public class DataUtil {
    /**
     * Allows whitespace around __N inside the braces, so "${ __N }" also matches.
     */
    private static final Pattern NUM_VAR_PATTERN = Pattern.compile("\\$\\{(\\s)*__N(\\s)*}");

    /**
     * 把模板中的${__N}替换为序号
     */
    public static String setVmNumValue(String vm, Integer num) {
        // quoteReplacement keeps the number literal in replaceAll. A null num becomes the text
        // "null".
        return NUM_VAR_PATTERN.matcher(vm).replaceAll(Matcher.quoteReplacement(String.valueOf(num)));
    }
}
