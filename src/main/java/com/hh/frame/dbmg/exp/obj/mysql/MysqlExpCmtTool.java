/*
 * Writes to a SQL file the statements that restore column comments and column definitions, then
 * table comments and AUTO_INCREMENT values, for one MySQL schema. expObj removes the old file,
 * queries column metadata through getTableColComentListMap and rebuilds each column's full MODIFY
 * COLUMN definition, then queries tables through getTableCommentListMap and appends one ALTER
 * TABLE per table. Both query results and infoTip are fields that getInfo reads to report
 * progress. The include and exclude lists from the base class narrow both queries by table name.
 */
package com.hh.frame.dbmg.exp.obj.mysql;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCmt;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.version.VersionBean;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 功能描述：主要通过当前库来导出 表或字段的注释
 */
public class MysqlExpCmtTool extends AbsExpCmt {

    /**
     * Table rows; null until the table phase has queried, so getInfo omits the table total before
     * then.
     */
    private List<Map<String, Object>> tableComentListMap = null;
    /**
     * Column rows; null until the column phase has queried.
     */
    private List<Map<String, Object>> tableColComentListMap = null;
    /**
     * Status text for getInfo; expObj updates it per phase, and getInfo replaces it once the job
     * is DONE.
     */
    private String infoTip = "(正在初始化信息......)";

    /**
     * 功能描述：主要通过 dirFile 和 schema 来导出 表或字段的注释
     */
    public MysqlExpCmtTool(File dirFile, String schema)
            throws Exception {
        super(dirFile, schema);
    }

    /**
     * 功能描述：主要通过 包括 排除 dirFile 和 schema 来导出 表或字段的注释
     */
    public MysqlExpCmtTool(File dirFile, String schema, List<String> includeList, List<String> excludeList)
            throws Exception {
        super(dirFile, schema, includeList, excludeList);
    }

