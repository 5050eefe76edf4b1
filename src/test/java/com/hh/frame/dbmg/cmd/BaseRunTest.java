package com.hh.frame.dbmg.cmd;

import static org.junit.Assert.assertEquals;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * -j参数:URL模板的变量替换,以及URL到数据库类型和驱动类的对应
 */
public class BaseRunTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void assertJdbc(String type, String url, DBTypeEnum dbType, String driver) throws Exception {
        new ImpMain().dealArgs(new String[]{"-j", type + ":h1:1234:db1:u:p:s", "-d", tmp.getRoot().getAbsolutePath()});
        assertEquals(url, BaseRun.jdbcBean.getDbUrl());
        assertEquals(dbType, DriverUtil.getDbType(BaseRun.jdbcBean));
        assertEquals(driver, BaseRun.jdbcBean.getClazz());
        assertEquals("s", BaseRun.jdbcBean.getSchema());
    }

    @Test
    public void urlTemplatesMapToTypeAndDriver() throws Exception {
        assertJdbc("oracle", "jdbc:oracle:thin:@h1:1234/db1", DBTypeEnum.oracle, "oracle.jdbc.OracleDriver");
        assertJdbc("mysql", "jdbc:mysql://h1:1234/db1?zeroDateTimeBehavior=CONVERT_TO_NULL&rewriteBatchedStatements=true"
                + "&useCursorFetch=true&serverTimezone=Asia/Shanghai", DBTypeEnum.mysql, "com.mysql.cj.jdbc.Driver");
        assertJdbc("pgsql", "jdbc:postgresql://h1:1234/db1", DBTypeEnum.pgsql, "org.postgresql.Driver");
        assertJdbc("sqlserver", "jdbc:sqlserver://h1:1234;DatabaseName=db1", DBTypeEnum.sqlserver,
                "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        assertJdbc("mongodb", "mongodb://h1:1234/db1", DBTypeEnum.mongodb, null);
        assertJdbc("mariadb", "jdbc:mariadb://h1:1234/db1", DBTypeEnum.mariadb, "org.mariadb.jdbc.Driver");
        assertJdbc("hhdb", "jdbc:hhdbsql://h1:1234/db1", DBTypeEnum.hhdb, "org.hhdbsql.Driver");
    }

    @Test
    public void unknownUrlHasNoType() {
        assertEquals(null, DriverUtil.getDbTypeByUrl("jdbc:unknown://h/db"));
    }
}
