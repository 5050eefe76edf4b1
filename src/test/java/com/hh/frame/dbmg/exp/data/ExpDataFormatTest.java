/*
 * Exports PostgreSQL or MariaDB queries with the data export tools and checks the files against
 * the database. The insert-statement format is replayed into an empty copy of the table and
 * compared row by row, and the Excel format is read back with POI. Other tests cover text that
 * looks like a number, CSV output when no format is given, empty large objects, bit column widths,
 * and a multi-threaded export that must give up on a missing table or an unreachable server.
 */
package com.hh.frame.dbmg.exp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbmg.TestDb;
import com.hh.frame.dbmg.base.DirNameUtil;
import com.hh.frame.dbmg.exp.data.multi.PgExpMDataTool;
import com.hh.frame.dbmg.exp.data.wr.Data2InsertWriter;
import com.hh.frame.parser.AbsStmt;
import com.hh.frame.parser.ParserUtil;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 数据导出:PostgreSQL表导出为insert语句(回放到空表)和Excel(用POI读回)
 */
public class ExpDataFormatTest {
    /**
     * Ordering by id makes the files and both sides of each comparison follow the same row order.
     */
    private static final String SEL = "select id, name, amount, note from %s order by id";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private JdbcBean newTable() throws Exception {
        JdbcBean bean = TestDb.newPgSchema("h_exp");
        // Row 1's name holds an escaped quote, a comma and a semicolon, and nulls fall in
        // different columns, to test quoting and NULL output.
        TestDb.exec(bean, "create table t (id int, name varchar(50), amount numeric(10,2), note text)",
                "insert into t values (1, 'O''Brien, Jr; x', 12.50, null), (2, null, null, 'b'), (3, 'c', -3.25, 'd')");
        return bean;
    }

    private List<File> export(JdbcBean bean, AbsExpData tool) throws Exception {
        try (Connection conn = ConnUtil.getConn(bean)) {
            // The tool records errors instead of throwing them, so its error message is checked
            // before the files are used.
            List<File> files = tool.expData(conn, -1);
            assertNull(tool.getErrMsg());
            return files;
        }
    }

    @Test
    public void insertSqlReplaysIntoEmptyTable() throws Exception {
        JdbcBean bean = newTable();
        // "like t" copies the columns, so the replayed inserts fit t2.
        TestDb.exec(bean, "create table t2 (like t)");
        File dir = tmp.newFolder("sql");
        // Each ${column} placeholder is filled from the current row, and the statements target t2.
        String vm = "insert into t2 values(${id},${name},${amount},${note});";
        List<File> files = export(bean, new PgExpDataTool(String.format(SEL, "t"), dir, 2, vm));
        // Three rows with 2 passed to the tool are expected to yield two files, named 1.sql and
        // 2.sql.
        assertEquals(Arrays.asList("1.sql", "2.sql"), Arrays.asList(files.get(0).getName(), files.get(1).getName()));
        replay(bean, files);
        assertEquals(TestDb.query(bean, String.format(SEL, "t")), TestDb.query(bean, String.format(SEL, "t2")));
        // 断点续导时appendLines用ParserUtil重读insert文件,引号里的分号不能拆开语句
        File out = tmp.newFile("append.sql");
        Data2InsertWriter writer = new Data2InsertWriter(vm);
        writer.initWriterFile(out);
        // Re-reads the first file and must write it back byte for byte; splitting at the semicolon
        // inside 'O''Brien, Jr; x' would change the output.
        writer.appendLines(files.get(0), 2);
        assertEquals(FileUtils.readFileToString(files.get(0), "UTF-8"), FileUtils.readFileToString(out, "UTF-8"));
    }

    private static void replay(JdbcBean bean, List<File> files) throws Exception {
        for (File f : files) {
            // The parser splits each file into statements, and each statement runs on its own
            // connection through TestDb.exec.
            for (AbsStmt stmt : ParserUtil.getOraStmts(FileUtils.readFileToString(f, "UTF-8"))) {
                TestDb.exec(bean, stmt.toString());
            }
        }
    }

    @Test
    public void insertQuotesTextThatIsNoSqlNumber() throws Exception {
        JdbcBean bean = TestDb.newPgSchema("exp_nan");
        // The text values 'NaN', 'Infinity' and '1d' must be written quoted, and f also holds a
        // float NaN, so both kinds must survive the replay.
        TestDb.exec(bean, "create table t (id int, s text, f float8)", "create table t2 (like t)",
                "insert into t values (1, 'NaN', 'NaN'), (2, 'Infinity', 1.5), (3, '1d', null)");
        replay(bean, export(bean, new PgExpDataTool("select * from t order by id", tmp.newFolder("nan"), 100, "insert into t2 values(${id},${s},${f});")));
        assertEquals(TestDb.query(bean, "select * from t order by id"), TestDb.query(bean, "select * from t2 order by id"));
    }

