/*
 * Holds one fastcsv writer with default settings and opens a CsvAppender on each file passed to
 * append. The caller closes each appender.
 */
package com.hh.frame.csv.writer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * CSV写入器,默认格式:逗号分隔,必要时双引号包围,系统换行符(委托fastcsv)
 */
public class CsvWriter {

    private final de.siegmar.fastcsv.writer.CsvWriter writer = new de.siegmar.fastcsv.writer.CsvWriter();

    public CsvWriter() {
    }

    /**
     * 新建或清空文件后逐字段写入,用完需close
     */
    public CsvAppender append(File file, Charset charset) throws IOException {
        return new CsvAppender(writer.append(file, charset));
    }
}
