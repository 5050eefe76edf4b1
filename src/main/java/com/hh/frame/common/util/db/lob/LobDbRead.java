/*
 * Appends LOB content to a data file and reports where it went: binary streams as raw bytes,
 * character streams as writeUTF segments. Each write first seeks to the file's current length,
 * then stores the new end in curPos for getCurPos. The caller must call close to release the file.
 */
package com.hh.frame.common.util.db.lob;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;

/**
 * 导出时把LOB内容写入数据文件(.dat),csv中记录"起始位置_长度",CLOB的长度是writeUTF的段数。
 * 每次都追加写到文件当前末尾并立即落盘,因为PgLobUtil会在两次写入之间按位置直接写同一个文件。
 */
public class LobDbRead {

    private final RandomAccessFile raf;
    /**
     * End of the last write by this instance; it starts at the constructor's startPos and is never
     * read back from the file.
     */
    private long curPos;

    /**
     * @param datFile  数据文件,不存在则创建
     * @param startPos 起始位置
     */
    public LobDbRead(File datFile, long startPos) throws IOException {
        this.raf = new RandomAccessFile(datFile, "rw");
        this.curPos = startPos;
    }

    /**
     * 字节流写入文件末尾
     *
     * @return 写入的字节数,流为null时返回-1
     */
    public long writeStream2File(InputStream in) throws IOException {
        if (in == null) {
            return -1;
        }
        try {
            // The returned length is measured from the end found here, not from curPos.
            long start = seekEnd();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                raf.write(buf, 0, n);
            }
            curPos = raf.getFilePointer();
            return curPos - start;
        } finally {
            // The stream is closed even when writing fails.
            in.close();
        }
    }

    /**
     * 字符流按段写入文件末尾,每段最多8192个字符,用writeUTF写(2字节长度加modified UTF-8),导入时按段数readUTF读回
     *
     * @return 写入的段数,空文本为0,流为null时返回-1
     */
    public int reader2File(Reader reader) throws IOException {
        if (reader == null) {
            return -1;
        }
        try {
            seekEnd();
            int times = 0;
            // 8192 chars encode to at most 24576 bytes in modified UTF-8, below writeUTF's
            // 65535-byte limit, so a segment never overflows.
            char[] buf = new char[8192];
            int n;
            while ((n = reader.read(buf)) != -1) {
                // Zero-length reads add no empty segment, so the count matches the readUTF calls
                // needed; 20000 chars give at least three segments.
                if (n > 0) {
                    raf.writeUTF(new String(buf, 0, n));
                    times++;
                }
            }
            curPos = raf.getFilePointer();
            return times;
        } finally {
            reader.close();
        }
    }

    /**
     * CirroData的CLOB字符流写入文件,格式与reader2File相同
     */
    public int cirrReader2File(Reader reader) throws IOException {
        return reader2File(reader);
    }

    /**
     * 最后一次写入之后的位置
     */
    public long getCurPos() {
        return curPos;
    }

    public void close() throws IOException {
        raf.close();
    }

    /**
     * Returns the end position so callers can work out the written length.
     */
    private long seekEnd() throws IOException {
        long end = raf.length();
        raf.seek(end);
        return end;
    }
}