    @Override
    public void expObj(Connection conn) {

        jobStatus = JobStatus.RUNNING;
        // The old file is removed because both phases append; if deletion fails, the error is
        // logged and the export goes on appending to the old content.
        if (sqlFile != null && sqlFile.exists()) {
            try {
                FileUtils.forceDelete(sqlFile);
            } catch (Exception e) {
                e.printStackTrace();
                info.addErr(e);
            }
        }

        info.addInfo("开始导出列注释");
        infoTip = "开始导出列注释";

        try {
            tableColComentListMap = getTableColComentListMap(conn);
            if (tableColComentListMap == null || tableColComentListMap.size() == 0) {
                info.addInfo("无任何表字段有注释需要导出");
                infoTip = "无任何表字段有注释需要导出";
            } else {
                infoTip = String.format("正在导出%s个表字段注释", tableColComentListMap.size());
                StringBuffer sb = new StringBuffer();
                for (Map<String, Object> tabCol : tableColComentListMap) {
                    String tableName = tabCol.get("table_name") + "";
                    // Stays null when there is no comment, so no comment clause is added below.
                    String coment = null;
                    if (tabCol.get("column_comment") != null) {
                        coment = tabCol.get("column_comment") + "";
                    }
                    String columnName = tabCol.get("column_name") + "";
                    String columnType = tabCol.get("column_type") + "";
                    String characterSetName = "";
                    if (tabCol.get("character_set_name") != null) {
                        characterSetName = tabCol.get("character_set_name") + "";
                    }
                    String collationName = "";
                    if (tabCol.get("collation_name") != null) {
                        collationName = tabCol.get("collation_name") + "";
                    }
                    String isNullable = "";
                    if (tabCol.get("is_nullable") != null) {
                        isNullable = tabCol.get("is_nullable") + "";
                    }
                    // A null default means no DEFAULT clause is emitted at all.
                    String columnDefault = null;
                    if (tabCol.get("column_default") != null) {
                        columnDefault = tabCol.get("column_default") + "";
                    }
                    String extra = "";
                    // VIRTUAL GENERATED leaves extra empty; STORED GENERATED becomes a GENERATED
                    // ALWAYS AS clause; exactly DEFAULT_GENERATED leaves it empty; any other value
                    // keeps its text with DEFAULT_GENERATED removed, so "DEFAULT_GENERATED on
                    // update CURRENT_TIMESTAMP" becomes " on update CURRENT_TIMESTAMP".
                    if (tabCol.get("extra") != null && !"VIRTUAL GENERATED".equalsIgnoreCase((String) tabCol.get("extra"))) {
                        if ("STORED GENERATED".equalsIgnoreCase((String) tabCol.get("extra"))) {
                            extra = "GENERATED ALWAYS AS (" + tabCol.get("generation_expression") + ") stored";
                            // A generated column cannot take a DEFAULT in MySQL, so the default is
                            // dropped.
                            columnDefault = null;
                        } else if (!"DEFAULT_GENERATED".equalsIgnoreCase((String) tabCol.get("extra"))) {
                            extra = StringUtils.removeIgnoreCase(tabCol.get("extra") + "", "DEFAULT_GENERATED");
                        }
                    }
                    String nullSql = "";
                    // Only the part before "(" is compared, so datetime(3) also matches; the
                    // all-zero value is turned into DEFAULT CURRENT_TIMESTAMP.
                    if (StringUtils.equalsAnyIgnoreCase(StringUtils.substringBefore(columnType, "("), "datetime", "timestamp") && columnDefault != null) {
                        if (columnDefault.equalsIgnoreCase("0000-00-00 00:00:00")) {
                            nullSql += " DEFAULT CURRENT_TIMESTAMP ";
                        } else {
                            // A literal timestamp with optional fractional seconds is quoted
                            // through dealSingleQuote, except on MariaDB where the stored text is
                            // written as is.
                            Pattern pattern = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]+)?");
                            Matcher matcher = pattern.matcher(columnDefault);
                            if (matcher.matches()) {
                                nullSql += String.format(" DEFAULT %s ", VersionUtil.isMariaDB(conn) ? columnDefault : SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, columnDefault));
                            } else {
                                // 非字面量的默认值（如函数表达式）原样输出
                                nullSql += (" DEFAULT " + columnDefault + " ");
                            }
                        }
                    } else if (StringUtils.equalsAnyIgnoreCase(columnType, "time") && columnDefault != null) {
                        // The zero time produces no DEFAULT clause.
                        if (columnDefault.equalsIgnoreCase("00:00:00")) {
                            // 零值时间不输出默认值
                        } else {
                            Pattern pattern = Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}");
                            Matcher matcher = pattern.matcher(columnDefault);
                            if (matcher.matches()) {
                                nullSql += String.format(" DEFAULT %s ", VersionUtil.isMariaDB(conn) ? columnDefault : SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, columnDefault));
                            } else {
                                // 非字面量的默认值（如函数表达式）原样输出
                                nullSql += (" DEFAULT " + columnDefault + " ");
                            }
                        }
                    } else if (StringUtils.equalsAnyIgnoreCase(columnType, "date") && columnDefault != null) {
                        if (columnDefault.equalsIgnoreCase("0000-00-00")) {
                            // 零值日期不输出默认值
                        } else {
                            Pattern pattern = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");
                            Matcher matcher = pattern.matcher(columnDefault);
                            if (matcher.matches()) {
                                nullSql += String.format(" DEFAULT %s ", VersionUtil.isMariaDB(conn) ? columnDefault : SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, columnDefault));
                            } else {
                                nullSql += (" DEFAULT " + columnDefault + " ");
                            }
                        }
                    } else if (columnDefault != null) {
                        // Any other type with a default gets it quoted through dealSingleQuote, or
                        // written raw on MariaDB.
                        nullSql += String.format(" DEFAULT %s ", VersionUtil.isMariaDB(conn) ? columnDefault : SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, columnDefault));
                    }
                    // extra follows the default; generated columns get no explicit NULL, but a
                    // non-nullable one still gets NOT NULL.
                    nullSql += extra;
                    if (StringUtils.equalsIgnoreCase(isNullable, "YES")) {
                        nullSql += extra.startsWith("GENERATED") ? "" : " NULL ";
                    } else {
                        nullSql += " NOT NULL ";
                    }
                    StringBuffer createSql = new StringBuffer();
                    // Template with three placeholders for table, column and type; character set
                    // and collation are appended as literal text.
                    createSql.append("alter table `%s` MODIFY column `%s` %s ");
                    if (StringUtils.isNotBlank(characterSetName)) {
                        createSql.append(" CHARACTER SET " + characterSetName);
                    }
                    if (StringUtils.isNotBlank(collationName)) {
                        createSql.append(" COLLATE " + collationName);
                    }
                    // Because the whole template passes through String.format, a % in a default
                    // such as '10%' is doubled so it is not read as a format specifier.
                    createSql.append(nullSql.replace("%", "%%"));
                    if (StringUtils.isNotBlank(coment)) {
                        // The comment placeholder is added only for a non-blank comment; otherwise
                        // the fourth format argument is ignored. Example: table t, column c, type
                        // int, not nullable, comment x gives "alter table `t` MODIFY column `c`
                        // int  NOT NULL  comment " followed by the quoted comment.
                        createSql.append(" comment %s ");
                    }
                    String createSqlStr = String.format(createSql.toString(), tableName, columnName, columnType, SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, coment));
                    sb.append(getObjCmt(tableName + "." + columnName));
                    sb.append(createSqlStr + ";");
                    sb.append("\n/\n");
                }
                // The whole column phase is buffered and written once, so an exception on any row
                // skips this write and nothing from the phase reaches the file.
                FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
            }
        } catch (Exception e) {
            info.addErr(e);
            e.printStackTrace();
        }
        // Logged even when the column phase failed, because the catch above does not return.
        info.addInfo("完成导出表字段注释");


        info.addInfo("开始导出表注释");
        infoTip = "开始导出表注释";
        try {
            tableComentListMap = getTableCommentListMap(conn);
            if (tableComentListMap == null || tableComentListMap.size() == 0) {
                info.addInfo("无任何表有注释需要导出");
                infoTip = "无任何表有注释需要导出";

            } else {

                infoTip = String.format("正在导出%s个表注释", tableComentListMap.size());

                StringBuffer sb = new StringBuffer();
                for (Map<String, Object> tab : tableComentListMap) {
                    String tableName = tab.get("table_name") + "";
                    String tableComment = "";
                    if (tab.get("table_comment") != null) {
                        tableComment = tab.get("table_comment") + "";
                    }
                    String autoIncrement = "";
                    if (tab.get("auto_increment") != null) {
                        autoIncrement = tab.get("auto_increment") + "";
                    }
                    sb.append(getObjCmt(tableName));
                    // If only a comment is present, only COMMENT is set; if only an auto increment
                    // value is present, only AUTO_INCREMENT is set; both are combined into one
                    // statement; with neither, only the header and separator are written.
                    if (StringUtils.isNotBlank(tableComment) && StringUtils.isBlank(autoIncrement)) {
                        // Backslashes and single quotes are doubled so the comment stays inside
                        // the single-quoted MySQL literal.
                        sb.append("ALTER TABLE `" + tableName + "` COMMENT='" + tableComment.replace("\\", "\\\\").replaceAll("'", "''") + "';");
                    } else if (StringUtils.isBlank(tableComment) && StringUtils.isNotBlank(autoIncrement)) {
                        sb.append("ALTER TABLE `" + tableName + "` AUTO_INCREMENT=" + autoIncrement + ";");
                    } else if (StringUtils.isNotBlank(tableComment) && StringUtils.isNotBlank(autoIncrement)) {
                        sb.append("ALTER TABLE `" + tableName + "` AUTO_INCREMENT=" + autoIncrement + ",COMMENT='" + tableComment.replace("\\", "\\\\").replaceAll("'", "''") + "';");
                    }

                    sb.append("\n/\n");
                }
                // As in the column phase, one failing row leaves this phase's text unwritten.
                FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
            }
        } catch (Exception e) {
            info.addErr(e);
            e.printStackTrace();
        }

        info.addInfo("完成导出表注释");
        jobStatus = JobStatus.DONE;
    }

    public List<Map<String, Object>> getTableColComentListMap(Connection conn) throws SQLException {
        VersionBean versionBean = VersionUtil.getDbVersion(conn);
        StringBuffer sql = null;
        //低版本的话，查字段注释时，字段无 GENERATION_EXPRESSION
        if (versionBean.getBigVer() < 6 && versionBean.getSecondVer() < 7) {
            sql = new StringBuffer("select TABLE_NAME,COLUMN_TYPE,COLUMN_COMMENT, COLUMN_NAME, CHARACTER_SET_NAME ,COLLATION_NAME,IS_NULLABLE,COLUMN_DEFAULT,EXTRA from information_schema.`COLUMNS` where TABLE_SCHEMA='%s'");
        } else {
            sql = new StringBuffer("select TABLE_NAME,COLUMN_TYPE,COLUMN_COMMENT, COLUMN_NAME, CHARACTER_SET_NAME ,COLLATION_NAME,IS_NULLABLE,COLUMN_DEFAULT,EXTRA,GENERATION_EXPRESSION from information_schema.`COLUMNS` where TABLE_SCHEMA='%s'");
        }
        // Only base tables are used, so view columns are excluded.
        sql.append(" and table_name in (select table_name from information_schema.`TABLES` tt where tt.table_schema='%s' and tt.table_type='BASE TABLE')");
        // Only columns with a comment or a non-empty extra are exported.
        sql.append(" and (column_comment!='' or extra !='') ");
        sql.append(getFilterIncludeOrExcludeSQLFragment("TABLE_NAME"));

        // The schema fills both placeholders; single quotes are doubled and then each backslash is
        // doubled, since replaceAll takes regex patterns and replacements.
        return SqlQueryUtil.select(conn, String.format(sql.toString(),
                schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\"),
                schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\")));
    }

    public List<Map<String, Object>> getTableCommentListMap(Connection conn) throws SQLException {
        // Same escaping as the column query, done with plain string replacement.
        String escapedSchema = StringUtils.replace(StringUtils.replace(schema, "'", "''"), "\\", "\\\\");
        StringBuffer sql = new StringBuffer(String.format("select table_name,table_comment,auto_increment from information_schema.`TABLES` where  TABLE_SCHEMA='%s' and table_type='BASE TABLE' ", escapedSchema));
        // Only tables with an auto increment value or a comment are exported.
        sql.append(" and ((auto_increment!='' and auto_increment is not null) or table_comment!='') ");
        sql.append(getFilterIncludeOrExcludeSQLFragment("table_name"));
        return SqlQueryUtil.select(conn, sql.toString());
    }

    @Override
    public LogBean getInfo() {

        if (jobStatus == JobStatus.DONE) {
            if (receStop) {
                infoTip = "(已手动结束导出......)";
            } else {
                infoTip = "(已完成导出......)";
            }
        }

        StringBuffer sb = new StringBuffer();
        // Each total appears only once its query has run; the column total can appear first
        // because the column phase runs first.
        if (tableComentListMap != null) {
            sb.append("总共要导出注释的表格数为：" + tableComentListMap.size() + "\n");
        }
        if (tableColComentListMap != null) {
            sb.append("表注释导出完成" + "\n");
            sb.append("总共要导出注释的字段数为：" + tableColComentListMap.size() + "\n");
        }
        sb.append(infoTip);
        info.setRunTimeInfo(sb.toString());
        return info;
    }

    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.LOWER;
    }
}
