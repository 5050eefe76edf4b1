package com.hh.frame.dbmg.exp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbmg.TestDb;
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
    private static final String SEL = "select id, name, amount, note from %s order by id";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private JdbcBean newTable() throws Exception {
        JdbcBean bean = TestDb.newPgSchema("h_exp");
        TestDb.exec(bean, "create table t (id int, name varchar(50), amount numeric(10,2), note text)",
                "insert into t values (1, 'O''Brien, Jr; x', 12.50, null), (2, null, null, 'b'), (3, 'c', -3.25, 'd')");
        return bean;
    }

    private List<File> export(JdbcBean bean, AbsExpData tool) throws Exception {
        try (Connection conn = ConnUtil.getConn(bean)) {
            List<File> files = tool.expData(conn, -1);
            assertNull(tool.getErrMsg());
            return files;
        }
    }

    @Test
    public void insertSqlReplaysIntoEmptyTable() throws Exception {
        JdbcBean bean = newTable();
        TestDb.exec(bean, "create table t2 (like t)");
        File dir = tmp.newFolder("sql");
        String vm = "insert into t2 values(${id},${name},${amount},${note});";
        List<File> files = export(bean, new PgExpDataTool(String.format(SEL, "t"), dir, 2, vm));
        assertEquals(Arrays.asList("1.sql", "2.sql"), Arrays.asList(files.get(0).getName(), files.get(1).getName()));
        for (File f : files) {
            for (AbsStmt stmt : ParserUtil.getOraStmts(FileUtils.readFileToString(f, "UTF-8"))) {
                TestDb.exec(bean, stmt.toString());
            }
        }
        assertEquals(TestDb.query(bean, String.format(SEL, "t")), TestDb.query(bean, String.format(SEL, "t2")));
        // 断点续导时appendLines用ParserUtil重读insert文件,引号里的分号不能拆开语句
        File out = tmp.newFile("append.sql");
        Data2InsertWriter writer = new Data2InsertWriter(vm);
        writer.initWriterFile(out);
        writer.appendLines(files.get(0), 2);
        assertEquals(FileUtils.readFileToString(files.get(0), "UTF-8"), FileUtils.readFileToString(out, "UTF-8"));
    }

    @Test
    public void xlsReadsBackWithPoi() throws Exception {
        JdbcBean bean = newTable();
        List<File> files = export(bean, new PgExpDataTool(String.format(SEL, "t"), tmp.newFolder("xls"), 100, ExpEnum.xls));
        assertEquals("1.xls", files.get(0).getName());
        List<List<String>> sheetRows = new ArrayList<>();
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(files.get(0)))) {
            Sheet sheet = wb.getSheetAt(0);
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
                cells.add(v == null ? "" : v);
            }
            dbRows.add(cells);
        }
        assertEquals(dbRows, sheetRows);
    }
}
