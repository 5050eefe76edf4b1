package com.hh.frame.common.util.db.lob;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * 导入时从数据文件(.dat)读取LOB内容
 */
public final class LobUtil {

    private LobUtil() {
    }

    /**
     * 读取LobDbRead.reader2File写入的文本
     *
     * @param datFile 数据文件
     * @param pos     起始位置(字节)
     * @param len     长度(UTF-8字节数)
     */
    public static String getStringFromFile(File datFile, Long pos, Integer len) throws IOException {
        byte[] bytes = new byte[len];
        try (RandomAccessFile raf = new RandomAccessFile(datFile, "r")) {
            raf.seek(pos);
            raf.readFully(bytes);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
