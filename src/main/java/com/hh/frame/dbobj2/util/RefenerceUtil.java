/*
 * Finds foreign keys on any table that point at a given set of tables in one schema, across
 * several database types. getByRefInfoMap detects the database type from the connection and splits
 * the table names into batches. For each batch, getSql builds a dictionary query for that
 * database's catalog, with names embedded as quoted literals. SqlQueryUtil.selectStrMapList
 * returns the rows. When outsideOnly is set, foreign keys whose own table is one of the given
 * tables in the same schema are dropped. Results follow batch order, then each query's own
 * ordering.
 */
package com.hh.frame.dbobj2.util;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 表被引用关系工具:查询引用指定表的外键(其它表上的外键约束),按连接的数据库类型读取对应的数据字典
 */
public class RefenerceUtil {
    /** 每次查询的表名个数(Oracle的in列表最多1000个) */
    private static final int BATCH = 500;

    /**
     * 引用指定表的外键,每行的键:constraint_name(外键名)、table_name(外键所在表)、table_schema(外键所在模式)、ref_table_name(被引用表)
     *
     * @param schema     被引用表所在模式
     * @param tableNames 被引用表
     * @param outsideOnly true时只返回外键所在表不在tableNames中(或不在schema下)的外键,即导出这些表时其自身外键之外的引用;
     *                    false时返回全部引用这些表的外键(如删表前先删掉所有引用它们的外键)
     */
    public static List<Map<String, String>> getByRefInfoMap(Connection conn, String schema, List<String> tableNames, boolean outsideOnly)
            throws SQLException {
        // Null or empty input returns an empty list before the connection is used.
        List<Map<String, String>> list = new ArrayList<>();
        if (tableNames == null || tableNames.isEmpty()) {
            return list;
        }
        DBTypeEnum dbType = getDbType(conn);
        Set<String> tabSet = new HashSet<>(tableNames);
        // For example, 1200 names run as three queries covering indexes 0–499, 500–999 and
        // 1000–1199.
        for (int i = 0; i < tableNames.size(); i += BATCH) {
            List<String> batch = tableNames.subList(i, Math.min(i + BATCH, tableNames.size()));
            for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, getSql(dbType, schema, batch))) {
                // Schema and table names are trimmed before comparison, so values padded with
                // blanks still match.
                String tabSchema = row.get("table_schema") == null ? null : row.get("table_schema").trim();
                // A row is skipped only when outsideOnly is set, its trimmed schema equals the
                // trimmed schema argument, and its table is in tabSet. Both comparisons are
                // case-sensitive.
                if (outsideOnly && schema.trim().equals(tabSchema) && tabSet.contains(row.get("table_name").trim())) {
                    continue;
                }
                list.add(row);
            }
        }
        return list;
    }

    /**
     * 由连接串判断数据库类型,连接串无法识别时按产品名判断
     */
    private static DBTypeEnum getDbType(Connection conn) throws SQLException {
        DatabaseMetaData md = conn.getMetaData();
        DBTypeEnum dbType = DriverUtil.getDbTypeByUrl(md.getURL());
        if (dbType != null) {
            // MariaDB is mapped to mysql because getSql has no separate MariaDB branch and handles
            // it with the information_schema query.
            return dbType == DBTypeEnum.mariadb ? DBTypeEnum.mysql : dbType;
        }
        // The fallback checks the lower-cased product name against each substring in order and
        // uses the first hit; "Microsoft SQL Server" maps to sqlserver.
        String product = md.getDatabaseProductName().toLowerCase();
        String[][] names = {{"oracle", "oracle"}, {"postgresql", "pgsql"}, {"mysql", "mysql"}, {"mariadb", "mysql"},
                {"microsoft sql server", "sqlserver"}, {"db2", "db2"}, {"dm dbms", "dm"}, {"kingbase", "kingbase"},
                {"oscar", "oscar"}, {"informix", "informix"}, {"hhdb", "hhdb"}};
        for (String[] n : names) {
            if (product.contains(n[0])) {
                return DBTypeEnum.valueOf(n[1]);
            }
        }
        throw new SQLException("不支持查询被引用外键的数据库:" + md.getDatabaseProductName());
    }

    private static String getSql(DBTypeEnum dbType, String schema, List<String> tables) throws SQLException {
        // Schema and table names are embedded as literals quoted by SqlStrUtil.dealSingleQuote for
        // this database type rather than bound as parameters, joined with the same comma logic as
        // literalList.
        String schemaLiteral = SqlStrUtil.dealSingleQuote(dbType, schema);
        StringBuilder in = new StringBuilder();
        for (String t : tables) {
            in.append(in.length() > 0 ? "," : "").append(SqlStrUtil.dealSingleQuote(dbType, t));
        }
        switch (dbType) {
            case oracle:
            case dm:
                // For Oracle and DM, a foreign key (type R) is joined to the constraint it
                // references through r_owner and r_constraint_name, which identifies the
                // referenced table.
                return "select c.constraint_name, c.table_name, c.owner as table_schema, r.table_name as ref_table_name "
                        + "from all_constraints c join all_constraints r on r.owner = c.r_owner and r.constraint_name = c.r_constraint_name "
                        + "where c.constraint_type = 'R' and r.owner = " + schemaLiteral + " and r.table_name in (" + in + ") "
                        + "order by c.owner, c.table_name, c.constraint_name";
            case pgsql:
            case hhdb:
            case kingbase:
            case oscar:
                // Picks the catalog prefix: hh for hhdb, pg for pgsql, and sys for kingbase and
                // oscar, giving names such as pg_constraint.
                String prefix = dbType == DBTypeEnum.hhdb ? "hh" : dbType == DBTypeEnum.pgsql ? "pg" : "sys";
                // 分区表上由父表继承来的外键只保留父表上的那个(oscar没有coninhcount列)
                return "select ct.conname as constraint_name, c.relname as table_name, n.nspname as table_schema, rc.relname as ref_table_name "
                        + "from " + prefix + "_constraint ct join " + prefix + "_class c on c.oid = ct.conrelid "
                        + "join " + prefix + "_namespace n on n.oid = c.relnamespace join " + prefix + "_class rc on rc.oid = ct.confrelid "
                        + "join " + prefix + "_namespace rn on rn.oid = rc.relnamespace "
                        + "where ct.contype = 'f' and rn.nspname = " + schemaLiteral + " and rc.relname in (" + in + ") "
                        + (dbType == DBTypeEnum.oscar ? "" : "and ct.coninhcount = 0 ")
                        + "order by n.nspname, c.relname, ct.conname";
            case mysql:
                // referential_constraints already carries referenced_table_name, so no join is
                // needed. The schema filter is applied to unique_constraint_schema, the schema of
                // the referenced key.
                return "select constraint_name, table_name, constraint_schema as table_schema, referenced_table_name as ref_table_name "
                        + "from information_schema.referential_constraints where unique_constraint_schema = " + schemaLiteral
                        + " and referenced_table_name in (" + in + ") order by constraint_schema, table_name, constraint_name";
            case sqlserver:
                // The referencing table's name and schema come from object_name and
                // object_schema_name applied to parent_object_id.
                return "select fk.name as constraint_name, object_name(fk.parent_object_id) as table_name, "
                        + "object_schema_name(fk.parent_object_id) as table_schema, rt.name as ref_table_name "
                        + "from sys.foreign_keys fk join sys.tables rt on rt.object_id = fk.referenced_object_id "
                        + "where schema_name(rt.schema_id) = " + schemaLiteral + " and rt.name in (" + in + ") "
                        + "order by table_schema, table_name, constraint_name";
            case db2:
                // rtrim strips trailing blanks from tabschema, so the value matches the trimmed
                // schema comparison in getByRefInfoMap.
                return "select r.constname as constraint_name, r.tabname as table_name, rtrim(r.tabschema) as table_schema, "
                        + "r.reftabname as ref_table_name from syscat.references r where r.reftabschema = " + schemaLiteral
                        + " and r.reftabname in (" + in + ") order by r.tabschema, r.tabname, r.constname";
            case informix:
                // sysreferences links to the foreign-key constraint through constrid, and ptabid
                // identifies the referenced table. ORDER BY 3, 2, 1 sorts by schema, table, then
                // constraint name.
                return "select fk.constrname as constraint_name, ft.tabname as table_name, ft.owner as table_schema, "
                        + "pt.tabname as ref_table_name from sysreferences r join sysconstraints fk on fk.constrid = r.constrid "
                        + "join systables ft on ft.tabid = fk.tabid join systables pt on pt.tabid = r.ptabid "
                        + "where pt.owner = " + schemaLiteral + " and pt.tabname in (" + in + ") order by 3, 2, 1";
            default:
                // Any database type without a branch above is rejected here with an SQLException.
                throw new SQLException("不支持查询被引用外键的数据库:" + dbType);
        }
    }
}
