package com.hh.frame.dbmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.dbmg.cmd.ExpMain;
import com.hh.frame.dbmg.job.AbrJob;
import com.hh.frame.dbmg.job.base.JobBean;
import com.hh.frame.dbmg.job.base.JobEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 导出后导入:ExpAllTool与ImpAllTool按ExpMain/ImpMain的方式(无-t即全部对象)复制一个模式及其数据
 */
public class ExpImpRoundTripTest {
    /**
     * A comma, a space, double quotes and a newline must survive the data files unchanged.
     */
    private static final String TEXT = "a,b \"q\"\nline2";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String[] PG_SRC = {
            "create table dept (id serial primary key, code varchar(10) not null unique, budget numeric(12,2) check (budget >= 0), name text)",
            "create table emp (id bigint primary key, dept_id int references dept(id), name varchar(50), note text, data bytea)",
            "create index emp_name_idx on emp(name)",
            "comment on table dept is 'dept''s table'", "comment on column emp.name is 'emp name'",
            "create sequence emp_seq start 100",
            "create view v_emp as select e.id, e.name, d.code from emp e join dept d on d.id = e.dept_id",
            "create function add_one(i int) returns int language sql as $$ select i + 1 $$",
            "create function trg_fn() returns trigger language plpgsql as $$ begin new.code := upper(new.code); return new; end $$",
            "create trigger dept_trg before insert on dept for each row execute function trg_fn()",
            "insert into dept(code, budget, name) values ('a', 1.5, 'A'), ('b', null, null)",
            "insert into emp values (1, 1, 'n1', '" + TEXT.replace("'", "''") + "', '\\x00ff10'), (2, 2, null, null, null)"};

    private static final String[] MY_SRC = {
            "create table dept (id int auto_increment primary key, code varchar(10) not null, budget decimal(12,2) default 0 check (budget >= 0),"
                    + " name varchar(20) default 'x''y' comment 'dept name', unique key dept_code_uk (code)) comment='dept''s table'",
            "create table emp (id bigint primary key, dept_id int, name varchar(50), note text, data blob,"
                    + " constraint emp_dept_fk foreign key (dept_id) references dept(id))",
            "create index emp_name_idx on emp(name)",
            "create view v_emp as select e.id, e.name, d.code from emp e join dept d on d.id = e.dept_id",
            "create function add_one(i int) returns int deterministic return i + 1",
            "create procedure p_proc(in a int) begin select a; select 'x;y'; end",
            "create trigger dept_trg before insert on dept for each row set new.code = upper(new.code)",
            "insert into dept(code, budget, name) values ('a', 1.5, 'A'), ('b', null, null)",
            "insert into emp values (1, 1, 'n1', '" + TEXT.replace("'", "''") + "', x'00ff10'), (2, 2, null, null, null)"};

    @Test
    public void copiesPostgresSchema() throws Exception {
        JdbcBean src = TestDb.newPgSchema("rt_pg_src");
        TestDb.exec(src, PG_SRC);
        JdbcBean dst = TestDb.newPgSchema("rt_pg_dst");
        File dump = export(src, null, null);
        runImport(dst, dump, null, null);
        assertRows(dst, "encode(data, 'hex')", "00ff10");
        // "n1,A,2" is emp name n1, code A (uppercased by the trigger) and add_one(1) = 2.
        assertEquals("n1,A,2", TestDb.column(dst, "select name || ',' || code || ',' || add_one(id::int) from v_emp where id = 1").get(0));
        assertEquals("dept's table", TestDb.column(dst, "select obj_description('rt_pg_dst.dept'::regclass)").get(0));
        // The sequence is never used in the source, so its first nextval of 100 shows the start
        // value was copied.
        assertEquals("100", TestDb.column(dst, "select nextval('rt_pg_dst.emp_seq')").get(0));
        // PostgreSQL's generated constraint names must come through unchanged.
        assertEquals(Arrays.asList("dept_budget_check", "dept_code_key", "dept_pkey", "emp_dept_id_fkey", "emp_pkey"),
                TestDb.column(dst, "select conname from pg_constraint where connamespace = 'rt_pg_dst'::regnamespace order by 1"));
        assertEquals("1", TestDb.column(dst, "select count(*) from pg_indexes where schemaname = 'rt_pg_dst' and indexname = 'emp_name_idx'").get(0));
        // An explicit id bypasses serial. 'z' coming back as 'Z' shows the trigger was copied and
        // fires.
        TestDb.exec(dst, "insert into dept(id, code) values (9, 'z')");
        assertEquals("Z", TestDb.column(dst, "select code from dept where id = 9").get(0));
    }

