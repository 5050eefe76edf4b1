/*
 * Lists the names of one kind of object in a DB2 schema by querying the SYSCAT catalog views.
 * getSubObjNames picks one query per Db2SessionEnum value and binds the schema once for every ? in
 * it. It then collects the single selected column of each row into an insertion-ordered set, so
 * the ORDER BY of each query carries through to the caller.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.dbobj2.db2.tab.Db2ConUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * DB2模式:列出模式下某类用户对象的名称;函数、过程、方法返回SPECIFICNAME
 */
public class Db2Session {
    private final Connection conn;
    private final String schema;

    public Db2Session(Connection conn, String schema) {
        this.conn = conn;
        this.schema = schema;
    }

    public LinkedHashSet<String> getSubObjNames(Db2SessionEnum objEnum) throws SQLException {
        String sql;
        switch (objEnum) {
            // The ROUTINETYPE letter is the first character of the enum keyword, so function gives
            // 'F', procedure 'P' and method 'M'. Routines are returned newest first.
            case function:
            case procedure:
            case method:
                // 排除内置和系统生成的例程(如自定义类型的转换函数,随类型删除)
                sql = "SELECT SPECIFICNAME FROM SYSCAT.ROUTINES WHERE ROUTINESCHEMA = ? AND ROUTINETYPE = '"
                        + objEnum.getDbType().charAt(0) + "' AND ORIGIN NOT IN ('B','S','T') AND ROUTINEMODULENAME IS NULL ORDER BY CREATE_TIME DESC";
                break;
            case trigger:
                sql = "SELECT TRIGNAME FROM SYSCAT.TRIGGERS WHERE TRIGSCHEMA = ? ORDER BY CREATE_TIME";
                break;
            case sequence:
                sql = "SELECT SEQNAME FROM SYSCAT.SEQUENCES WHERE SEQSCHEMA = ? AND SEQTYPE = 'S' AND ORIGIN = 'U' ORDER BY CREATE_TIME";
                break;
            case synonym:
                // This query has two ? markers, so the schema is bound twice. It has no ORDER BY,
                // so the database decides the order.
                sql = "SELECT TABNAME FROM SYSCAT.TABLES WHERE TABSCHEMA = ? AND TYPE = 'A' UNION ALL "
                        + "SELECT SEQNAME FROM SYSCAT.SEQUENCES WHERE SEQSCHEMA = ? AND SEQTYPE = 'A'";
                break;
            case view:
                sql = "SELECT TABNAME FROM SYSCAT.TABLES WHERE TABSCHEMA = ? AND TYPE = 'V' ORDER BY CREATE_TIME DESC";
                break;
            case type:
                sql = "SELECT TYPENAME FROM SYSCAT.DATATYPES WHERE TYPESCHEMA = ? AND TYPEMODULENAME IS NULL ORDER BY CREATE_TIME DESC";
                break;
            case usage:
                sql = "SELECT USAGELISTNAME FROM SYSCAT.USAGELISTS WHERE USAGELISTSCHEMA = ?";
                break;
            default:
                // The default branch serves table and any value without its own case.
                sql = "SELECT TABNAME FROM SYSCAT.TABLES WHERE TABSCHEMA = ? AND TYPE IN ('T','U','S','G') ORDER BY CREATE_TIME DESC";
                break;
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        // countMatches counts the ? characters in the SQL text: 2 for synonym and 1 for every
        // other query. nCopies then supplies the schema that many times.
        for (Map<String, String> row : Db2ConUtil.query(conn, sql, Collections.nCopies(StringUtils.countMatches(sql, '?'), schema).toArray())) {
            // Each query selects one column, so the first value in the row is the name. The set
            // drops repeats, such as a name used by both a table alias and a sequence alias, and
            // keeps the first position.
            names.add(row.values().iterator().next());
        }
        return names;
    }
}
