/*
 * Binds a byte range of a .dat file as a binary parameter through OraLobUtil.bindBinary.
 */
package com.hh.frame.common.util.db.lob;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 神通数据库导入时把数据文件(.dat)中的一段绑定为BLOB参数,返回的流由调用方在提交后关闭
 */
public class OscarLobUtil {

    /**
     * 绑定datPath中[pos, pos+len)的字节为二进制流参数
     */
    public static InputStream setBlob(PreparedStatement ps, int index, String datPath, Long pos, Integer len)
            throws SQLException {
        // len is an Integer widened to long, so this always takes bindBinary's int-length
        // overload.
        return OraLobUtil.bindBinary(ps, index, datPath, pos, len);
    }
}
