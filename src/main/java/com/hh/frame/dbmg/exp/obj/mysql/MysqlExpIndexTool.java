/*
 * Exports a MySQL schema's indexes into sqlFile as ALTER TABLE ... ADD statements, each with a
 * getObjCmt header and a "/" line. expObj lists table/index pairs from
 * INFORMATION_SCHEMA.STATISTICS, leaving out names that appear in KEY_COLUMN_USAGE, then for each
 * pair calls getCreateSql, which reads the index's columns in SEQ_IN_INDEX order and formats the
 * statement. tabIndexNames, curIndexName, finishedIndexNum and jobStatus hold progress that
 * getInfo reports, and receStop is checked before each index.
 */
package com.hh.frame.dbmg.exp.obj.mysql;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpIndex;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class MysqlExpIndexTool extends AbsExpIndex {
    
    /**
     * Incremented after every index, written or failed, so getInfo's remaining count reaches 0
     * even when some indexes raised errors.
     */
    private Integer finishedIndexNum = 0;
    /**
     * Shows the initializing message until the loop sets it to each index name; getInfo replaces
     * it with a finished message once DONE.
     */
    private String curIndexName = "(正在初始化索引信息......)";
    
    private List<Map<String,String>> tabIndexNames = new ArrayList<Map<String,String>>();
    
    public MysqlExpIndexTool(File dirFile, String schema) throws Exception {
        this(dirFile, schema, null, null);
    }
    
    public MysqlExpIndexTool(File dirFile, String schema, List<String> includeList, List<String> excludeList)
            throws Exception {
        super(dirFile, schema, includeList, excludeList);
    }
    
    @Override
    public LogBean getInfo() {

        if (jobStatus == JobStatus.DONE) {
            if (receStop) {
                curIndexName = "(已手动结束导出......)";
            } else {
                curIndexName = "(已完成导出......)";
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("总共要导出的索引个数为：" + tabIndexNames.size() + "\n");
        sb.append("还未导出索引个数为：" + (tabIndexNames.size() - finishedIndexNum) + "\n");
        sb.append("正在导出索引：" + curIndexName + "\n");
        sb.append('\n');

        info.setRunTimeInfo(sb.toString());

        return info;
    }
    
    @Override
    public void expObj(Connection conn) {

        jobStatus = JobStatus.RUNNING;

        info.addInfo("开始导出表索引");

        // The old file is only deleted: the append-mode write below creates a new one.
        if (sqlFile.exists()) {
            FileUtils.deleteQuietly(sqlFile);
        }

        // If the listing query fails the list stays empty, the loop is skipped and the job still
        // ends DONE with the error logged.
        try {
            tabIndexNames = getTabIndexNames(conn);
        } catch (SQLException e) {
            e.printStackTrace();
            info.addErr(e);
        }    
        

        StringBuffer sb = new StringBuffer();
        String tabName;
        for (Map<String,String> tabIndex : tabIndexNames) {
            curIndexName = tabIndex.get("index_name"); 
            tabName = tabIndex.get("table_name");
            try {

                if (receStop) {
                    info.addInfo("手动结束" + curIndexName + "-索引导出");
                    break;
                }

                // 根据索引名获取其对应创建语句
                sb.append(getObjCmt(curIndexName));

                // Each index gives one statement plus ";", followed by a line holding "/".
                sb.append(getCreateSql(conn, tabName, curIndexName) + ";");

                sb.append('\n');

                sb.append("/");

                sb.append('\n');

                if (sb.length() != 0) {
                    FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
                    sb.setLength(0);
                }

            } catch (Exception e) {
                sb.setLength(0);
                e.printStackTrace();
                info.addErr(e);
            }

            // A stop breaks out before this line, so the index seen at stop time is not counted.
            this.finishedIndexNum++;
        }

        info.addInfo("完成导出表索引");

        jobStatus = JobStatus.DONE;
    }
    
    /**
     * 
     * @param conn
     * @return
     * @throws SQLException 
     */
    public List<Map<String, String>> getTabIndexNames(Connection conn)
            throws SQLException {

        StringBuffer sql = new StringBuffer();
        
        sql.append("select i.TABLE_NAME,i.INDEX_NAME  ");
        sql.append("from INFORMATION_SCHEMA.STATISTICS  i where i.TABLE_SCHEMA= '" + schema.replaceAll("'", "''") + "'");
        sql.append(getFilterIncludeOrExcludeSQLFragment("i.table_name"));
        // Any index whose name matches a constraint name anywhere in the schema is skipped,
        // including PRIMARY and key-backing indexes.
        sql.append(" and  i.INDEX_NAME not in (SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE WHERE  TABLE_SCHEMA = '" + schema.replaceAll("'", "''") + "' )  ");
        // STATISTICS holds one row per indexed column, so grouping yields one row per index.
        sql.append(" group by i.table_name,i.index_name ");

        return SqlQueryUtil.selectStrMapList(conn, sql.toString());
    }
    
    /**
     * mysql获取表索引创建语句alter sql
     * 
     * @param conn
     * @return
     * @throws SQLException
     */
    public String getCreateSql(Connection conn, String curTableName, String curIndexName) throws SQLException {

        String sql = "select NON_UNIQUE,COLUMN_NAME,INDEX_TYPE,SUB_PART,INDEX_COMMENT from information_schema.STATISTICS where TABLE_SCHEMA='%s' and table_name='%s' and index_name='%s'  ORDER BY SEQ_IN_INDEX";
        
        // Quotes and backslashes are doubled for the string literals; here the schema has only its
        // quotes doubled.
        String tabName = curTableName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String indexName = curIndexName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        List<Map<String,String>> mapList = SqlQueryUtil.selectStrMapList(conn, String.format(sql,schema.replaceAll("'", "''"),tabName,indexName));

        String nonUnique = mapList.get(0).get("non_unique");
        String indexType = mapList.get(0).get("index_type");

        String indexComment = mapList.get(0).get("index_comment");

        StringBuffer keySb = new StringBuffer();
        for (int i = 0; i < mapList.size(); i++) {
            keySb.append(mapList.get(i).get("sub_part"));
            if (i < mapList.size() - 1) {
                keySb.append(",");
            }
        }

        sql = "ALTER TABLE  `%s` ADD %s `%s`(%s) %s comment '%s' ";

        // Column names come from a second query with the same filter and ordering, so position i
        // matches the i-th SUB_PART.
        List<String> columnNames = getColumnNameList(conn, curTableName, curIndexName);

        StringBuffer columnName = new StringBuffer();
        List<String> keyLength = Arrays.asList(keySb.toString().split(","));

        if (columnNames.size() > 0) {
            for (int i = 0; i < columnNames.size(); i++) {
                columnName.append("`" + columnNames.get(i).replaceAll("`", "``") + "`");
                if (keyLength.get(i) != null && !"null".equals(keyLength.get(i))) {
                    columnName.append("(").append(keyLength.get(i)).append(")");
                }

                if (i != columnNames.size() - 1) {
                    columnName.append(",");
                }

            }
        }
        String colStr = columnName.toString();

        String type = "index"; // normal index
        // NON_UNIQUE 0 gives "unique"; 1 gives "fulltext index" for FULLTEXT and "index"
        // otherwise.
        if (nonUnique.equals("0")) { // 0 or 1 表示索引是否是唯一的.0表示唯一索引,1表示非唯一索引
            type = "unique";
        } else if (nonUnique.equals("1")) {
            if ("FULLTEXT".equals(indexType)) { // 全文索引的用fulltext
                                                // index
                type = "fulltext index";
            } else
                type = "index";
        }

        // FULLTEXT indexes get no USING clause; others get e.g. "USING BTREE", giving ALTER TABLE
        // `t` ADD unique `u1`(`a`,`b`(10)) USING BTREE comment ''.
        return String.format(sql, curTableName.replace("`", "``"), type, curIndexName.replace("`", "``"), colStr,
                "FULLTEXT".equals(indexType) ? "" : "USING " + indexType, indexComment.replace("\\", "\\\\").replace("'", "''"));

    }
    
    /**
     * Escapes quotes and backslashes in schema, table and index name before formatting them into
     * the query, and returns the column names in SEQ_IN_INDEX order.
     */
    private List<String> getColumnNameList(Connection conn,String tableName, String curIndexName) throws SQLException {
        
        String sql = "select COLUMN_NAME from information_schema.STATISTICS where TABLE_SCHEMA='%s' AND TABLE_NAME='%s' AND INDEX_NAME='%s' ORDER BY SEQ_IN_INDEX";
        
        String schName = schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String tabName = tableName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String indexName = curIndexName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        
        return SqlQueryUtil.selectOneColumn(conn, String.format(sql,schName,tabName,indexName));
    }

    @Override
    public DefaultCase getDefaultCase() {
        return DefaultCase.LOWER;
    }

}
