/*
 * Reads text from a .dat file, starting at a byte offset, as a given number of consecutive
 * segments in the length-prefixed modified UTF-8 form that readUTF expects.
 */
package com.hh.frame.common.util.db.lob;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 导入时从数据文件(.dat)读取LOB内容
 */
public class LobUtil {

    /**
     * 读取LobDbRead.reader2File写入的文本
     *
     * @param datFile 数据文件
     * @param pos     起始位置(字节)
     * @param times   段数,每段用readUTF读
     */
    public static String getStringFromFile(File datFile, Long pos, Integer times) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (RandomAccessFile raf = new RandomAccessFile(datFile, "r")) {
            raf.seek(pos);
            for (int i = 0; i < times; i++) {
                // Each readUTF reads a two-byte length and then that many bytes; reading past the
                // end of the file throws EOFException. times of 0 returns an empty string.
                sb.append(raf.readUTF());
            }
        }
        return sb.toString();
    }
}
