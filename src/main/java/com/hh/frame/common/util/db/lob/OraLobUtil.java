package com.hh.frame.common.util.db.lob;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 导入时把数据文件(.dat)中的一段绑定为BLOB/CLOB参数。
 * 返回的流要保持可读直到executeBatch之后,由调用方关闭。
 */
public final class OraLobUtil {

    private OraLobUtil() {
    }

    /**
     * 绑定datPath中[pos, pos+len)的字节为二进制流参数
     */
    public static InputStream setBlob(PreparedStatement ps, int index, String datPath, Long pos, Long len)
            throws SQLException {
        return bindBinary(ps, index, datPath, pos, len);
    }

    /**
     * 绑定datPath中[pos, pos+len)的UTF-8字节(LobDbRead.reader2File写入)解码后的文本为字符流参数,长度按字符数传入(不超过字节数,故在int范围内)
     */
    public static Reader setClob(PreparedStatement ps, int index, String datPath, Long pos, Integer len)
            throws SQLException, IOException {
        int chars = 0;
        try (Reader counter = utf8Reader(datPath, pos, len)) {
            char[] buf = new char[8192];
            int n;
            while ((n = counter.read(buf)) != -1) {
                chars += n;
            }
        }
        Reader reader = utf8Reader(datPath, pos, len);
        ps.setCharacterStream(index, reader, chars);
        return reader;
    }

    /**
     * 绑定二进制流参数,长度在int范围内时用兼容性最好的int长度版本
     */
    static InputStream bindBinary(PreparedStatement ps, int index, String datPath, long pos, long len)
            throws SQLException {
        InputStream in = new RafInputStream(datPath, pos, len);
        if (len <= Integer.MAX_VALUE) {
            ps.setBinaryStream(index, in, (int) len);
        } else {
            ps.setBinaryStream(index, in, len);
        }
        return in;
    }

    private static Reader utf8Reader(String datPath, long pos, long len) {
        return new BufferedReader(new InputStreamReader(new RafInputStream(datPath, pos, len), StandardCharsets.UTF_8));
    }
}