    @Test
    public void copiesMariaDbDatabase() throws Exception {
        JdbcBean src = TestDb.newMysqlDb("rt_my_src");
        TestDb.exec(src, MY_SRC);
        JdbcBean dst = TestDb.newMysqlDb("rt_my_dst");
        File dump = export(src, null, null);
        runImport(dst, dump, null, null);
        assertRows(dst, "hex(data)", "00FF10");
        assertEquals("n1,A,2", TestDb.column(dst, "select concat(name, ',', code, ',', add_one(id)) from v_emp where id = 1").get(0));
        // Calling p_proc checks its body survived. The insert gives code only, so the defaults 0
        // and x'y apply.
        TestDb.exec(dst, "call p_proc(1)", "insert into dept(code) values ('z')");
        assertEquals(Arrays.asList("0.00", "x'y"), Arrays.asList(
                TestDb.column(dst, "select budget from dept where code = 'Z'").get(0), TestDb.column(dst, "select name from dept where code = 'Z'").get(0)));
        // Two PRIMARY KEY rows, one each for dept and emp, sorted by type.
        assertEquals(Arrays.asList("CHECK", "FOREIGN KEY", "PRIMARY KEY", "PRIMARY KEY", "UNIQUE"), TestDb.column(dst,
                "select constraint_type from information_schema.table_constraints where table_schema = 'rt_my_dst' order by 1"));
        assertEquals("dept name", TestDb.column(dst, "select column_comment from information_schema.columns"
                + " where table_schema = 'rt_my_dst' and table_name = 'dept' and column_name = 'name'").get(0));
    }

    @Test
    public void mariaDbCopiesPercentDefaultAndQuotedCommentsAndNames() throws Exception {
        JdbcBean src = TestDb.newMysqlDb("pct_my_src");
        // Java "\\\\" is SQL '\\', which MariaDB stores as one backslash. So the comment is pct\.
        TestDb.exec(src, "create table t (id int primary key, v varchar(10) not null default '10%' comment 'pct\\\\', `x'y` int, s int as (id * 2) stored,"
                + " index `i'x` (`x'y`) comment 'it''s a\\\\b') comment 't\\\\'");
        JdbcBean dst = TestDb.newMysqlDb("pct_my_dst");
        runImport(dst, export(src, null, null), null, null);
        // MariaDB reports a string default with its quotes, hence '10%'.
        assertEquals(Arrays.asList("'10%',NO,pct\\"), TestDb.column(dst, "select concat(column_default, ',', is_nullable, ',', column_comment)"
                + " from information_schema.columns where table_schema = 'pct_my_dst' and column_name = 'v'"));
        assertEquals(Arrays.asList("i'x:it's a\\b"), TestDb.column(dst, "select concat(index_name, ':', index_comment)"
                + " from information_schema.statistics where table_schema = 'pct_my_dst' and index_name != 'PRIMARY'"));
        assertEquals(Arrays.asList("STORED GENERATED"), TestDb.column(dst,
                "select extra from information_schema.columns where table_schema = 'pct_my_dst' and column_name = 's'"));
    }

    @Test
    public void oneColumnTableKeepsEmptyString() throws Exception {
        JdbcBean src = TestDb.newPgSchema("one_pg_src");
        // The empty string must stay distinct from null in a table with only one column.
        TestDb.exec(src, "create table t (v text)", "insert into t values ('a'), (''), (null), ('b')");
        JdbcBean dst = TestDb.newPgSchema("one_pg_dst");
        runImport(dst, export(src, null, null), null, null);
        // PostgreSQL sorts null last in ascending order.
        assertEquals(Arrays.asList("", "a", "b", null), TestDb.column(dst, "select v from t order by v"));
    }

    @Test
    public void copiesIntArrayAndFractionalTimestampColumns() throws Exception {
        JdbcBean src = TestDb.newPgSchema("arr_pg_src");
        // Covers a two-dimensional array, an empty array and microseconds.
        TestDb.exec(src, "create table t (id int, a int[], ts timestamp)", "insert into t values (1, '{1,2,3}', '2026-01-02 03:04:05.123456'),"
                + " (2, '{{1,2},{3,4}}', '2026-01-02 03:04:05'), (3, '{}', null), (4, null, null)");
        JdbcBean dst = TestDb.newPgSchema("arr_pg_dst");
        runImport(dst, export(src, null, null), null, null);
        assertEquals(Arrays.asList("{1,2,3}", "{{1,2},{3,4}}", "{}", null), TestDb.column(dst, "select a::text from t order by id"));
        // Compared with the source output, so the fraction .123456 must survive without
        // hard-coding the text format.
        assertEquals(TestDb.column(src, "select ts::text from t order by id"), TestDb.column(dst, "select ts::text from t order by id"));
    }

