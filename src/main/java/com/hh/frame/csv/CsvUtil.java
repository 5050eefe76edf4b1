/*
 * Reads a whole CSV file into memory as a list of rows, each a list of field strings, using the
 * defaults of this package's CsvReader.
 */
package com.hh.frame.csv;

import com.hh.frame.csv.reader.CsvParser;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * CSV工具
 */
public class CsvUtil {

    /**
     * 读出CSV文件的所有行
     *
     * @param file    csv文件
     * @param charset 字符集名称,空串表示UTF-8
     */
    public static List<List<String>> csv2Data(File file, String charset) throws IOException {
        // A null or empty charset means UTF-8. An unknown name makes Charset.forName throw before
        // the file is opened.
        Charset cs = charset == null || charset.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charset);
        List<List<String>> data = new ArrayList<>();
        try (CsvParser parser = new CsvReader().parse(file, cs)) {
            // Rows are added in file order until nextRow returns null. try-with-resources closes
            // the parser even if reading fails.
            for (CsvRow row = parser.nextRow(); row != null; row = parser.nextRow()) {
                data.add(row.getFields());
            }
        }
        return data;
    }
}
