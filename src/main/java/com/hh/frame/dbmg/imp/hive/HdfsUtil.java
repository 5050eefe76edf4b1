package com.hh.frame.dbmg.imp.hive;

import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * HDFS文件操作工具
 */
public class HdfsUtil {

    /**
     * 创建目录(包括不存在的父目录)
     *
     * @param conf  hadoop配置
     * @param fsUri 文件系统地址,如 hdfs://host:8020
     * @param path  要创建的目录
     */
    public static void makeDir(Configuration conf, String fsUri, String path) throws Exception {
        FileSystem fs = FileSystem.get(URI.create(fsUri), conf);
        if (!fs.mkdirs(new Path(path))) {
            throw new Exception("创建HDFS目录失败:" + path);
        }
    }

    /**
     * 上传本地文件到目标目录,同名文件覆盖
     *
     * @param conf      hadoop配置
     * @param fsUri     文件系统地址
     * @param localPath 本地文件路径
     * @param destDir   目标目录
     */
    public static void uploadFile(Configuration conf, String fsUri, String localPath, String destDir) throws Exception {
        FileSystem fs = FileSystem.get(URI.create(fsUri), conf);
        fs.copyFromLocalFile(false, true, new Path(localPath), new Path(destDir));
    }
}
