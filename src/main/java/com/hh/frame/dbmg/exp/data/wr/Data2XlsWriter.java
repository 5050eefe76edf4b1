/*
 * Builds an in-memory .xls workbook with one sheet, filling one cell per appendField and starting
 * a new row on each endLine. Nothing reaches the disk until close writes the whole workbook to the
 * file given to initWriterFile. appendLines copies rows from the first sheet of an existing .xls
 * through the same two methods.
 */
package com.hh.frame.dbmg.exp.data.wr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class Data2XlsWriter extends AbsDataWriter {

    private Sheet sheet;
    private Row row;
    private Workbook wb ;
    private int currentRow=0;
    private File file;

    public Data2XlsWriter() {}

    @Override
    public void initWriterFile(File file) throws IOException {
        this.file = file;
        wb = new HSSFWorkbook();
        sheet = wb.createSheet("Sheet1");
        currentRow = 0;
        row = sheet.createRow(currentRow);
    }


    @Override
    public void appendField(String fieldName,Enum<?> fieldType,String fieldVal) throws Exception {

        // getLastCellNum is -1 on a row with no cells and otherwise one past the last cell, so
        // each value lands in the next free column.
        short colNum = row.getLastCellNum();
        if(colNum==-1)colNum=0;
        if (fieldVal == null||fieldVal.equals("____null")){
            fieldVal = "";
        }
        row.createCell(colNum).setCellValue(fieldVal);

    }

    @Override
    public void endLine() throws Exception {
        //换行
        currentRow++;
        // A fresh row is created right away, so after the final endLine the sheet holds one empty
        // trailing row.
        row = sheet.createRow(currentRow);
    }

    @Override
    public void close() throws Exception {

        //如果没有写完过任何一行 就不需要保存了
        if (currentRow!=0) {
            FileOutputStream out=new FileOutputStream(file);
            try {
                wb.write(out);
                out.flush();
            }finally {
                out.close();
                wb.close();
            }
        }
    }



    @Override
    public void appendLines(File dataFile, long lines) throws Exception {
        HSSFWorkbook workbook=null;
        try {
            workbook = new HSSFWorkbook(new FileInputStream(dataFile));
            HSSFSheet sheet = workbook.getSheetAt(0);
            Iterator<Row> rows = sheet.iterator();
            // Stops adding once the sheet runs out of rows, so asking for more lines than exist
            // copies what there is; every cell is read as a string.
            for (int i = 0; i < lines; i++) {
                if(rows.hasNext()) {
                    Row row = rows.next();
                    Iterator<Cell> cells = row.iterator();
                    while (cells.hasNext()) {
                        Cell cell = cells.next();
                        this.appendField(null,null,cell.getStringCellValue());
                    }
                    this.endLine();
                }
            }
        }finally {
            if(workbook!=null) {
                workbook.close();
            }
        }
    }
}
