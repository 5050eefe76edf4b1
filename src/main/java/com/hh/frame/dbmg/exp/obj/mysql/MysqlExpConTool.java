/*
 * Exports one kind of MySQL constraint for a schema into sqlFile as SQL statements, each preceded
 * by the getObjCmt header and followed by a "/" line. For PK, UK and FK, expObj lists
 * table/constraint pairs from INFORMATION_SCHEMA.TABLE_CONSTRAINTS and asks MysqlPk, MysqlUK or
 * MysqlFK for each ALTER statement. For CK it instead writes an ALTER TABLE ... MODIFY COLUMN
 * statement for every NOT NULL column of the schema's base tables. Progress is kept in
 * tabConNames, current, finishedConNum and jobStatus, which getInfo turns into runtime text, and
 * receStop is checked before each constraint.
 */
package com.hh.frame.dbmg.exp.obj.mysql;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpCon;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.mysql.tab.MysqlFK;
import com.hh.frame.dbobj2.mysql.tab.MysqlPk;
import com.hh.frame.dbobj2.mysql.tab.MysqlUK;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class MysqlExpConTool extends AbsExpCon {
    
    /**
     * Counts only constraints written without error, so getInfo's remaining count never drops for
     * a failed one: with 5 rows and one failure it still shows 1 remaining after the loop ends.
     */
    private Integer finishedConNum = 0;
    /**
     * Description of consType used only in log and progress messages; it stays empty when consType
     * is null.
     */
    private String consTypeStr = "";
    
    /**
     * Rows keyed "table_name" and "constraint_name"; for CK it stays empty, so the export loop in
     * expObj runs zero times.
     */
    private List<Map<String,String>> tabConNames = new ArrayList<Map<String,String>>();
    /**
     * Null until the first loop iteration, which is how getInfo tells the initializing phase apart
     * from a running export.
     */
    private Map<String,String> current;
    
    //计算mysql非空约束的专用标志位
    private boolean isExpOtherCheck = false;
    
    
    public MysqlExpConTool(File dirFile, String schema, TabObjEnum consType) throws Exception {
        this(dirFile, schema, consType, null, null);
    }
    
    public MysqlExpConTool(File dirFile, String schema, TabObjEnum consType, List<String> includeList, List<String> excludeList)
            throws Exception {
        super(dirFile, schema, consType, includeList, excludeList);
        if (consType != null) {
            this.consTypeStr = consType.getDesc();
        }
    }
    
    @Override
    public LogBean getInfo() {
        
        // In the CK path exportTableNotNullCheck writes its own runtime text, so returning early
        // keeps it from being replaced by counts from the empty tabConNames.
        if(isExpOtherCheck){
            return info;
        }
        
        String curConInfo = "";

        // DONE is checked first, so after the loop the last constraint name is no longer shown
        // even though current still holds it.
        if (jobStatus == JobStatus.DONE) {
            if (receStop) {
                curConInfo = "(已手动结束导出......)";
            } else {
                
                curConInfo = "(已完成导出......)";
            }
        } else if (current != null) {
            curConInfo = current.get("constraint_name");
        } else {
            curConInfo = "(正在初始化" + consTypeStr + "导出......)";
        }

        StringBuffer sb = new StringBuffer();

        sb.append("\n");
        sb.append("总共要导出" + consTypeStr + "的个数为：" + tabConNames.size() + "\n");
        sb.append("还未导出" + consTypeStr + "的个数为：" + (tabConNames.size() - finishedConNum) + "\n");
        sb.append("正在导出" + consTypeStr + "：" + curConInfo);

        info.setRunTimeInfo(sb.toString());
        return info;
    }
    
    @Override
    public void expObj(Connection conn) {

        jobStatus = JobStatus.RUNNING;

        info.addInfo("开始导出表-" + consTypeStr);

        // Writes below append, so an existing file is emptied first; otherwise a rerun would add
        // to the previous output. A failure to recreate it is only logged and the export
        // continues.
        if (sqlFile.exists()) {
            FileUtils.deleteQuietly(sqlFile);
            try {
                sqlFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                info.addErr(e);
            }
        }

        try {
            // For CK, tabConNames is left empty, so everything after this block only logs
            // completion and sets DONE again.
            if(consType != TabObjEnum.CK){
                tabConNames = getTableNamesConsType(conn, consType);
            }else{
                isExpOtherCheck = true;
                info.addInfo("mysql无普通CHECK约束,导出not null约束");
                exportTableNotNullCheck(conn);
                jobStatus = JobStatus.DONE;
            }
        } catch (Exception e) {
            e.printStackTrace();
            info.addErr(e);
        }

        StringBuffer sb = new StringBuffer();
        //设置约束名 表名
        String consName;
        String tableName;

        for (Map<String,String> tabConsName : tabConNames) {
            current = tabConsName; //当前进度标记         
            consName = tabConsName.get("constraint_name");//约束名      
            tableName = tabConsName.get("table_name");//表名      

            try {

                if (receStop)
                {
                    info.addInfo("手动结束" + consTypeStr + "[" + consName + "]导出");
                    break;
                }

                // MySQL names every primary key PRIMARY and unique key names only need to be
                // unique within a table, so these are qualified by table and lowercased; FK names
                // are used alone.
                if (consType != TabObjEnum.FK)
                {
                    sb.append(getObjCmt((tableName + "." + consName).toLowerCase()));
                    // 根据约束名获取其对应修改添加语句
                } else {
                    sb.append(getObjCmt(consName));
                }

                List<String> objNames = new ArrayList<String>();
                objNames.add(consName);

                // Only UK, FK and PK create a key; for any other type key stays null, the next
                // call throws and the catch below records it for that row.
                AbsKey key =null;
                if(consType == TabObjEnum.UK){
                    key = new MysqlUK(conn, schema, tableName, objNames);
                }else if(consType == TabObjEnum.FK){
                    key = new MysqlFK(conn, schema, tableName, objNames);
                }else if(consType == TabObjEnum.PK){
                    key = new MysqlPk(conn, schema, tableName, objNames);
                }

                // Only the first statement returned by getAlterSqls is written, terminated with a
                // semicolon.
                sb.append(key.getAlterSqls().get(0)+";");

                sb.append("\n/\n");

                // Each constraint is appended as soon as it is built, so constraints written
                // before a stop or a later failure stay in the file.
                FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);

                sb.setLength(0);

                this.finishedConNum++;
            } catch (Exception e) {
                // Clears any header already added for this row so it is not written together with
                // the next constraint.
                sb.setLength(0);
                e.printStackTrace();
                info.addErr(e);
            }
        }

        info.addInfo("完成导出表-" + consTypeStr);

        jobStatus = JobStatus.DONE;
    }
    
    /**
     * Maps consType to its MySQL CONSTRAINT_TYPE value; when the mapping gives null no type filter
     * is added and constraints of every type are listed. BINARY under DISTINCT compares table
     * names case-sensitively, so tables differing only by case stay separate rows; the alias keeps
     * the key "table_name". Quotes in the schema are doubled for the string literal.
     */
    private List<Map<String, String>> getTableNamesConsType(Connection conn, TabObjEnum consType) throws SQLException {

        String type = TabObjEnum.getDBTypeName(consType,DBTypeEnum.mysql);

        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT DISTINCT (BINARY table_name) as table_name,CONSTRAINT_NAME FROM ");
        sql.append(" INFORMATION_SCHEMA.TABLE_CONSTRAINTS  WHERE ");
        sql.append(" TABLE_SCHEMA = '" + schema.replaceAll("'", "''") + "' ");
        
        if (type != null) {
            sql.append(String.format(" and CONSTRAINT_TYPE = '%s'", type));
        }
        
        sql.append(getFilterIncludeOrExcludeSQLFragment("table_name"));

        return SqlQueryUtil.selectStrMapList(conn, sql.toString());
    }
    
    /**
     * The query holds two %s placeholders for the schema, filled by String.format below; the
     * subquery keeps only base tables, so views are left out, and the include/exclude fragment is
     * appended before formatting.
     */
    private List<Map<String, Object>> getTableColNotNullListMap(Connection conn, String schema) throws SQLException {

        StringBuffer sql = new StringBuffer(
                "select TABLE_NAME,COLUMN_TYPE,COLUMN_COMMENT, COLUMN_NAME, CHARACTER_SET_NAME ,COLLATION_NAME,IS_NULLABLE,COLUMN_DEFAULT,EXTRA from information_schema.`COLUMNS` where TABLE_SCHEMA='%s'");

        sql.append(" and table_name in (select table_name from information_schema.`TABLES` tt where tt.table_schema='%s' and tt.table_type='BASE TABLE')");

        sql.append(" and  IS_NULLABLE ='NO' ");
        sql.append(getFilterIncludeOrExcludeSQLFragment("TABLE_NAME"));

        // Each schema copy has quotes and then backslashes doubled for a MySQL string literal,
        // e.g. a'b\c becomes a''b\\c.
        return SqlQueryUtil.select(conn,
                String.format(sql.toString(), schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\"), schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\")));
    }
    
    /**
     * 导出非空约束
     * @param conn
     */
    private void exportTableNotNullCheck(Connection conn){

        this.info.addInfo("开始导出表之非空约束");

        getInfo();

        // Builds on the runtime text already in info, adds a separator and progress lines, and the
        // finally block stores it even when the query or the file write fails.
        StringBuffer runtimeInfo = new StringBuffer(this.info.getRuntimeInfo() + "\n- - - - - - - - - - - - - - - - - -\n");
        
        try {
            runtimeInfo.append("正在导出表之非空约束\n");
            // The returned size is the number of NOT NULL columns queried, reported as the count
            // exported.
            int size = saveNotNullConsSql(conn);
            runtimeInfo.append("已导出表之非空约束个数：" + size + "\n");
            
        } catch (SQLException | IOException e) {
            e.printStackTrace();
            info.addErr(e);
        } finally {
            this.info.setRunTimeInfo(runtimeInfo.toString());
        }

        this.info.addInfo("完成导出表之非空约束");
        
    }
    
    /**
     * Rebuilds each NOT NULL column's full definition (type, character set, collation, default,
     * extra, comment) as MODIFY COLUMN so reapplying it keeps the column otherwise unchanged. All
     * statements are collected in memory and appended to sqlFile in one write; the return value is
     * the number of rows read.
     */
    private int saveNotNullConsSql(Connection conn) throws SQLException, IOException {

        List<Map<String, Object>> tableColNotNullListMap = getTableColNotNullListMap(conn, schema);
        
        StringBuffer sb = new StringBuffer();
        
        for (Map<String, Object> tabCol : tableColNotNullListMap) {
            // Values are read with lowercase keys; a missing value becomes the text "null" through
            // string concatenation.
            String tableName = tabCol.get("table_name") + "";
            // comment
            String coment = null;
            if (tabCol.get("column_comment") != null)
                coment = tabCol.get("column_comment") + "";
            // column_name
            String columnName = tabCol.get("column_name") + "";
            // column_type
            String columnType = tabCol.get("column_type") + "";
            // character_set_name
            String characterSetName = "";
            if (tabCol.get("character_set_name") != null)
                characterSetName = tabCol.get("character_set_name") + "";
            // collation_name
            String collationName = "";
            if (tabCol.get("collation_name") != null)
                collationName = tabCol.get("collation_name") + "";
            // is_nullable
            String isNullable = "";
            if (tabCol.get("is_nullable") != null)
                isNullable = tabCol.get("is_nullable") + "";

            // column_default
            String columnDefault = null;
            if (tabCol.get("column_default") != null) {
                columnDefault = tabCol.get("column_default") + "";

            }

            // extra
            String extra = "";
            // Strips the DEFAULT_GENERATED marker from EXTRA and keeps the rest, e.g.
            // "DEFAULT_GENERATED on update CURRENT_TIMESTAMP" becomes " on update
            // CURRENT_TIMESTAMP"; a value of only that marker leaves extra empty.
            if (tabCol.get("extra") != null && !"DEFAULT_GENERATED".equalsIgnoreCase((String) tabCol.get("extra"))) {
                extra = StringUtils.removeIgnoreCase(tabCol.get("extra") + "", "DEFAULT_GENERATED");
            }

            String nullSql;
            // The query only returns IS_NULLABLE = 'NO', so in practice this picks NOT NULL.
            if (StringUtils.equalsIgnoreCase(isNullable, "YES"))
                nullSql = " NULL ";
            else
                nullSql = " NOT NULL ";
            // The base type is taken before "(", so datetime(3) also matches. A zero datetime
            // default becomes CURRENT_TIMESTAMP, a literal datetime is passed through
            // dealSingleQuote unless the server is MariaDB, and anything else, such as
            // CURRENT_TIMESTAMP, is emitted as is.
            if (StringUtils.equalsAnyIgnoreCase(StringUtils.substringBefore(columnType, "("), "datetime", "timestamp")
                    && columnDefault != null) {
                if (columnDefault.equalsIgnoreCase("0000-00-00 00:00:00"))
                    nullSql = nullSql + " DEFAULT CURRENT_TIMESTAMP ";
                else if (Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]+)?").matcher(columnDefault)
                        .matches())
                    nullSql = nullSql + String.format(" DEFAULT %s ", VersionUtil.isMariaDB(conn) ? columnDefault: SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql,columnDefault));
                else
                    nullSql = nullSql + " DEFAULT " + columnDefault + " ";
            } else if (StringUtils.equalsAnyIgnoreCase(columnType, "time")
                    && columnDefault != null) {
                // A zero time default is dropped entirely. columnType is compared whole, so
                // time(3) falls through to the last branch instead.
                if (!columnDefault.equalsIgnoreCase("00:00:00")) {
                    if (Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}").matcher(columnDefault).matches())
                        nullSql = nullSql + String.format(" DEFAULT %s ", VersionUtil.isMariaDB(conn) ? columnDefault: SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql,columnDefault));
                    else
                        nullSql = nullSql + " DEFAULT " + columnDefault + " ";
                }
            } else if (StringUtils.equalsAnyIgnoreCase(columnType, "date")
                    && columnDefault != null) {
                // A zero date default is dropped entirely; other literal dates go through
                // dealSingleQuote unless on MariaDB.
                if (!columnDefault.equalsIgnoreCase("0000-00-00")) {
                    if (Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}").matcher(columnDefault).matches())
                        nullSql = nullSql + String.format(" DEFAULT %s ", VersionUtil.isMariaDB(conn) ? columnDefault: SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql,columnDefault));
                    else
                        nullSql = nullSql + " DEFAULT " + columnDefault + " ";
                }
            } else {
                // Every other type with a default goes through dealSingleQuote unless the server
                // is MariaDB, where the value is used unchanged.
                if (columnDefault != null)
                    nullSql = nullSql + String.format(" DEFAULT %s ", VersionUtil.isMariaDB(conn) ? columnDefault: SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql,columnDefault));
            }

            nullSql = nullSql + extra;
            StringBuffer createSql = new StringBuffer();
            // 拼修改列语句
            createSql.append("alter table `%s` MODIFY column `%s` %s ");
            // 字符设置和排序规则
            if (StringUtils.isNotBlank(characterSetName)) {
                createSql.append(" CHARACTER SET " + characterSetName );
            }
            if (StringUtils.isNotBlank(collationName)) {
                createSql.append(" COLLATE " + collationName);
            }

            // The assembled text is used as a format string on the later format call, so % is
            // doubled here and restored there; e.g. a default containing 100% becomes 100%% and is
            // printed back as 100%.
            createSql.append(nullSql.replace("%", "%%"));

            if (StringUtils.isNotBlank(coment)) {
                // Backslashes and quotes are doubled for the MySQL string literal and % is doubled
                // for the later format call.
                createSql.append(String.format(" comment '%s' ", coment.replace("\\", "\\\\").replaceAll("'", "''").replaceAll("%", "%%")));
            }

            createSql.append(";");
            // Table name, column name and column type fill the three placeholders last, so any %
            // they contain needs no doubling.
            String createSqlStr = String.format(createSql.toString(), tableName, columnName, columnType);
            String name = tableName + "." + columnName;
            
            sb.append(getObjCmt(name));
            sb.append(createSqlStr);
            sb.append("\n/\n");
        }

        // Nothing is written when no NOT NULL columns were found.
        if (StringUtils.isNoneBlank(sb.toString())) {
            FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
        }
        return tableColNotNullListMap.size();
    }


    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.LOWER;
    }
    
}
