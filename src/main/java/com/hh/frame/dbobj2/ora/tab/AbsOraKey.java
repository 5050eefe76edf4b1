/*
 * Builds one ALTER TABLE ... ADD statement per constraint name for Oracle, and subclasses supply
 * the clause that follows the constraint name. getAlterSqls reads each constraint's row from
 * all_constraints and its ordered columns, passes both to getBody, and puts the table and the name
 * from OraDictUtil.consName in front of the result. usingIndex is a shared helper for key
 * constraints; it reads the constraint's index fields and may query all_indexes. The inherited
 * conn, schema, tableName, names and constainStoreInfo are read here, and the constructor only
 * passes them on.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.dbobj2.base.AbsKey;
import com.hh.frame.dbobj2.ora.OraDictUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj2.ora.OraDictUtil.quote;

/**
 * oracle约束的公共部分:按名称查询all_constraints和all_cons_columns,拼成ALTER TABLE "T" ADD ...(不带分号)
 * <p>
 * 系统生成的约束名(SYS_C...)不输出,由导入库重新命名;启用状态和延迟属性按原约束输出。
 */
abstract class AbsOraKey extends AbsKey {

    protected AbsOraKey(Connection conn, String schema, String tableName, List<String> names) {
        super(conn, schema, tableName, names);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String name : names) {
            // Selects every column that any subclass reads, and getBody and usingIndex look these
            // values up by the same lower-case keys.
            Map<String, String> cons = OraDictUtil.queryRow(conn, "约束" + schema + "." + name + "不存在",
                    "select constraint_name,constraint_type,search_condition,r_owner,r_constraint_name,delete_rule,status,"
                            + "deferrable,deferred,validated,generated,index_owner,index_name"
                            + " from all_constraints where owner=? and table_name=? and constraint_name=?", schema, tableName, name);
            String body = getBody(cons, getColumns(schema, name));
            // An empty body still adds an empty string, so the list keeps one entry per name in
            // the order of names.
            sqls.add(body.isEmpty() ? "" : "ALTER TABLE " + quote(tableName) + " ADD " + OraDictUtil.consName(cons) + body);
        }
        return sqls;
    }

    /**
     * 约束的列,按position排序
     */
    protected List<String> getColumns(String owner, String consName) throws SQLException {
        return OraDictUtil.queryCol(conn, "select column_name from all_cons_columns where owner=? and constraint_name=?"
                + " order by position", owner, consName);
    }

    /**
     * 主键和唯一键的USING INDEX子句:约束使用的索引与约束不同名时(该索引已随索引导出)指定该索引,
     * 否则在包含存储属性时指定索引的表空间
     */
    protected String usingIndex(Map<String, String> cons) throws SQLException {
        String indexName = cons.get("index_name");
        if (indexName == null) {
            return "";
        }
        // An index whose name differs from the constraint's is referenced by name instead of being
        // created with the key, qualified through OraDictUtil.qualify against the export schema.
        if (!indexName.equals(cons.get("constraint_name"))) {
            return " USING INDEX " + OraDictUtil.qualify(cons.get("index_owner"), indexName, schema);
        }
        // A same-named index gets a tablespace only when storage info is wanted; no all_indexes
        // row or a null tablespace falls through to the empty string.
        if (constainStoreInfo) {
            List<String> ts = OraDictUtil.queryCol(conn, "select tablespace_name from all_indexes where owner=? and index_name=?",
                    cons.get("index_owner"), indexName);
            if (!ts.isEmpty() && ts.get(0) != null) {
                return " USING INDEX TABLESPACE " + quote(ts.get(0));
            }
        }
        return "";
    }

    /**
     * ADD [CONSTRAINT "N"] 之后的部分;返回空串表示该约束不需要单独创建
     */
    protected abstract String getBody(Map<String, String> cons, List<String> columns) throws SQLException;
}
