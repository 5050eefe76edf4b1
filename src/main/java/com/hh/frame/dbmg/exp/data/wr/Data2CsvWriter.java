/*
 * Writes exported rows as UTF-8 CSV through a CsvAppender opened by initWriterFile. appendField
 * adds one value and endLine closes the row, so initWriterFile must run before either of them.
 * appendLines copies rows from an existing CSV into the same appender, and close releases it.
 */
package com.hh.frame.dbmg.exp.data.wr;

import com.hh.frame.csv.reader.CsvParser;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.csv.writer.CsvAppender;
import com.hh.frame.csv.writer.CsvWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Data2CsvWriter extends AbsDataWriter {
    private CsvWriter csvWriter = new CsvWriter();
    private CsvAppender csvAppender = null;

    public Data2CsvWriter() {
    }

    @Override
    public void initWriterFile(File file) throws IOException {
        // Keeps the appender that every later appendField, endLine and appendLines call writes
        // into.
        csvAppender = csvWriter.append(file, StandardCharsets.UTF_8);
    }

    /**
     * 读取已经存在的文件
     * @param dataFile
     * @param lines
     * @throws Exception
     */
    @Override
    public void appendLines(File dataFile,long lines) throws Exception {
        CsvParser csvParser=null;
        try {
            CsvReader csvReader = new CsvReader();
            csvParser = csvReader.parse(dataFile, StandardCharsets.UTF_8);
            // Copies exactly lines rows in file order, passing each field on without a name or
            // type since CSV output ignores both; lines of zero or less copies nothing.
            for (;  lines>0 ; lines--) {
                CsvRow row = csvParser.nextRow();
                for (String field : row.getFields()) {
                    this.appendField(null,null,field);
                }
                this.endLine();
            }
        } finally {
            if (csvParser != null) {
                csvParser.close();
            }
        }
    }

    @Override
    public void appendField(String fieldName,Enum<?> fieldType,String fieldVal) throws Exception {
        csvAppender.appendField(fieldVal);
    }

    @Override
    public void endLine() throws Exception {
        csvAppender.endLine();
    }

    @Override
    public void close() throws Exception {
        if (csvAppender != null) {
            csvAppender.close();
            // Clearing the reference makes a second close a no-op.
            csvAppender = null;
        }
    }
}
