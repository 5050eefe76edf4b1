/*
 * Rewrites the output of SHOW CREATE TABLE into a create statement that keeps only column, CHECK
 * and PERIOD FOR definitions. getCreateSql splits the text into the header line, the
 * two-space-indented definition lines and the trailing option lines. Each definition is filtered
 * by KEEP_LINE, column lines are cleaned with the static patterns and findParenClause, and column
 * CHECK clauses are moved to the end as named table constraints. The option lines are then
 * appended and the AUTO_INCREMENT= option is removed.
 */
package com.hh.frame.dbobj2.mysql.tab;

import com.hh.frame.dbobj2.mysql.MysqlSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MySQL/MariaDB表的建表语句,由SHOW CREATE TABLE整理,不带分号:
 * <ul>
 * <li>去掉主键、唯一键、普通/全文/空间索引和外键(单独导出,导入数据后添加),保留CHECK约束(没有单独导出),
 * MariaDB的列级CHECK改为同名(列名)的表级约束,否则注释、约束导出的MODIFY列语句会把它删掉;</li>
 * <li>去掉列的AUTO_INCREMENT和表选项AUTO_INCREMENT=(自增列在加主键后由注释、约束导出的MODIFY语句恢复);</li>
 * <li>生成列(STORED/VIRTUAL)作为普通列(导入数据时插入全部列,STORED列由注释导出的MODIFY语句恢复)。</li>
 * </ul>
 * 保留ENGINE、CHARSET、COLLATE、COMMENT和分区子句
 */
public class MysqlTable {
    private static final Pattern AUTO_INC_COL = Pattern.compile("\\s+AUTO_INCREMENT\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern AUTO_INC_OPT = Pattern.compile("\\s+AUTO_INCREMENT\\s*=\\s*\\d+", Pattern.CASE_INSENSITIVE);
    private static final Pattern GENERATED = Pattern.compile("\\s+(GENERATED\\s+ALWAYS\\s+)?AS\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHECK = Pattern.compile("\\s+CHECK\\s*\\(", Pattern.CASE_INSENSITIVE);
    /**
     * Reads a leading backquoted name, in which a doubled backquote stands for one backquote
     * inside the name.
     */
    private static final Pattern COL_NAME = Pattern.compile("^`(([^`]|``)*)`");
    private static final Pattern GENERATED_END = Pattern.compile("^\\s+(STORED|VIRTUAL|PERSISTENT)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern KEEP_LINE = Pattern.compile("^\\s*(`|CONSTRAINT\\s+`([^`]|``)*`\\s+CHECK\\b|CHECK\\b|PERIOD\\s+FOR\\b)",
            Pattern.CASE_INSENSITIVE);

    private final Connection conn;
    private final String schema;
    private final String tableName;

    public MysqlTable(Connection conn, String schema, String tableName) {
        this.conn = conn;
        this.schema = schema;
        this.tableName = tableName;
    }

    public String getCreateSql() throws SQLException {
        List<Map<String, String>> rows = MysqlSqlUtil.query(conn, "SHOW CREATE TABLE " + MysqlSqlUtil.quote(schema) + "." + MysqlSqlUtil.quote(tableName));
        if (rows.isEmpty()) {
            throw new SQLException("表" + tableName + "不存在");
        }
        // lines[0] is the CREATE TABLE header, and the definitions follow, each indented by two
        // spaces. The first unindented line starts the closing parenthesis and the table options.
        String[] lines = rows.get(0).get("CREATE TABLE").split("\n");
        List<String> defs = new ArrayList<>();
        List<String> colChecks = new ArrayList<>();
        int i = 1;
        for (; i < lines.length && lines[i].startsWith("  "); i++) {
            String line = lines[i].trim();
            // Trailing commas are dropped here because some lines are removed, and String.join
            // adds the separators back between the kept ones.
            if (line.endsWith(",")) {
                line = line.substring(0, line.length() - 1);
            }
            // Backquoted column lines, named or unnamed CHECK constraints and PERIOD FOR pass this
            // test; key, index and foreign key lines fail it.
            if (!KEEP_LINE.matcher(line).find()) {
                continue;// 主键、唯一键、索引、外键
            }
            if (line.startsWith("`")) {
                line = MysqlSqlUtil.removeOutsideQuotes(line, AUTO_INC_COL);
                int[] gen = findParenClause(line, GENERATED);
                if (gen != null) {
                    // Example: `c` int GENERATED ALWAYS AS (`a` + 1) STORED becomes `c` int. The
                    // clause is cut up to its closing parenthesis, and GENERATED_END removes the
                    // STORED/VIRTUAL/PERSISTENT word that followed it.
                    line = line.substring(0, gen[0]) + GENERATED_END.matcher(line.substring(gen[1])).replaceFirst("");
                }
                int[] check = findParenClause(line, CHECK);
                if (check != null) {
                    // The line starts with a backquote here, so COL_NAME finds the column name.
                    // Example: `a` int CHECK (`a` > 0) yields the constraint line CONSTRAINT `a`
                    // CHECK (`a` > 0), and the column itself keeps `a` int.
                    Matcher name = COL_NAME.matcher(line);
                    name.find();
                    colChecks.add("  CONSTRAINT " + name.group() + line.substring(check[0], check[1]));
                    line = line.substring(0, check[0]) + line.substring(check[1]);
                }
            }
            defs.add("  " + line);
        }
        // Column checks are appended after every other kept definition, in column order.
        defs.addAll(colChecks);
        StringBuilder sb = new StringBuilder(lines[0]).append("\n").append(String.join(",\n", defs));
        for (; i < lines.length; i++) {
            sb.append("\n").append(lines[i]);
        }
        // AUTO_INC_OPT needs =digits, so it removes a table option such as AUTO_INCREMENT=5 but
        // not the column keywords, which were handled earlier; matches inside quotes are left
        // alone.
        return MysqlSqlUtil.removeOutsideQuotes(sb.toString(), AUTO_INC_OPT).trim();
    }

    /**
     * 引号外第一个匹配pattern(以左括号结尾)的子句到对应右括号的位置[开始,结束),没有返回null
     */
    private static int[] findParenClause(String col, Pattern pattern) {
        boolean[] mask = MysqlSqlUtil.quoteMask(col);
        Matcher m = pattern.matcher(col);
        while (m.find()) {
            if (mask[m.start()]) {
                continue;
            }
            int depth = 0;
            // The scan starts at the '(' that ends the match, so depth first becomes 1. Quoted
            // characters are skipped, and the first return to depth 0 ends the clause: for AS
            // ((a)+1) depth goes 1, 2, 1, 0 at the last ')'. An unbalanced match falls through to
            // the next match.
            for (int j = m.end() - 1; j < col.length(); j++) {
                if (mask[j]) {
                    continue;
                }
                if (col.charAt(j) == '(') {
                    depth++;
                } else if (col.charAt(j) == ')' && --depth == 0) {
                    return new int[]{m.start(), j + 1};
                }
            }
        }
        return null;
    }
}
