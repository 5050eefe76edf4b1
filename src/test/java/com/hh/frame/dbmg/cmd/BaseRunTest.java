/*
 * Checks the command-line -j option and job naming. assertJdbc gives ImpMain.dealArgs a
 * colon-separated spec and reads the result from the static BaseRun.jdbcBean, which every call
 * overwrites, so each assertion must directly follow the call that set it. One test maps each type
 * keyword to its URL, detected type and driver class. Another points exports at a closed loopback
 * port and expects every job to fail with a connection error, not a NullPointerException. The last
 * checks JobBean's default job name.
 */
package com.hh.frame.dbmg.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbmg.ExpAllTool;
import com.hh.frame.dbmg.TestDb;
import com.hh.frame.dbmg.job.AbrJob;
import com.hh.frame.dbmg.job.base.DbObjEnum;
import com.hh.frame.dbmg.job.base.JobBean;
import com.hh.frame.dbmg.job.base.JobEnum;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * -j参数:URL模板的变量替换,以及URL到数据库类型和驱动类的对应;任务名的取值
 */
public class BaseRunTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void assertJdbc(String type, String url, DBTypeEnum dbType, String driver) throws Exception {
        // In the spec, h1, 1234 and db1 reappear in the URL, and s becomes the schema; -d supplies
        // the directory argument.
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
        // The mongodb type maps to no JDBC driver class, so the expected class is null.
        assertJdbc("mongodb", "mongodb://h1:1234/db1", DBTypeEnum.mongodb, null);
        assertJdbc("mariadb", "jdbc:mariadb://h1:1234/db1", DBTypeEnum.mariadb, "org.mariadb.jdbc.Driver");
        assertJdbc("hhdb", "jdbc:hhdbsql://h1:1234/db1", DBTypeEnum.hhdb, "org.hhdbsql.Driver");
        assertJdbc("kingbase", "jdbc:kingbase8://h1:1234/db1", DBTypeEnum.kingbase, "com.kingbase8.Driver");
        assertJdbc("informix", "jdbc:informix-sqli://h1:1234/db1:DELIMIDENT=y", DBTypeEnum.informix, "com.informix.jdbc.IfxDriver");
    }

    @Test
    public void kingbaseAndInformixExportReachTheConnection() throws Exception {
        int port;
        // Binding port 0 finds a free port; closing the socket leaves nothing listening there, so
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        for (String type : new String[]{"kingbase", "informix"}) {
            // dealArgs refills the static BaseRun.jdbcBean, which the tool reads on the next line.
            new ExpMain().dealArgs(new String[]{"-j", type + ":127.0.0.1:" + port + ":db1:u:p:s", "-d", tmp.getRoot().getAbsolutePath()});
            ExpAllTool tool = new ExpAllTool(BaseRun.jdbcBean, tmp.newFolder().getAbsolutePath());
            tool.startRun(new ArrayList<>());
            TestDb.waitDone(tool);
            // Four jobs are expected, and each must record its own error whose log names the
            // address and says the connection was refused.
            assertEquals(4, tool.getMgJobList().size());
            for (AbrJob job : tool.getMgJobList()) {
                String log = job.getLogBean().toString();
                // A non-null error with no NullPointerException in the log shows the job failed on
                // the connection itself, not on a null value.
                assertTrue(log, job.getErrMsg() != null && !log.contains("NullPointerException"));
                assertTrue(log, log.contains("127.0.0.1:" + port) && log.contains("refused"));
            }
        }
    }

    @Test
    public void jobNameWithoutNameOrObject() {
        // With only an object and no name, the job name falls back to the object's display name;
        // with neither, it is null.
        assertEquals(DbObjEnum.DATA.getDisplayName(), new JobBean(JobEnum.exp, DbObjEnum.DATA).getJobName());
        assertNull(new JobBean(JobEnum.oraobj_compile).getJobName());
    }
}
