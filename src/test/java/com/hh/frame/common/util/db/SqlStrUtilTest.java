package com.hh.frame.common.util.db;

import static org.junit.Assert.assertEquals;

import com.hh.frame.common.base.DBTypeEnum;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 导出SQL文件的解析:对象块,包含/排除,去掉最后的分号
 */
public class SqlStrUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File sqlFile() throws Exception {
        File file = new File(tmp.getRoot(), "obj.sql");
        // Each block starts with a "----------NAME----------" header and ends with a "/" line. The
        // header name, case kept, becomes the map key.
        FileUtils.write(file, "----------T1----------\ncreate table t1 (a int);\n/\n"
                + "----------P1----------\ncreate procedure p1() begin\n  select 1;\nend;\n/\n"
                + "----------t3----------\ncreate view t3 as select ';' as x;\n/\n", StandardCharsets.UTF_8);
        return file;
    }

    private static String names(List<Map<String, String>> list) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> map : list) {
            // Each map holds one entry, name to SQL.
            sb.append(map.keySet().iterator().next()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void parsesBlocksInFileOrder() throws Exception {
        // false keeps the trailing semicolon.
        List<Map<String, String>> list = SqlStrUtil.file2SqlListMap(sqlFile(), null, null, false);
        assertEquals("T1 P1 t3", names(list));
        assertEquals("create procedure p1() begin\n  select 1;\nend;", list.get(1).get("P1"));
    }

    @Test
    public void removesOnlyTheLastSemicolon() throws Exception {
        List<Map<String, String>> list = SqlStrUtil.file2SqlListMap(sqlFile(), null, null, true);
        // The inner "select 1;" stays; only the semicolon after "end" is removed.
        assertEquals("create procedure p1() begin\n  select 1;\nend", list.get(1).get("P1"));
        assertEquals("create view t3 as select ';' as x", list.get(2).get("t3"));
    }

    @Test
    public void includeAndExcludeIgnoreCase() throws Exception {
        // Names match regardless of case, but results keep the case from the file.
        assertEquals("T1 t3", names(SqlStrUtil.file2SqlListMap(sqlFile(), Arrays.asList("t1", "T3"), null, true)));
        // An empty include list filters nothing.
        assertEquals("t3", names(SqlStrUtil.file2SqlListMap(sqlFile(), Collections.emptyList(), Arrays.asList("p1", "t1"), true)));
        // Exclude wins when a name is in both lists.
        assertEquals("T1", names(SqlStrUtil.file2SqlListMap(sqlFile(), Arrays.asList("t1", "p1"), Arrays.asList("P1"), true)));
    }

    /** Kingbase的导出工具按输入的大小写查模式,不能转成大写 */
    @Test
    public void properObjNameFoldsByDbType() {
        assertEquals("public", SqlStrUtil.toProperDbObjName("public", DBTypeEnum.kingbase));
        assertEquals("SCOTT", SqlStrUtil.toProperDbObjName("scott", DBTypeEnum.oracle));
        assertEquals("abc", SqlStrUtil.toProperDbObjName("ABC", DBTypeEnum.pgsql));
        // Quotes are stripped and the case inside them is kept.
        assertEquals("Mixed", SqlStrUtil.toProperDbObjName("\"Mixed\"", DBTypeEnum.oscar));
    }
}
