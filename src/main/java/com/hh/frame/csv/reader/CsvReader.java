/*
 * Configures one fastcsv reader and opens a parser on each file passed to parse.
 */
package com.hh.frame.csv.reader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * CSV读取器,默认格式:逗号分隔,双引号包围,无表头,空行读作一个空字段(委托fastcsv)
 */
public class CsvReader {

    private final de.siegmar.fastcsv.reader.CsvReader reader = new de.siegmar.fastcsv.reader.CsvReader();

    public CsvReader() {
        // Keeping empty rows means a blank line reaches CsvRow as a row of its own instead of
        // being skipped.
        reader.setSkipEmptyRows(false);
    }

    /**
     * 打开文件逐行解析,用完需close
     */
    public CsvParser parse(File file, Charset charset) throws IOException {
        return new CsvParser(reader.parse(file, charset));
    }
}
