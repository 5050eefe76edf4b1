/*
 * Checks three rules of the dbobj2 object readers. The first matches the OTHER export's sub-jobs
 * by name to each database's session enum. The second generates PostgreSQL foreign key statements
 * and executes them. The third reads a DB2 sequence through a proxied connection whose SYSCAT
 * queries are redirected to look-alike PostgreSQL tables.
 */
package com.hh.frame.dbobj2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbmg.TestDb;
import com.hh.frame.dbmg.job.base.DbObjEnum;
import com.hh.frame.dbmg.job.base.DbObjEnum.DbSubObjEnum;
import com.hh.frame.dbobj2.db2.Db2SessionEnum;
import com.hh.frame.dbobj2.db2.Db2SessionObj;
import com.hh.frame.dbobj2.dm.DmSessionEnum;
import com.hh.frame.dbobj2.hhdb.HHdbSessionEnum;
import com.hh.frame.dbobj2.hhdb.tab.HHdbFk;
import com.hh.frame.dbobj2.informix.InformixSessionEnum;
import com.hh.frame.dbobj2.kingbase.KingbaseSessionEnum;
import com.hh.frame.dbobj2.mogodb.MongoDbSessionEnum;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import com.hh.frame.dbobj2.oscar.OscarSessionEnum;
import com.hh.frame.dbobj2.sqlserver.SqlSessionEnum;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * dbobj2的规则:OTHER导出按子任务名取各库的SessionEnum;外键引用其它模式时保留模式名;DB2的DECIMAL序列保留其类型
 */
public class DbObj2RulesTest {

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void everyOtherSubHasASessionEnumConstant() {
        // The raw Enum class type lets Enum.valueOf accept classes of different enums. pgsql and
        // hhdb share HHdbSessionEnum.
        Map<DBTypeEnum, Class<? extends Enum>> enums = new LinkedHashMap<>();
        enums.put(DBTypeEnum.oracle, OraSessionEnum.class);
        enums.put(DBTypeEnum.sqlserver, SqlSessionEnum.class);
        enums.put(DBTypeEnum.mysql, MysqlSessionEnum.class);
        enums.put(DBTypeEnum.mongodb, MongoDbSessionEnum.class);
        enums.put(DBTypeEnum.pgsql, HHdbSessionEnum.class);
        enums.put(DBTypeEnum.hhdb, HHdbSessionEnum.class);
        enums.put(DBTypeEnum.db2, Db2SessionEnum.class);
        enums.put(DBTypeEnum.dm, DmSessionEnum.class);
        enums.put(DBTypeEnum.kingbase, KingbaseSessionEnum.class);
        enums.put(DBTypeEnum.oscar, OscarSessionEnum.class);
        enums.put(DBTypeEnum.informix, InformixSessionEnum.class);
        for (Map.Entry<DBTypeEnum, Class<? extends Enum>> entry : enums.entrySet()) {
            for (DbSubObjEnum sub : DbObjEnum.OTHER.getDbSubObjJobs(entry.getKey())) {
                // Enum.valueOf throws IllegalArgumentException when the enum has no constant with
                // the sub-job's name, so a missing constant fails the test here.
                assertEquals(sub.name(), Enum.valueOf(entry.getValue(), sub.name()).name());
            }
        }
    }

    @Test
    public void pgForeignKeyToOtherSchemaKeepsItsSchema() throws Exception {
        // Only the schema is needed, so its connection bean is not kept.
        TestDb.newPgSchema("rule_oth");
        JdbcBean src = TestDb.newPgSchema("rule_src");
        TestDb.exec(src, "create table rule_oth.ref (id int primary key)", "create table loc (id int primary key)",
                "create table t (id int, rid int, lid int, constraint t_oth_fk foreign key (rid) references rule_oth.ref(id),"
                        + " constraint t_loc_fk foreign key (lid) references loc(id))");
        try (Connection conn = ConnUtil.getConn(src)) {
            // The constraint names are given in the order the statements are checked below: the
            // first references another schema, the second a table in the same schema.
            java.util.List<String> sqls = new HHdbFk(conn, "rule_src", "t", Arrays.asList("t_oth_fk", "t_loc_fk"), HHdbPgsqlPrefixEnum.pg)
                    .getAlterSqls();
            assertEquals(2, sqls.size());
            // The cross-schema reference must stay qualified as rule_oth.ref, while the local
            // reference must not carry rule_src.
            assertTrue(sqls.get(0), sqls.get(0).contains("rule_oth.ref"));
            assertFalse(sqls.get(1), sqls.get(1).contains("rule_src"));
            // Dropping both keys and running the generated statements proves they execute. The
            // count below then finds two foreign keys again.
            TestDb.exec(src, "alter table t drop constraint t_oth_fk", "alter table t drop constraint t_loc_fk", sqls.get(0), sqls.get(1));
        }
        assertEquals("2", TestDb.column(src, "select count(*) from pg_constraint where conrelid = 'rule_src.t'::regclass and contype = 'f'").get(0));
    }

    @Test
    public void db2DecimalSequenceKeepsDecimalType() throws Exception {
        JdbcBean cat = TestDb.newPgSchema("db2_syscat");
        // precision and order are quoted because they are reserved words in PostgreSQL. datatypeid
        // 1 joins to the DECIMAL row in datatypes.
        TestDb.exec(cat, "create table sequences (seqschema, seqname, seqtype, datatypeid, \"precision\", nextcachefirstvalue, start, increment,"
                + " minvalue, maxvalue, cycle, cache, \"order\") as values ('S', 'Q', 'S', 1, 5, null, 1, 1, 1, 99999, 'N', 20, 'N')",
                "create table datatypes (typeschema, typename, typeid) as values ('SYSIBM', 'DECIMAL', 1)");
        try (Connection pg = ConnUtil.getConn(cat)) {
            // SYSCAT目录由PostgreSQL模式db2_syscat中的同名表代替
            Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class}, (p, m, a) ->
                    m.invoke(pg, "prepareStatement".equals(m.getName()) ? new Object[]{((String) a[0]).replace("SYSCAT.", "db2_syscat.")} : a));
            String sql = new Db2SessionObj(conn, "S", Db2SessionEnum.sequence, "Q").getCreateSql();
            // The row's precision 5 must appear as DECIMAL(5,0), and its start 1 and maxvalue
            // 99999 as START WITH 1 and MAXVALUE 99999.
            assertTrue(sql, sql.contains(" AS DECIMAL(5,0) START WITH 1 ") && sql.contains(" MAXVALUE 99999 "));
        }
    }
}
