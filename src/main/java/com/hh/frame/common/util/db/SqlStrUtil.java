/*
 * Builds SQL text pieces for each database kind (quoted identifiers, string literals,
 * dictionary-case names) and parses the exported SQL file format into per-object statements.
 * file2SqlListMap reads the file as a two-state machine. Outside an object it waits for a title
 * line; inside one it collects lines until a lone "/" line, then hands the text to addSql. addSql
 * filters by the include and exclude lists and trims the text. file2SqlList keeps only the
 * statement text.
 */
package com.hh.frame.common.util.db;

import com.hh.frame.common.base.DBTypeEnum;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * SQL字符串工具
 */
public class SqlStrUtil {
    /** 导出文件中每个对象的标题行: ----------对象名---------- */
    private static final Pattern OBJ_CMT_PATTERN = Pattern.compile("^----------(.*)----------$");
    /** 导出文件中对象SQL的结束行 */
    private static final String SQL_END_LINE = "/";

    /**
     * 按数据库的标识符语法给对象名加引号
     */
    public static String dealDoubleQuote(DBTypeEnum dbType, String name) {
        switch (dbType) {
            case mysql:
            case mariadb:
            case hive:
                // For example, order becomes `order` on mysql and "order" on oracle. A null dbType
                // throws NullPointerException from the switch.
                return "`" + name + "`";
            default:
                return "\"" + name + "\"";
        }
    }

    /**
     * 转成SQL字符串常量,单引号加倍,MySQL的反斜杠也加倍
     */
    public static String dealSingleQuote(DBTypeEnum dbType, String value) {
        String str = value;
        if (dbType == DBTypeEnum.mysql || dbType == DBTypeEnum.mariadb) {
            // MySQL and MariaDB read a backslash in a literal as an escape, so backslashes are
            // doubled first. For example, it's\ on mysql becomes 'it''s\\'.
            str = str.replace("\\", "\\\\");
        }
        return "'" + str.replace("'", "''") + "'";
    }

    /**
     * 对象名在数据字典中的形式:带双引号的去掉引号保持大小写,否则按数据库的默认大小写转换
     */
    public static String toProperDbObjName(String name, DBTypeEnum dbType) {
        if (name == null) {
            return null;
        }
        // A name wrapped in double quotes keeps its case: "MyTab" gives MyTab on every kind. A
        // lone quote character is too short and falls through to case conversion.
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            return name.substring(1, name.length() - 1);
        }
        // Unquoted names fold to each kind's default case: mytab gives MYTAB on oracle and mytab
        // on pgsql, and other kinds keep the text as given.
        switch (dbType) {
            case oracle:
            case dm:
            case db2:
            case oscar:
            case cirrodata:
                return name.toUpperCase();
            case pgsql:
            case hhdb:
            case informix:
                return name.toLowerCase();
            default:
                return name;
        }
    }

    /**
     * 读取导出的SQL文件,返回每个对象的SQL
     */
    public static List<String> file2SqlList(File file) throws IOException {
        List<String> list = new ArrayList<>();
        for (Map<String, String> map : file2SqlListMap(file, null, null, false)) {
            list.addAll(map.values());
        }
        return list;
    }

    /**
     * 解析导出的SQL文件,格式为"----------对象名----------"行,SQL,单独一行的"/"
     *
     * @param includeList        非空时只保留其中的对象(不区分大小写)
     * @param excludeList        排除的对象(不区分大小写)
     * @param isRemoveLastSem    是否去掉SQL最后的分号
     * @return 按文件顺序,每个对象一个只有一项的Map{对象名:SQL}
     */
    public static List<Map<String, String>> file2SqlListMap(File file, List<String> includeList, List<String> excludeList,
                                                            boolean isRemoveLastSem) throws IOException {
        List<Map<String, String>> list = new ArrayList<>();
        String objName = null;
        StringBuilder sql = new StringBuilder();
        // The whole file is read into memory as UTF-8 before parsing begins.
        for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
            Matcher matcher = OBJ_CMT_PATTERN.matcher(line);
            // Outside an object, any line that is not a title line is skipped, including stray
            // text between objects.
            if (objName == null) {
                if (matcher.matches()) {
                    objName = matcher.group(1);
                    sql.setLength(0);
                }
            } else if (line.equals(SQL_END_LINE)) {
                addSql(list, objName, sql.toString(), includeList, excludeList, isRemoveLastSem);
                objName = null;
            } else {
                // Lines are joined with \n no matter what line endings the file used, and the
                // first line gets no leading newline.
                if (sql.length() > 0) {
                    sql.append("\n");
                }
                sql.append(line);
            }
        }
        // A final object with no closing "/" line is still kept.
        if (objName != null) {
            addSql(list, objName, sql.toString(), includeList, excludeList, isRemoveLastSem);
        }
        return list;
    }

    private static void addSql(List<Map<String, String>> list, String objName, String sql, List<String> includeList,
                               List<String> excludeList, boolean isRemoveLastSem) {
        // Exclusion wins over inclusion, so a name in both lists is dropped. A null or empty
        // include list keeps everything.
        if (excludeList != null && containsIgnoreCase(excludeList, objName)) {
            return;
        }
        if (includeList != null && !includeList.isEmpty() && !containsIgnoreCase(includeList, objName)) {
            return;
        }
        String str = sql.trim();
        // Only one trailing semicolon is removed: "drop t;;" gives "drop t;".
        if (isRemoveLastSem && str.endsWith(";")) {
            str = str.substring(0, str.length() - 1).trim();
        }
        // Objects whose SQL is empty after trimming are dropped. Each kept object becomes an
        // immutable one-entry map.
        if (!str.isEmpty()) {
            list.add(Collections.singletonMap(objName, str));
        }
    }

    private static boolean containsIgnoreCase(List<String> list, String str) {
        for (String s : list) {
            // List entries are trimmed and null entries skipped, but the title name is compared as
            // captured. For example, an entry " t1 " matches a title name T1.
            if (s != null && s.trim().equalsIgnoreCase(str)) {
                return true;
            }
        }
        return false;
    }
}