    @Test
    public void includeAndExcludeOnExportAndImport() throws Exception {
        JdbcBean src = TestDb.newPgSchema("ie_pg_src");
        TestDb.exec(src, "create table t_a (id int primary key)", "create table t_b (id int)", "create table t_c (id int)",
                "insert into t_a values (1)", "insert into t_b values (2)", "insert into t_c values (3)");
        File dump = export(src, null, "t_c");
        // No data file for t_c is written, and tab.sql has no DDL for it.
        assertFalse(new File(dump, "&&T;;_&&C;;").exists());
        assertFalse(FileUtils.readFileToString(new File(dump, "tab.sql"), "utf-8").contains("t_c"));
        JdbcBean dst = TestDb.newPgSchema("ie_pg_dst");
        runImport(dst, dump, "t_a", null);
        assertEquals(Arrays.asList("t_a"), TestDb.column(dst, "select tablename from pg_tables where schemaname = 'ie_pg_dst'"));
        JdbcBean dst2 = TestDb.newPgSchema("ie_pg_dst2");
        // t_c was never exported, so excluding t_b leaves only t_a, with its row.
        runImport(dst2, dump, null, "t_b");
        assertEquals(Arrays.asList("t_a"), TestDb.column(dst2, "select tablename from pg_tables where schemaname = 'ie_pg_dst2'"));
        assertEquals("1", TestDb.column(dst2, "select count(*) from t_a").get(0));
    }

    @Test
    public void subTheDatabaseLacksIsLoggedAndSkipped() throws Exception {
        JdbcBean src = TestDb.newPgSchema("sub_pg_src");
        TestDb.exec(src, "create view v1 as select 1 as x");
        File dir = tmp.newFolder();
        ExpAllTool tool = new ExpAllTool(src, dir.getAbsolutePath());
        // pack is not a valid subtask type for pgsql. It must be logged and skipped, not fail the
        // run.
        tool.startRun(new ExpMain() {
            List<JobBean> jobs() {
                return getJobBeanList(JobEnum.exp, "OTHER(pack,view)");
            }
        }.jobs());
        TestDb.waitDone(tool);
        assertNoErr(tool);
        assertTrue(tool.getLogBean().toString(), tool.getLogBean().toString().contains("pack-针对当前数据库pgsql不是有效的子任务类型"));
        assertTrue(new File(dir, "view_1_1.sql").exists());
        assertFalse(new File(dir, "pack_1_1.sql").exists());
    }

    private File export(JdbcBean src, String include, String exclude) throws Exception {
        File dir = tmp.newFolder();
        ExpAllTool tool = new ExpAllTool(src, dir.getAbsolutePath());
        tool.setInclude(include);
        tool.setExclude(exclude);
        // An empty job list means all objects, as with no -t.
        tool.startRun(new ArrayList<>());
        TestDb.waitDone(tool);
        assertNoErr(tool);
        return dir;
    }

    private void runImport(JdbcBean dst, File dump, String include, String exclude) throws Exception {
        ImpAllTool tool = new ImpAllTool(dst, dump.getAbsolutePath());
        // A separate work dir keeps import files out of the dump dir.
        tool.setWorkDir(tmp.newFolder().getAbsolutePath());
        tool.setInclude(include);
        tool.setExclude(exclude);
        tool.startRun(new ArrayList<>());
        TestDb.waitDone(tool);
        assertNoErr(tool);
    }

    private static void assertNoErr(AbsMgTool tool) {
        // The run log is the failure message.
        assertNull(tool.getLogBean().toString(), tool.getErr());
        for (AbrJob job : tool.getMgJobList()) {
            assertNull(tool.getLogBean().toString(), job.getErrMsg());
        }
    }

    private static void assertRows(JdbcBean dst, String dataExp, String data) throws Exception {
        List<Map<String, String>> rows = TestDb.query(dst, "select id, dept_id, name, note, " + dataExp + " as data from emp order by id");
        assertEquals(2, rows.size());
        // Compares in select order, so row maps must keep column order.
        assertEquals(Arrays.asList("1", "1", "n1", TEXT, data), new ArrayList<>(rows.get(0).values()));
        assertEquals(Arrays.asList("2", "2", null, null, null), new ArrayList<>(rows.get(1).values()));
        // numeric(12,2) / decimal(12,2) show 1.5 as "1.50". An explicit null does not take the
        // default.
        assertEquals(Arrays.asList("1.50", null), TestDb.column(dst, "select budget from dept order by id"));
    }
}
