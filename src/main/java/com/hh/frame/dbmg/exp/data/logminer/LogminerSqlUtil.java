/*
 * Builds the SQL text that reads mined redo rows from V$LOGMNR_CONTENTS. buildSelectSql turns the
 * comma-separated operation list into OPERATION_CODE values and then appends optional owner and
 * table filters. appendIn writes each table list as an IN or NOT IN clause of upper-cased
 * literals. Only the starting SCN is left as a bind parameter, so the caller must set exactly one
 * parameter before executing.
 */
package com.hh.frame.dbmg.exp.data.logminer;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * LogMiner查询语句工具
 */
public class LogminerSqlUtil {

    /**
     * 构造查询V$LOGMNR_CONTENTS的语句,唯一的参数为起始scn;不排序,保持LogMiner按事务提交顺序返回的记录
     *
     * @param cat         操作类型,逗号分隔: INSERT,UPDATE,DELETE,DDL
     * @param schema      用户名(不区分大小写)
     * @param includeList 要导出的表,为空时导出全部
     * @param excludeList 要排除的表
     */
    public static String buildSelectSql(String cat, String schema, List<String> includeList, List<String> excludeList) throws Exception {
        // Each entry maps to one OPERATION_CODE. For example, cat "insert, ddl" yields codes 1 and
        // 5, and a repeated word is kept as a repeated IN value. Any other word throws, including
        // an empty piece such as the middle of "INSERT,,DELETE".
        List<String> codes = new ArrayList<>();
        for (String op : cat.split(",")) {
            switch (op.trim().toUpperCase()) {
                case "INSERT":
                    codes.add("1");
                    break;
                case "DELETE":
                    codes.add("2");
                    break;
                case "UPDATE":
                    codes.add("3");
                    break;
                case "DDL":
                    codes.add("5");
                    break;
                default:
                    throw new Exception("不支持的操作类型:" + op);
            }
        }
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT SCN, OPERATION, SEG_OWNER, TABLE_NAME, TIMESTAMP, CSF, SQL_REDO FROM V$LOGMNR_CONTENTS");
        sql.append(" WHERE SCN >= ? AND OPERATION_CODE IN (").append(String.join(",", codes)).append(")");
        if (StringUtils.isNotBlank(schema)) {
            // Both sides are upper-cased so the owner match ignores case. The name goes through
            // SqlStrUtil.dealSingleQuote for Oracle and is embedded in the text rather than bound.
            sql.append(" AND UPPER(SEG_OWNER) = ").append(SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, schema.toUpperCase()));
        }
        // The two clauses are ANDed, so a table named in both lists is filtered out by the NOT IN
        // clause.
        appendIn(sql, " AND UPPER(TABLE_NAME) IN (", includeList);
        appendIn(sql, " AND UPPER(TABLE_NAME) NOT IN (", excludeList);
        return sql.toString();
    }

    private static void appendIn(StringBuilder sql, String prefix, List<String> names) {
        // A null or empty list adds nothing, so an empty include list means no table restriction.
        if (names == null || names.isEmpty()) {
            return;
        }
        List<String> values = new ArrayList<>();
        for (String name : names) {
            values.add(SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, name.toUpperCase()));
        }
        sql.append(prefix).append(String.join(",", values)).append(")");
    }
}
