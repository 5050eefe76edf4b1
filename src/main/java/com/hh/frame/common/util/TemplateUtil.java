/*
 * Replaces ${name} placeholders in a template with values from a map. Names that are not in the
 * map are left as written.
 */
package com.hh.frame.common.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 模板工具,替换模板中的${name}变量
 */
public class TemplateUtil {
    /**
     * Group 1 is the name without its surrounding spaces, so "${ user }" yields "user".
     */
    private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{\\s*([^}]+?)\\s*}");

    /**
     * 用参数替换模板中的${name},参数中没有的变量原样保留
     */
    public static String strVm2str(Map<String, Object> paraMap, String vm) {
        Matcher matcher = VAR_PATTERN.matcher(vm);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            // A key mapped to null is replaced with the text "null". quoteReplacement stops a $ or
            // backslash in a value from being read as a group reference.
            String value = paraMap.containsKey(name) ? String.valueOf(paraMap.get(name)) : matcher.group();
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
