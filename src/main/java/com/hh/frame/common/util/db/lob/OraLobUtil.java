/*
 * Binds byte ranges of a .dat file to PreparedStatement parameters. setBlob streams raw bytes
 * through RafInputStream. setClob first reads all of the text into memory via LobUtil, then binds
 * a reader over it. OscarLobUtil shares bindBinary.
 */
package com.hh.frame.common.util.db.lob;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 导入时把数据文件(.dat)中的一段绑定为BLOB/CLOB参数。
 * 返回的流要保持可读直到executeBatch之后,由调用方关闭。
 */
public class OraLobUtil {

    /**
     * 绑定datPath中[pos, pos+len)的字节为二进制流参数
     */
    public static InputStream setBlob(PreparedStatement ps, int index, String datPath, Long pos, Long len)
            throws SQLException {
        return bindBinary(ps, index, datPath, pos, len);
    }

    /**
     * 绑定datPath中pos处LobDbRead.reader2File写入的times段文本为字符流参数
     */
    public static Reader setClob(PreparedStatement ps, int index, String datPath, Long pos, Integer times)
            throws SQLException, IOException {
        String text = LobUtil.getStringFromFile(new File(datPath), pos, times);
        Reader reader = new StringReader(text);
        // The length is the string's char count, which is what setCharacterStream takes; a
        // 3-character text binds length 3 whatever its byte size.
        ps.setCharacterStream(index, reader, text.length());
        return reader;
    }

    /**
     * 绑定二进制流参数,长度在int范围内时用兼容性最好的int长度版本
     */
    static InputStream bindBinary(PreparedStatement ps, int index, String datPath, long pos, long len)
            throws SQLException {
        InputStream in = new RafInputStream(datPath, pos, len);
        // Lengths up to Integer.MAX_VALUE use the int overload. Larger ones, e.g. 3,000,000,000,
        // use the long overload.
        if (len <= Integer.MAX_VALUE) {
            ps.setBinaryStream(index, in, (int) len);
        } else {
            ps.setBinaryStream(index, in, len);
        }
        return in;
    }
}
