/*
 * Wraps a fastcsv parser so callers see this package's CsvRow. Instances come from
 * CsvReader.parse, since the constructor is package-private.
 */
package com.hh.frame.csv.reader;

import java.io.Closeable;
import java.io.IOException;

/**
 * CSV逐行解析器(委托fastcsv)
 */
public class CsvParser implements Closeable {

    private final de.siegmar.fastcsv.reader.CsvParser parser;

    CsvParser(de.siegmar.fastcsv.reader.CsvParser parser) {
        this.parser = parser;
    }

    /**
     * 读取下一行,读完时返回null
     */
    public CsvRow nextRow() throws IOException {
        de.siegmar.fastcsv.reader.CsvRow row = parser.nextRow();
        // Each fastcsv row is wrapped in CsvRow, which turns a row with no fields into one empty
        // field.
        return row == null ? null : new CsvRow(row);
    }

    @Override
    public void close() throws IOException {
        parser.close();
    }
}