    @Test
    public void nullTypeExportsCsv() throws Exception {
        JdbcBean bean = TestDb.newPgSchema("exp_null");
        TestDb.exec(bean, "create table t (id int)", "insert into t values (1), (2), (3)");
        // The cast selects the ExpEnum overload with no format; the output is plain CSV with one
        // value per line.
        List<File> files = export(bean, new PgExpDataTool("select id from t order by id", tmp.newFolder("null"), 100, (ExpEnum) null));
        assertEquals("1\n2\n3\n", FileUtils.readFileToString(files.get(0), "UTF-8"));
    }

    @Test
    public void emptyLargeObjectKeepsItsField() throws Exception {
        JdbcBean bean = TestDb.newPgSchema("exp_oid");
        // lo_from_bytea(0, '') creates an empty large object; the expected "1,,a\n" shows it
        // written as an empty field that keeps the other fields in place.
        TestDb.exec(bean, "create table t (id int, o oid, name text)", "insert into t values (1, lo_from_bytea(0, ''), 'a')");
        try {
            List<File> files = export(bean, new PgExpDataTool("select * from t", tmp.newFolder("oid"), 100));
            assertEquals("1,,a\n", FileUtils.readFileToString(files.get(0), "UTF-8"));
        } finally {
            // Frees the large object, which is stored outside the table and is not removed with
            // it.
            TestDb.query(bean, "select lo_unlink(o) from t");
        }
    }

    @Test
    public void mysqlBitColumnsKeepTheirWidths() throws Exception {
        JdbcBean bean = TestDb.newMysqlDb("exp_bit");
        // The expected "101,000000001111" shows each value written as binary digits padded to its
        // column width.
        TestDb.exec(bean, "create table t (a bit(3), b bit(12))", "insert into t values (b'101', b'000000001111')");
        List<File> files = export(bean, new MysqlExpDataTool("select a, b from t", tmp.newFolder("bit"), 100));
        assertEquals("101,000000001111\n", FileUtils.readFileToString(files.get(0), "UTF-8"));
    }

    /** 多线程导出:总是失败的表和连不上的库都不会无休止地重试 */
    @Test(timeout = 60000)
    public void multiExportGivesUpFailingTable() throws Exception {
        JdbcBean bean = TestDb.newPgSchema("exp_multi");
        TestDb.exec(bean, "create table t (id int)", "insert into t values (1)");
        File dir = tmp.newFolder("multi");
        // The missing table comes first in the list, so its failure must not stop t from being
        // exported.
        PgExpMDataTool tool = new PgExpMDataTool(bean, dir, Arrays.asList("missing", "t"), 100, 100, 1);
        tool.expData();
        assertEquals(JobStatus.DONE, tool.getStatus());
        assertNotNull(tool.getErrMsg());
        assertEquals("1\n", FileUtils.readFileToString(new File(dir, DirNameUtil.toDirName("t") + "/1.csv"), "UTF-8"));
        // Nothing listens on port 1 of the loopback address, so every connection attempt fails.
        PgExpMDataTool dead = new PgExpMDataTool(TestDb.bean("jdbc:postgresql://127.0.0.1:1/dbmg", "public"), tmp.newFolder("dead"), Arrays.asList("t"), 100, 100, 1);
        dead.expData();
        assertTrue(dead.getErrMsg().contains("Connection"));
    }

    @Test
    public void xlsReadsBackWithPoi() throws Exception {
        JdbcBean bean = newTable();
        List<File> files = export(bean, new PgExpDataTool(String.format(SEL, "t"), tmp.newFolder("xls"), 100, ExpEnum.xls));
        assertEquals("1.xls", files.get(0).getName());
        List<List<String>> sheetRows = new ArrayList<>();
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(files.get(0)))) {
            Sheet sheet = wb.getSheetAt(0);
            // Reads the first 3 rows and 4 columns as strings, so the sheet is expected to start
            // with data and have no header row.
            for (int r = 0; r < 3; r++) {
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < 4; c++) {
                    cells.add(sheet.getRow(r).getCell(c).getStringCellValue());
                }
                sheetRows.add(cells);
            }
        }
        List<List<String>> dbRows = new ArrayList<>();
        for (Map<String, String> row : TestDb.query(bean, String.format(SEL, "t"))) {
            List<String> cells = new ArrayList<>();
            for (String v : row.values()) {
                // Null becomes "" to match the empty cells read back from the sheet; the
                // comparison relies on values() following the select's column order.
                cells.add(v == null ? "" : v);
            }
            dbRows.add(cells);
        }
        assertEquals(dbRows, sheetRows);
    }
}
