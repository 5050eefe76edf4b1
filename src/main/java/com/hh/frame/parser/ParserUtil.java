/*
 * Splits a script into statements in one left-to-right scan. start marks where the current
 * statement begins, and hasCode records whether anything other than whitespace or comments has
 * appeared since then. Quoted runs and comments are skipped over, so semicolons inside them are
 * ignored.
 */
package com.hh.frame.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL脚本解析工具
 */
public class ParserUtil {

    /**
     * 把Oracle脚本按顶层的分号拆成语句,单引号字符串、双引号标识符和注释中的分号不拆分;
     * 每条语句的toString()为去掉首尾空白、不带分号的语句文本,空的或只有注释的语句忽略
     */
    public static List<AbsStmt> getOraStmts(String script) {
        List<AbsStmt> stmts = new ArrayList<>();
        int start = 0;
        boolean hasCode = false;
        int len = script.length();
        int i = 0;
        while (i < len) {
            char c = script.charAt(i);
            // A quote with no closing quote swallows the rest of the script into the current
            // statement.
            if (c == '\'' || c == '"') {
                hasCode = true;
                // 引号内容,连续两个引号为转义
                i++;
                while (i < len) {
                    if (script.charAt(i) == c) {
                        // A doubled quote such as 'it''s' is stepped over as one escaped character
                        // and does not end the string.
                        if (i + 1 < len && script.charAt(i + 1) == c) {
                            i++;
                        } else {
                            break;
                        }
                    }
                    i++;
                }
            } else if (c == '-' && i + 1 < len && script.charAt(i + 1) == '-') {
                // The scan stops on the newline, and the outer i++ moves past it. A comment alone
                // does not set hasCode.
                while (i < len && script.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < len && script.charAt(i + 1) == '*') {
                int end = script.indexOf("*/", i + 2);
                i = end < 0 ? len : end + 1;
            } else if (c == ';') {
                if (hasCode) {
                    // The slice still contains any comments inside the statement; newStmt only
                    // trims whitespace.
                    stmts.add(newStmt(script.substring(start, i)));
                }
                start = i + 1;
                hasCode = false;
            } else if (!Character.isWhitespace(c)) {
                hasCode = true;
            }
            i++;
        }
        // A last statement without a closing semicolon is still kept.
        if (hasCode) {
            stmts.add(newStmt(script.substring(start)));
        }
        return stmts;
    }

    private static AbsStmt newStmt(String sql) {
        final String text = sql.trim();
        return new AbsStmt() {
            @Override
            public String toString() {
                return text;
            }
        };
    }
}
