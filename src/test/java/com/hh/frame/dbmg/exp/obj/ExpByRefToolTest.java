/*
 * Checks that exporting the foreign keys that reference a table writes a byref.sql able to
 * recreate them, on PostgreSQL and on MariaDB. check runs the tool, drops the constraint, confirms
 * through information_schema that it is gone, then replays the file and confirms it is back. A
 * further test gives an already closed connection to two object export tools and expects each to
 * finish DONE with an error.
 */
package com.hh.frame.dbmg.exp.obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.TestDb;
import com.hh.frame.dbmg.exp.obj.base.AbsExpByRef;
import com.hh.frame.dbmg.exp.obj.base.AbsExpObj;
import com.hh.frame.dbmg.exp.obj.hive.HiveExpTabTool;
import com.hh.frame.dbmg.exp.obj.informix.InformixExpIndexTool;
import com.hh.frame.dbmg.exp.obj.mysql.MysqlExpByRefTool;
import com.hh.frame.dbmg.exp.obj.pg.PgExpByRefTool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 被引用外键导出:表b引用表a的外键写入byref.sql,删掉外键后执行该文件能恢复
 */
public class ExpByRefToolTest {
    /**
     * Ends with "table_schema =" so that check can append the quoted schema; on MariaDB the
     * database name fills this role.
     */
    private static final String FK_COUNT = "select count(*) from information_schema.table_constraints"
            + " where constraint_type = 'FOREIGN KEY' and table_name = 'b' and constraint_name = 'fk_b_a' and table_schema = ";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void postgresByRefReplays() throws Exception {
        JdbcBean bean = TestDb.newPgSchema("byref_pg");
        TestDb.exec(bean, "create table a (id int primary key)",
                "create table b (id int, aid int, constraint fk_b_a foreign key (aid) references a(id) on delete cascade)");
        File dir = tmp.newFolder();
        // Only the referenced table a is listed; the key itself is defined on b.
        check(bean, new PgExpByRefTool(dir, "byref_pg", Collections.singletonList("a")), dir, "byref_pg");
    }

    @Test
    public void mariaDBByRefReplays() throws Exception {
        JdbcBean bean = TestDb.newMysqlDb("byref_my");
        TestDb.exec(bean, "create table a (id int primary key) engine=InnoDB",
                "create table b (id int, aid int, constraint fk_b_a foreign key (aid) references a(id) on delete cascade) engine=InnoDB");
        File dir = tmp.newFolder();
        check(bean, new MysqlExpByRefTool(dir, "byref_my", Collections.singletonList("a")), dir, "byref_my");
    }

    /** 连接断开时列表查询失败:记下错误并结束,不停在RUNNING */
    @Test
    public void listingFailureEndsTheTool() throws Exception {
        Connection conn = ConnUtil.getConn(TestDb.bean(TestDb.PG_URL, "public"));
        // The connection is closed before use, so each tool's listing query fails.
        conn.close();
        for (AbsExpObj tool : new AbsExpObj[]{new InformixExpIndexTool(tmp.newFolder(), "lost_x"),
                new HiveExpTabTool(tmp.newFolder(), "lost_x", null, null)}) {
            tool.expObj(conn);
            assertEquals(JobStatus.DONE, tool.getStatus());
            assertNotNull(tool.getErrMsg());
        }
    }

    private void check(JdbcBean bean, AbsExpByRef tool, File dir, String schema) throws Exception {
        File sql = new File(dir, "byref.sql");
        try (Connection conn = ConnUtil.getConn(bean)) {
            tool.expObj(conn);
        }
        // The tool's last recorded error must be null, with the full info as the failure message.
        assertNull(tool.getInfo().toString(), tool.getInfo().getLastErrMsg());
        String text = FileUtils.readFileToString(sql, StandardCharsets.UTF_8);
        // Lowercased because the clause's case may differ between databases.
        assertTrue(text, text.contains("fk_b_a") && text.toLowerCase().contains("on delete cascade"));
        // The schema name picks the syntax: "byref_pg" ends in "pg" and gives "drop constraint",
        // while "byref_my" gives "drop foreign key".
        TestDb.exec(bean, "alter table b drop " + (schema.endsWith("pg") ? "constraint" : "foreign key") + " fk_b_a");
        assertEquals("0", TestDb.column(bean, FK_COUNT + "'" + schema + "'").get(0));
        try (Connection conn = ConnUtil.getConn(bean)) {
            // file2SqlListMap splits byref.sql into maps of statements, and every statement runs
            // in order on one connection.
            for (Map<String, String> map : SqlStrUtil.file2SqlListMap(sql, null, null, true)) {
                for (String s : map.values()) {
                    SqlExeUtil.executeUpdate(conn, s);
                }
            }
        }
        assertEquals("1", TestDb.column(bean, FK_COUNT + "'" + schema + "'").get(0));
    }
}
