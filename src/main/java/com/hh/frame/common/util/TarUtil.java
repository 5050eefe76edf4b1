/*
 * Extracts a plain or gzip-compressed tar archive into a directory by walking its 512-byte header
 * blocks. Each header gives a name, an octal size and a type byte. Regular files are copied out
 * through copy, and the padding after them is skipped. Directories are created, and other entry
 * types are skipped over. Every target must resolve inside the destination, or extraction stops
 * with an IOException.
 */
package com.hh.frame.common.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

/**
 * tar包解压工具(ustar格式)
 */
public class TarUtil {
    private static final int BLOCK = 512;

    /**
     * 把tar包解压到destDir
     *
     * @param tarFile tar包
     * @param destDir 目标目录
     * @param gzip    是否为gzip压缩的tar包(.tar.gz)
     */
    public static void unTar(File tarFile, File destDir, boolean gzip) throws IOException {
        // The trailing separator makes the prefix test exact: /data/out/ does not accept
        // /data/out2/x.
        String destPath = destDir.getCanonicalPath() + File.separator;
        try (InputStream fin = new BufferedInputStream(new FileInputStream(tarFile));
             DataInputStream in = new DataInputStream(gzip ? new GZIPInputStream(fin) : fin)) {
            byte[] header = new byte[BLOCK];
            while (true) {
                try {
                    // A stream that ends, even in the middle of a header, simply ends extraction.
                    in.readFully(header);
                } catch (EOFException e) {
                    break;
                }
                if (header[0] == 0) {// 全零块表示结束
                    break;
                }
                String name = str(header, 0, 100);
                String prefix = str(header, 345, 155);
                // The prefix field is joined only when the magic field reads exactly ustar; a
                // magic of ustar followed by a space does not match.
                if (!prefix.isEmpty() && "ustar".equals(str(header, 257, 6))) {
                    name = prefix + "/" + name;
                }
                // Size is octal text, and the leading "0" turns an empty field into 0. Example:
                // 00000001750 is 1000 bytes, so padded becomes 1024.
                long size = Long.parseLong("0" + str(header, 124, 12).trim(), 8);
                char type = (char) header[156];
                long padded = (size + BLOCK - 1) / BLOCK * BLOCK;
                File target = new File(destDir, name);
                // Canonical paths resolve .. and links, so an entry such as ../x is rejected
                // before anything is written.
                if (!(target.getCanonicalPath() + File.separator).startsWith(destPath)) {
                    throw new IOException("tar包中的路径超出目标目录:" + name);
                }
                if (type == '5') {
                    target.mkdirs();
                } else if (type == '0' || type == 0 || type == '7') {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = Files.newOutputStream(target.toPath())) {
                        copy(in, out, size);
                    }
                    // Skips the padding up to the next 512-byte boundary: 24 bytes in the
                    // 1000-byte example.
                    in.skipNBytes(padded - size);
                    continue;
                }
                in.skipNBytes(padded);// 链接等其它类型跳过
            }
        }
    }

    /**
     * Reads a NUL-terminated field of at most len bytes as UTF-8; a field that fills all len bytes
     * has no terminator.
     */
    private static String str(byte[] buf, int off, int len) {
        int end = off;
        while (end < off + len && buf[end] != 0) {
            end++;
        }
        return new String(buf, off, end - off, StandardCharsets.UTF_8);
    }

    /**
     * Copies exactly size bytes, so it never reads into the next header; a stream that ends first
     * raises EOFException.
     */
    private static void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buf = new byte[8192];
        while (size > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, size));
            if (n < 0) {
                throw new EOFException("tar包不完整");
            }
            out.write(buf, 0, n);
            size -= n;
        }
    }
}
