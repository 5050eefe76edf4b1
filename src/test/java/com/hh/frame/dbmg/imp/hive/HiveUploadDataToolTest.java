package com.hh.frame.dbmg.imp.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.dbmg.base.DirNameUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 上传数据:导出目录下各表的csv文件(tmp.csv除外)复制到文件系统URI下的 目标目录/表名/ 中(本地file://代替HDFS);装载数据的出错记入日志
 */
public class HiveUploadDataToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void uploadsCsvFilesPerTable() throws Exception {
        File dump = tmp.newFolder("dump");
        File t1 = new File(dump, DirNameUtil.toDirName("t_one"));
        File t2 = new File(dump, DirNameUtil.toDirName("Mixed"));
        FileUtils.write(new File(t1, "1.csv"), "1,a\n", StandardCharsets.UTF_8);
        FileUtils.write(new File(t1, "2.csv"), "2,b\n", StandardCharsets.UTF_8);
        FileUtils.write(new File(t1, "tmp.csv"), "x\n", StandardCharsets.UTF_8);
        FileUtils.write(new File(t2, "1.csv"), "3,c\n", StandardCharsets.UTF_8);
        File fsRoot = tmp.newFolder("hdfs");

        HiveUploadDataTool tool = new HiveUploadDataTool(new HashSet<>(Arrays.asList(t1, t2)), "/warehouse/db1", new Configuration(),
                false, "file://" + fsRoot.getAbsolutePath());
        tool.doImp();

        // The whole info text is the assertion message, so a failure shows the tool's full log.
        assertNull(tool.getInfo().toString(), tool.getInfo().getLastErrMsg());
        assertEquals(JobStatus.DONE, tool.getStatus());
        File dest = new File(fsRoot, "warehouse/db1");
        assertEquals("1,a\n", FileUtils.readFileToString(new File(dest, "t_one/1.csv"), StandardCharsets.UTF_8));
        assertEquals("2,b\n", FileUtils.readFileToString(new File(dest, "t_one/2.csv"), StandardCharsets.UTF_8));
        // tmp.csv is skipped while every other CSV in the directory is copied.
        assertFalse(new File(dest, "t_one/tmp.csv").exists());
        // The destination folder is named Mixed, keeping the capital letter of the table name.
        assertEquals("3,c\n", FileUtils.readFileToString(new File(dest, "Mixed/1.csv"), StandardCharsets.UTF_8));
    }

    @Test
    public void failedUploadEndsDone() throws Exception {
        File t1 = new File(tmp.newFolder("dump"), DirNameUtil.toDirName("t_one"));
        FileUtils.write(new File(t1, "1.csv"), "1,a\n", StandardCharsets.UTF_8);
        File fsRoot = tmp.newFolder("hdfs");
        // 目标目录处已有同名文件,建目录失败
        FileUtils.write(new File(fsRoot, "warehouse/db1"), "x", StandardCharsets.UTF_8);
        HiveUploadDataTool tool = new HiveUploadDataTool(new HashSet<>(Arrays.asList(t1)), "/warehouse/db1", new Configuration(),
                false, "file://" + fsRoot.getAbsolutePath());
        tool.doImp();
        // The failed copy is recorded in the info log rather than thrown out of doImp, and the job
        // still reaches DONE.
        assertNotNull(tool.getInfo().getLastErrMsg());
        assertEquals(JobStatus.DONE, tool.getStatus());
    }

    @Test
    public void failedLoadIsLogged() throws Exception {
        File t1 = new File(tmp.newFolder("dump"), DirNameUtil.toDirName("t_one"));
        FileUtils.write(new File(t1, "1.csv"), "1,a\n", StandardCharsets.UTF_8);
        // 内存HSQLDB代替Hive,不认识load data语句,装载报错
        HiveLoadDataTool tool = new HiveLoadDataTool(new HashSet<>(Arrays.asList(t1)), DriverManager.getConnection("jdbc:hsqldb:mem:hive_load", "SA", ""),
                "/warehouse/db1", "hdfs://nn");
        // The failed load is only logged, and the tool still ends DONE.
        tool.doImp();
        assertNotNull(tool.getInfo().getLastErrMsg());
        assertEquals(JobStatus.DONE, tool.getStatus());
    }
}
