/*
 * Imports a hand-built dump into PostgreSQL and MariaDB through ImpAllTool, using the job list
 * ImpMain builds from "TAB(tab),DATA". writeDump lays out the files the importer reads: the source
 * type, the table DDL, and a table directory with column metadata and one CSV file. runImport
 * starts the tool, waits for it and fails on any job error. assertRows checks that NULL markers
 * and the quoted multi-line text arrive intact.
 */
package com.hh.frame.dbmg.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.dbmg.ImpAllTool;
import com.hh.frame.dbmg.TestDb;
import com.hh.frame.dbmg.base.DirNameUtil;
import com.hh.frame.dbmg.job.AbrJob;
import com.hh.frame.dbmg.job.base.JobEnum;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 导入任务:ImpMain以-t "TAB(tab),DATA"驱动ImpAllTool,把测试写出的导出目录导入PostgreSQL和MariaDB
 */
public class ImpMainTest {
    private static final String TEXT = "a,b \"q\"\nline2";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void importsDumpIntoPostgres() throws Exception {
        JdbcBean bean = TestDb.newPgSchema("imp_pg");
        // The types line NUMBER,TEXT,TEXT gives one type for each of the three columns listed in
        // meta.txt.
        File dump = writeDump("pgsql", "create table t_imp (id bigint, name varchar(50), note text)", "NUMBER,TEXT,TEXT");
        runImport(bean, dump);
        assertRows(TestDb.query(bean, "select id, name, note from t_imp order by id"));
    }

    @Test
    public void importsDumpIntoMariaDB() throws Exception {
        JdbcBean bean = TestDb.newMysqlDb("imp_my");
        File dump = writeDump("mysql", "create table t_imp (id bigint, name varchar(50), note text)", "NUMBER,TEXT,TEXT");
        runImport(bean, dump);
        assertRows(TestDb.query(bean, "select id, name, note from t_imp order by id"));
    }

    private File writeDump(String dbType, String ddl, String types) throws Exception {
        File dump = tmp.newFolder("dump_" + dbType);
        // The DBTYPE file records which database type the dump came from.
        FileUtils.write(new File(dump, "DBTYPE"), dbType, StandardCharsets.UTF_8);
        // The DDL sits under a dashed header naming the table and ends with ";" and a line holding
        // "/".
        FileUtils.write(new File(dump, "tab.sql"), "----------t_imp----------\n" + ddl + ";\n/\n", StandardCharsets.UTF_8);
        File tabDir = new File(dump, DirNameUtil.toDirName("t_imp"));
        tabDir.mkdirs();
        FileUtils.write(new File(tabDir, "meta.txt"), "id,name,note\n" + types + "\n", StandardCharsets.UTF_8);
        // "____null" marks SQL NULL, so the name of row 2 and the note of row 3 must come back
        // null; doubling the inner quotes turns TEXT into "a,b ""q""…line2", so its comma and
        // newline stay in one field.
        FileUtils.write(new File(tabDir, "1.csv"), "1,one,plain\n2,____null,\"" + TEXT.replace("\"", "\"\"") + "\"\n3,three,____null\n",
                StandardCharsets.UTF_8);
        return dump;
    }

    private void runImport(JdbcBean bean, File dump) throws Exception {
        ImpAllTool tool = new ImpAllTool(bean, dump.getAbsolutePath());
        // The work directory is kept apart from the dump the tool reads.
        tool.setWorkDir(tmp.newFolder().getAbsolutePath());
        tool.startRun(new ImpMain().getJobBeanList(JobEnum.imp, "TAB(tab),DATA"));
        TestDb.waitDone(tool);
        for (AbrJob job : tool.getMgJobList()) {
            // Uses the whole tool's log as the failure message, so every job's output is visible.
            assertNull(tool.getLogBean().toString(), job.getErrMsg());
        }
    }

    private void assertRows(List<Map<String, String>> rows) {
        assertEquals(3, rows.size());
        // Compared as strings, because TestDb.query returns every value as text.
        assertEquals(Arrays.asList("1", "one", "plain"), Arrays.asList(rows.get(0).get("id"), rows.get(0).get("name"), rows.get(0).get("note")));
        assertNull(rows.get(1).get("name"));
        assertEquals(TEXT, rows.get(1).get("note"));
        assertNull(rows.get(2).get("note"));
    }
}
