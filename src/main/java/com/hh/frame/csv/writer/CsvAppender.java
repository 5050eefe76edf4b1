/*
 * Wraps a fastcsv appender so callers write a file field by field, call endLine after each row,
 * and close it when done. Instances come from CsvWriter.append, since the constructor is
 * package-private.
 */
package com.hh.frame.csv.writer;

import java.io.Closeable;
import java.io.IOException;

/**
 * CSV逐字段追加写入(委托fastcsv),null按空字段写出
 */
public class CsvAppender implements Closeable {

    private final de.siegmar.fastcsv.writer.CsvAppender appender;

    CsvAppender(de.siegmar.fastcsv.writer.CsvAppender appender) {
        this.appender = appender;
    }

    public void appendField(String value) throws IOException {
        appender.appendField(value);
    }

    /**
     * 结束当前行
     */
    public void endLine() throws IOException {
        appender.endLine();
    }

    @Override
    public void close() throws IOException {
        appender.close();
    }
}
