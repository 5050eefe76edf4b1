/*
 * Runs table t of a fresh PostgreSQL schema out through export and back in through import to check
 * masking rules. Constant rules replace values while exporting, expression rules rewrite a column
 * with SQL while importing, and blob rules change bytes on import. The shared helper exports,
 * truncates the table and imports with one rule for the table directory, so the rows checked
 * afterwards came back only through the CSV files. Other cases check that a malformed rule or a
 * failing import still ends with an error message, and that mask work files get distinct paths.
 */
package com.hh.frame.dbmg.imp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.dbmg.TestDb;
import com.hh.frame.dbmg.base.DirNameUtil;
import com.hh.frame.dbmg.exp.data.multi.PgExpMDataTool;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 脱敏:导出时constant规则写常量,导入时expression规则写表达式的值,blob规则导入脱敏后的字节
 */
public class MaskExpImpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 导出表t(可带导出脱敏规则),清空后按导入脱敏规则(字段序号从1起,类型,参数)导回 */
    private File expAndImp(JdbcBean bean, Map<String, Map<String, Object[]>> expRule, Object[] impRule) throws Exception {
        // The dump goes to a new temporary folder. The table directory inside it is named by
        // DirNameUtil.toDirName, and the helper returns it so callers can read the exported CSV.
        File dump = tmp.newFolder();
        PgExpMDataTool exp = new PgExpMDataTool(bean, dump, Arrays.asList("t"), 100, 100, 1);
        exp.setMaskRule(expRule, 7);
        exp.expData();
        File tabDir = new File(dump, DirNameUtil.toDirName("t"));
        // Truncating between export and import means the final rows come only from the import, so
        // import masks are what the assertions see.
        TestDb.exec(bean, "truncate t");
        // The policy maps the exported table directory to its list of rules, which here holds
        // exactly the one rule the caller gave.
        Map<File, List<Object[]>> policy = Collections.singletonMap(tabDir, Collections.singletonList(impRule));
        PgImpDataTool imp = new PgImpDataTool(tmp.newFolder(), policy, bean, 1, 100);
        imp.doImp();
        // A null error message is the helper's success check, so tests that expect failure build
        // the import tool themselves.
        assertNull(imp.getErrMsg());
        return tabDir;
    }

    @Test
    public void constantOnExportExpressionOnImport() throws Exception {
        JdbcBean bean = TestDb.newPgSchema("h_mask");
        TestDb.exec(bean, "create table t (id int, name varchar(20), phone varchar(20))",
                "insert into t values (1, 'ann', '13800001111'), (2, 'bob', null)");
        File tabDir = expAndImp(bean, Collections.singletonMap("t", Collections.singletonMap("phone", new Object[] { BuzType.constant, "***" })),
                new Object[] { 2, BuzType.expression, "upper(?) || '#'" });
        // 空值不脱敏
        assertEquals("1,ann,***\n2,bob,____null\n", FileUtils.readFileToString(new File(tabDir, "1.csv"), "UTF-8"));
        // The rule targets column 2, name: 'ann' goes through upper(?) || '#' to 'ANN#'. The phone
        // keeps the exported ***.
        assertEquals(Arrays.asList("1|ANN#|***", "2|BOB#|-"), TestDb.column(bean, "select id || '|' || name || '|' || coalesce(phone, '-') from t order by id"));
    }

    @Test
    public void blobMaskOnImport() throws Exception {
        JdbcBean bean = TestDb.newPgSchema("h_mask_lob");
        String hex = "000102030405060708090a0b";
        TestDb.exec(bean, "create table t (id int, data bytea)", "insert into t values (1, '\\x" + hex + "')");
        // An empty export rule map masks nothing on export. The import rule targets column 2,
        // data, with parameter 2.
        expAndImp(bean, Collections.emptyMap(), new Object[] { 2, BuzType.blob, "2" });
        String masked = TestDb.column(bean, "select encode(data, 'hex') from t").get(0);
        // 前2个字节保留,其余脱敏,长度不变
        assertEquals(hex.substring(0, 4), masked.substring(0, 4));
        assertEquals(hex.length(), masked.length());
        assertNotEquals(hex, masked);
    }

    @Test
    public void badMaskRuleSkipsTable() throws Exception {
        JdbcBean bean = TestDb.newPgSchema("mask_bad");
        TestDb.exec(bean, "create table t (id int, data bytea)", "insert into t values (1, '\\x0102')");
        File dump = tmp.newFolder();
        new PgExpMDataTool(bean, dump, Arrays.asList("t"), 100, 100, 1).expData();
        TestDb.exec(bean, "truncate t");
        // The parameter 2x is not a whole number, unlike the 2 accepted in blobMaskOnImport.
        Object[] rule = { 2, BuzType.blob, "2x" };
        PgImpDataTool imp = new PgImpDataTool(tmp.newFolder(), Collections.singletonMap(new File(dump, DirNameUtil.toDirName("t")),
                Collections.singletonList(rule)), bean, 1, 100);
        imp.doImp();
        // The import reports an error and loads no rows into t, rather than loading them unmasked.
        assertNotNull(imp.getErrMsg());
        assertEquals("0", TestDb.column(bean, "select count(*) from t").get(0));
    }

    /** 总是失败的csv(主键冲突)重做几次后放弃,连不上库时不建线程:导入都会结束 */
    @Test(timeout = 60_000)
    public void failingImportEnds() throws Exception {
        JdbcBean bean = TestDb.newPgSchema("dead_conn");
        TestDb.exec(bean, "create table t (id int primary key)", "insert into t select generate_series(1, 3)");
        File dump = tmp.newFolder();
        new PgExpMDataTool(bean, dump, Arrays.asList("t"), 2, 100, 1).expData();
        // On the first pass the password is correct, but t was never truncated, so every row
        // conflicts on its primary key and the import keeps failing. On the second pass the wrong
        // password stops any connection. Both passes must still end DONE with an error, and the
        // 60-second timeout catches a hang.
        for (String password : new String[]{bean.getPassword(), "wrong"}) {
            bean.setPassword(password);
            PgImpDataTool imp = new PgImpDataTool(tmp.newFolder(), Collections.singleton(new File(dump, DirNameUtil.toDirName("t"))), bean, 1);
            imp.doImp();
            assertEquals(JobStatus.DONE, imp.getStatus());
            assertNotNull(imp.getErrMsg());
        }
    }

    @Test
    public void maskFilesAreDistinct() throws Exception {
        Set<File> files = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            // Each file is deleted before the next call, so names must stay distinct even when
            // earlier files are gone. HashSet compares File paths, so 20 entries means 20
            // different paths.
            File f = AbsImpCsv.getMaskDatFile();
            files.add(f);
            f.delete();
        }
        assertEquals(20, files.size());
    }
}
