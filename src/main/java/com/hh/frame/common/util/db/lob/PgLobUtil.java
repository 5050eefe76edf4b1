/*
 * Writes PostgreSQL-family binary values, both bytea columns and large objects, into a data file
 * at an offset the caller chooses. It also binds a byte range of such a file back as a statement
 * parameter. Both large-object entry points go through oid2File, which reads with lo_get. Every
 * write path ends in stream2File, which writes at the given offset and closes the stream. The two
 * bind methods pass straight to OraLobUtil.bindBinary.
 */
package com.hh.frame.common.util.db.lob;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * PG系数据库(PostgreSQL、HHDB、Kingbase、神通)的bytea和大对象(oid)导出导入。
 * 导出时直接写入数据文件的指定位置,导入时把数据文件中的一段绑定为二进制流参数。
 */
public class PgLobUtil {

    /**
     * 把结果集中bytea列的内容写入datFile的seek处
     *
     * @return 写入的字节数,值为NULL时返回-1
     */
    public static long getBytea2File(ResultSet rs, int index, File datFile, long seek) throws SQLException, IOException {
        // getBinaryStream gives null for SQL NULL, which stream2File reports as -1.
        return stream2File(rs.getBinaryStream(index), datFile, seek);
    }

    /**
     * 把PostgreSQL大对象的内容写入datFile的seek处
     *
     * @return 写入的字节数
     */
    public static long getPGOid2File(Connection conn, long oid, File datFile, long seek) throws SQLException, IOException {
        // Identical to getHHOid2File: both run the same lo_get query.
        return oid2File(conn, oid, datFile, seek);
    }

    /**
     * 把HHDB大对象的内容写入datFile的seek处
     *
     * @return 写入的字节数
     */
    public static long getHHOid2File(Connection conn, long oid, File datFile, long seek) throws SQLException, IOException {
        return oid2File(conn, oid, datFile, seek);
    }

    /**
     * 绑定datPath中[pos, pos+len)的字节为bytea参数,返回的流由调用方在提交后关闭
     */
    public static InputStream setBlob(PreparedStatement ps, int index, String datPath, Long pos, Long len)
            throws SQLException {
        return OraLobUtil.bindBinary(ps, index, datPath, pos, len);
    }

    /**
     * 绑定datPath中[pos, pos+len)的字节为bytea参数(源端为Oracle RAW/LONG RAW),返回的流由调用方在提交后关闭
     */
    public static InputStream setRAW(PreparedStatement ps, int index, String datPath, Long pos, Long len)
            throws SQLException {
        return OraLobUtil.bindBinary(ps, index, datPath, pos, len);
    }

    /**
     * 用lo_get读出大对象内容(不要求关闭自动提交),大对象不存在时抛出SQLException
     */
    private static long oid2File(Connection conn, long oid, File datFile, long seek) throws SQLException, IOException {
        // Casting the bound long to oid lets the value be passed with setLong.
        try (PreparedStatement ps = conn.prepareStatement("select lo_get(cast(? as oid))")) {
            ps.setLong(1, oid);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // The single column is the bytea that lo_get returns.
                return stream2File(rs.getBinaryStream(1), datFile, seek);
            }
        }
    }

    /**
     * 把流写入文件的指定位置并关闭流
     *
     * @return 写入的字节数,流为null时返回-1
     */
    private static long stream2File(InputStream in, File datFile, long seek) throws IOException {
        if (in == null) {
            return -1;
        }
        // Mode rw creates the file when it is absent; nothing truncates it, so bytes outside the
        // written range stay as they were.
        try (InputStream is = in; RandomAccessFile raf = new RandomAccessFile(datFile, "rw")) {
            raf.seek(seek);
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                raf.write(buf, 0, n);
            }
            // Bytes written are the final pointer minus the start: seek 4096 plus 300 bytes gives
            // 4396 - 4096 = 300.
            return raf.getFilePointer() - seek;
        }
    }
}
