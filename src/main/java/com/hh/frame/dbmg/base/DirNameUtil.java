/*
 * Converts object names to directory names and back. Lowercase runs are uppercased and wrapped in
 * && and ;;, and characters from a fixed escape table become &name; codes. Names that differ only
 * in case therefore map to distinct directory names, and the listed path characters do not appear.
 */
package com.hh.frame.dbmg.base;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 对象名与目录名互转
 * 小写字符转为大写,且连续的小写部分用&& 和 ;;包裹
 * 特殊字符替换为转义名
 * windows下,对于大小写不分,所以设计为对于大小写分开来建
 */
public class DirNameUtil {

    /**
     * Escape table shared by both directions; toObjName replaces each code back with its
     * character.
     */
    private static Map<Character, String> map = new HashMap<>();

    static {
        map.put('<', "&lt;");
        map.put('.', "&fullstop;");
        map.put('>', "&gt;");
        map.put('\"', "&quot;");
        map.put('*', "&star;");
        map.put('|', "&v_line;");
        map.put('?', "&q_mark;");
        map.put(':', "&colon;");
        map.put('/', "&slash;");
        map.put('\\', "&b_slash;");
    }

    /**
     * Example: "aB.c" gives "&&A;;B&fullstop;&&C;;": a is buffered as A, flushed as &&A;; when B
     * arrives, the dot is escaped, and the trailing C is flushed at the last index.
     */
    public static String toDirName(String objName) {
        StringBuffer sb = new StringBuffer();
        char[] chars = objName.toCharArray();
        String value = "";
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (Character.isLowerCase(c)) {
                value = value + Character.toUpperCase(c);
            } else {
                if (!StringUtils.isBlank(value)) {
                    sb.append(wrapLowerPart(value));
                    value = "";
                }
                if (map.keySet().contains(c)) {
                    sb.append(map.get(c));
                } else {
                    sb.append(c);
                }
            }
            // Without this flush, a name ending in lowercase would lose its last run.
            if (i == chars.length - 1) {
                if (!StringUtils.isBlank(value)) {
                    sb.append(wrapLowerPart(value));
                }
            }
        }
        return sb.toString();
    }

    private static String wrapLowerPart(String value) {
        return "&&" + value + ";;";
    }

    /**
     * Reverses toDirName: codes become characters first, then each &&...;; span is lowercased in
     * place and the markers are stripped, so "&&A;;B&fullstop;&&C;;" becomes "aB.c".
     */
    public static String toObjName(String dirName) {
        StringBuffer sb = new StringBuffer();
        for (Character key : map.keySet()) {
            String value = map.get(key);
            dirName = dirName.replace(value, key.toString());
        }
        int count = getCount(dirName, "&&");
        int index = 0;
        sb.append(dirName.substring(0, dirName.length()));
        for (int i = 0; i < count; i++) {
            int begin = dirName.indexOf("&&", index);
            int end = dirName.indexOf(";;", begin);
            // Searching from the previous ;; moves on to the next pair; in-place replacement keeps
            // positions valid because lowercasing ASCII letters keeps the length.
            index = end;
            String lowerPart = dirName.substring(begin + 2, end);
            lowerPart = lowerPart.toLowerCase();
            sb.replace(begin + 2, end, lowerPart);
        }
        dirName = sb.toString();

        dirName = dirName.replaceAll("&&|;;", "");
        return dirName;
    }

    /**
     * Counts non-overlapping occurrences by cutting the string after each match, so "&&&&" with
     * key "&&" gives 2.
     */
    public static int getCount(String str, String key) {
        int index = 0;
        int count = 0;
        while ((index = str.indexOf(key)) != -1) {
            str = str.substring(index + key.length());
            count++;
        }
        return count;
    }

    /**
     * Prints sample conversions to standard output.
     */
    public static void main(String[] args) {
        System.out.println(DirNameUtil.toDirName("aa"));
        System.out.println(DirNameUtil.toDirName("AA"));
        System.out.println(DirNameUtil.toDirName("aa\\aa\\aa"));
        System.out.println(DirNameUtil.toDirName("a/;"));
        System.out.println(DirNameUtil.toDirName("A/"));
        System.out.println(DirNameUtil.toDirName("/a"));


    }
}
