/*
 * Exposes one parsed row's fields as a list indexed from 0.
 */
package com.hh.frame.csv.reader;

import java.util.List;

/**
 * CSV的一行数据(委托fastcsv)
 */
public class CsvRow {

    private final List<String> fields;

    CsvRow(de.siegmar.fastcsv.reader.CsvRow row) {
        //空行是只有一列的表里的空串
        this.fields = row.getFieldCount() == 0 ? List.of("") : row.getFields();
    }

    /**
     * 按下标(从0开始)取字段值
     */
    public String getField(int index) {
        // An index at or past the field count throws IndexOutOfBoundsException; e.g. getField(1)
        // on a blank line's [""].
        return fields.get(index);
    }

    /**
     * 所有字段值,不可修改
     */
    public List<String> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
