/*
 * Runs CleanDBJob on a PostgreSQL schema and on a MariaDB database whose objects depend on each
 * other, then queries the system catalogs to prove nothing is left. The shared run helper calls
 * initData before run. It fails with the job log as its message when an error message is set.
 */
package com.hh.frame.dbmg.job.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.dbmg.TestDb;

import org.junit.Test;

/**
 * 清库任务:清空含外键、视图、函数、序列的PostgreSQL模式和MariaDB数据库
 */
public class CleanDBJobTest {

    @Test
    public void cleansPostgresSchema() throws Exception {
        JdbcBean bean = TestDb.newPgSchema("clean_pg");
        // Adding p.cid after c exists makes p and c reference each other, so neither table can be
        // dropped while both foreign keys remain. The view depends on both tables.
        TestDb.exec(bean, "create table p (id int primary key)",
                "create table c (id int primary key, pid int references p(id))",
                "alter table p add column cid int references c(id)",
                "create sequence s1", "create view v1 as select c.id from c join p on p.id = c.pid",
                "create function f1(a int) returns int language sql as 'select a + 1'");
        run(bean);
        // Relation kinds r, p, v, m and S cover ordinary and partitioned tables, views,
        // materialized views and sequences. Indexes are not counted.
        assertEquals("0", TestDb.column(bean, "select count(*) from pg_class c join pg_namespace n on n.oid = c.relnamespace"
                + " where n.nspname = 'clean_pg' and c.relkind in ('r', 'p', 'v', 'm', 'S')").get(0));
        assertEquals("0", TestDb.column(bean, "select count(*) from pg_proc p join pg_namespace n on n.oid = p.pronamespace"
                + " where n.nspname = 'clean_pg'").get(0));
    }

    @Test
    public void cleansMariaDBDatabase() throws Exception {
        JdbcBean bean = TestDb.newMysqlDb("clean_my");
        TestDb.exec(bean, "create table p (id int primary key, cid int) engine=InnoDB",
                "create table c (id int primary key, pid int, foreign key (pid) references p(id)) engine=InnoDB",
                "alter table p add foreign key (cid) references c(id)",
                "create view v1 as select c.id from c join p on p.id = c.pid",
                "create function f1(a int) returns int deterministic return a + 1");
        run(bean);
        // information_schema.tables also lists views, so a count of zero covers v1 as well.
        assertEquals("0", TestDb.column(bean, "select count(*) from information_schema.tables where table_schema = 'clean_my'").get(0));
        assertEquals("0", TestDb.column(bean, "select count(*) from information_schema.routines where routine_schema = 'clean_my'").get(0));
    }

    private void run(JdbcBean bean) {
        CleanDBJob job = new CleanDBJob();
        job.initData(bean);
        job.run();
        assertNull(job.getLogBean().toString(), job.getErrMsg());
    }
}
