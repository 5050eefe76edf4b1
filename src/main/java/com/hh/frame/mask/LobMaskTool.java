package com.hh.frame.mask;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.util.db.lob.LobDbRead;
import com.hh.frame.common.util.db.lob.LobUtil;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 大字段脱敏工具:
 * <ul>
 * <li>clob: param规则同MaskTool的others(正则,为空时全部脱敏),按字符脱敏。</li>
 * <li>blob: param为保持不变的前导字节数(如文件头,为空时为0),其后每个字节替换为由种子、字节位置和原字节算出的字节,长度不变。</li>
 * </ul>
 * 导出时对流脱敏;导入时从数据文件读出"位置_长度"指定的内容(clob的长度是writeUTF段数),脱敏后按原格式追加到脱敏数据文件末尾并返回新的"位置_长度"。
 */
public class LobMaskTool {
    private final boolean isBlob;
    private final int seed;
    private final MaskTool clobTool;
    private long keepBytes;

    public LobMaskTool(String param, boolean isBlob, int seed) {
        this.isBlob = isBlob;
        this.seed = seed;
        // Built for BLOB too, but only the CLOB path uses it.
        this.clobTool = new MaskTool(BuzType.clob, seed, isBlob ? null : param);
        if (isBlob && StringUtils.isNotBlank(param)) {
            // For example, "16" leaves the first 16 bytes unchanged. A non-numeric param throws
            // NumberFormatException.
            keepBytes = Long.parseLong(param.trim());
        }
    }

    /**
     * 导出blob时对字节流脱敏,null返回null
     */
    public InputStream expInputStreamMask(InputStream value) {
        if (value == null) {
            return null;
        }
        return new FilterInputStream(value) {
            // Counts bytes from the start of the stream across both read methods. Import also
            // restarts at 0 per value, so export and import mask the same blob identically.
            private long pos = 0;

            @Override
            public int read() throws IOException {
                int b = in.read();
                // & 0xFF keeps the result in 0..255, so a masked byte is never read as -1, which
                // means end of stream.
                return b < 0 ? b : maskByte(pos++, b) & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // At end of stream n is -1, the loop does nothing, and -1 is passed on.
                int n = in.read(b, off, len);
                for (int i = 0; i < n; i++) {
                    b[off + i] = maskByte(pos++, b[off + i] & 0xFF);
                }
                return n;
            }
        };
    }

    /**
     * 导出clob时对字符流脱敏,null返回null
     */
    public Reader expReaderMask(Reader value) throws IOException {
        if (value == null) {
            return null;
        }
        try {
            // Reads the whole CLOB into memory. The source reader is closed even if masking fails.
            return new StringReader(clobTool.mask(IOUtils.toString(value)));
        } finally {
            value.close();
        }
    }

    /**
     * 导入时脱敏dat中posLen("位置_长度")指定的内容,追加到maskDat末尾
     *
     * @return 脱敏后内容在maskDat中的"位置_长度"
     */
    public String mask(File dat, File maskDat, String posLen) throws IOException {
        String[] posAndLen = posLen.split("_");
        if (!isBlob) {
            return appendText(maskDat, clobTool.mask(LobUtil.getStringFromFile(dat, Long.parseLong(posAndLen[0]), Integer.parseInt(posAndLen[1]))));
        }
        byte[] data = readBytes(dat, Long.parseLong(posAndLen[0]), Integer.parseInt(posAndLen[1]));
        for (int i = 0; i < data.length; i++) {
            // Positions restart at 0 for each value, matching expInputStreamMask.
            data[i] = maskByte(i, data[i] & 0xFF);
        }
        return appendBytes(maskDat, data);
    }

    private byte maskByte(long pos, int b) {
        return pos < keepBytes ? (byte) b : (byte) MaskTool.mix(seed, pos, b);
    }

    /**
     * 读取文件pos处的len个字节
     */
    static byte[] readBytes(File file, long pos, int len) throws IOException {
        byte[] data = new byte[len];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(pos);
            // Throws EOFException if the file ends before pos + len.
            raf.readFully(data);
        }
        return data;
    }

    /**
     * 文本按LobDbRead.reader2File的分段格式追加写入文件末尾,返回"位置_段数"
     */
    static synchronized String appendText(File file, String text) throws IOException {
        long pos = file.length();
        LobDbRead lobRead = new LobDbRead(file, pos);
        try {
            return pos + "_" + lobRead.reader2File(new StringReader(text));
        } finally {
            lobRead.close();
        }
    }

    /**
     * 追加写入文件末尾,返回"位置_长度"
     */
    static synchronized String appendBytes(File file, byte[] data) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long pos = raf.length();
            raf.seek(pos);
            raf.write(data);
            return pos + "_" + data.length;
        }
    }
}
