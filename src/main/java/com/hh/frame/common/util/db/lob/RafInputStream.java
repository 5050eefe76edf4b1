/*
 * An InputStream over a fixed byte range of a file that opens the file only on the first real
 * read. pos and remain advance with each read. The file is released by close, or by the first read
 * after the range is used up.
 */
package com.hh.frame.common.util.db.lob;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 读取文件中从pos开始的len个字节的输入流。
 * 第一次读时才打开文件,读完或close时释放,批量插入时大量未读的流不占文件句柄。
 */
public class RafInputStream extends InputStream {

    private final String path;
    private long pos;
    private long remain;
    private RandomAccessFile raf;

    public RafInputStream(String path, long pos, long len) {
        this.path = path;
        this.pos = pos;
        this.remain = len;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masks the byte to 0-255 so that a 0xFF byte is not taken for end of stream.
        return read(b, 0, 1) == 1 ? (b[0] & 0xff) : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A zero-length read returns 0 without opening the file, as InputStream requires.
        if (len == 0) {
            return 0;
        }
        if (remain <= 0) {
            close();
            return -1;
        }
        if (raf == null) {
            raf = new RandomAccessFile(path, "r");
            raf.seek(pos);
        }
        // The cast cannot overflow because the minimum never exceeds len, which is an int.
        int n = raf.read(b, off, (int) Math.min(len, remain));
        if (n < 0) {
            throw new IOException("数据文件" + path + "在位置" + pos + "处提前结束,还差" + remain + "字节");
        }
        pos += n;
        remain -= n;
        return n;
    }

    @Override
    public void close() throws IOException {
        // Zeroing remain makes later reads return -1 instead of reopening the file.
        remain = 0;
        if (raf != null) {
            raf.close();
            raf = null;
        }
    }
}
