package com.hh.frame.csv.reader;

import java.util.List;

/**
 * CSV的一行数据(委托fastcsv)
 */
public class CsvRow {

    private final de.siegmar.fastcsv.reader.CsvRow row;

    CsvRow(de.siegmar.fastcsv.reader.CsvRow row) {
        this.row = row;
    }

    /**
     * 按下标(从0开始)取字段值
     */
    public String getField(int index) {
        return row.getField(index);
    }

    /**
     * 所有字段值,不可修改
     */
    public List<String> getFields() {
        return row.getFields();
    }

    @Override
    public String toString() {
        return row.toString();
    }
}
