/*
 * Exports an already open ref cursor result set into the given folder, reusing OscarExpDataTool's
 * column typing and its bytea and ref cursor writers, so nested cursors recurse into further
 * folders. All work runs in the constructor, which passes an empty select and calls expData at
 * once. Existing files are kept: a perfect file means the folder is complete, and otherwise
 * numbering resumes after the highest existing CSV number. At the end, a perfect or error file
 * stores the log.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.exp.data.seltype.OscarSelType;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class OscarRefcurDataTool extends OscarExpDataTool {

    public OscarRefcurDataTool(Connection conn, ResultSet rs, File dirFile, int linePerFile) throws IOException {
        super("",dirFile, linePerFile);
        expData(conn,rs);
    }
    
    /**
     * Takes an open ResultSet instead of a query, so no paging, row limit or stop flag applies.
     * Values are written unmasked, and NULL becomes an empty field rather than the "____null"
     * marker.
     */
    protected List<File> expData(Connection conn, ResultSet rs) {
        if (!dirFile.exists()) {
            try {
                FileUtils.forceMkdir(dirFile);
            } catch (IOException e) {
                info.addErr(e);
                return null;
            }
        }
        csvFiles = new ArrayList<File>();
        Collection<File> files = FileUtils.listFiles(dirFile, new String[] { "csv" }, false);
        // A perfect file from an earlier run means this folder is already complete, so the
        // existing CSV files are returned without touching the result set.
        if (perfectFile.exists()) {
            for (File file : files) {
                csvFiles.add(file);
            }
            return csvFiles;
        }
        // Resumes the row count: if getMaxNum gives 3 and linePerFile is 1000, currentRow starts
        // at 3000.
        csvFileNum = ExpFileUtil.getMaxNum(files);
        currentRow = csvFileNum * linePerFile;
        FileUtils.deleteQuietly(csvTmp);
        FileUtils.deleteQuietly(dataTmp);
        for (File file : files) {
            csvFiles.add(file);
        }
        boolean topStop = false;
        try {
            ResultSetMetaData rsMetaData = rs.getMetaData();
            info.addInfo("正在查询数据库...");
            info.addInfo("完成查询数据库");
            setColNameAndType(rsMetaData);
            info.addInfo("正在导出数据..");
            writer.initWriterFile(csvTmp);
            while (rs.next()) {
                for (int i = 0; i < queryTypeList.size(); i++) {
                    OscarSelType type = (OscarSelType) queryTypeList.get(i);
                    // Only BYTEA goes to the side file here; BLOB and CLOB values fall through to
                    // getObject and toString.
                    if(type == OscarSelType.BYTEA){
                        dataPos = writeBytea(rs, i + 1, dataPos);
                    }else if(type == OscarSelType.REFCURSOR){//   当sql为函数存在ref时，查询数据类型为ref，但取数时需要fetch  all  in '字符串值' 取值。
                        try{
                            writeRefcur(conn,rs,i);
                        }catch(Exception e){   // sql为多层嵌套，ref = select * from func_rescur()
                            Object obj = rs.getObject(i+1);
                            if(obj == null){
                                writer.appendField(colNames.get(i),type,"");   
                            }else{
                                writer.appendField(colNames.get(i), type, obj.toString());
                            }
                        }
                    }else{
                        Object obj = rs.getObject(i + 1);
                        if(obj == null){
                            writer.appendField(colNames.get(i),type,"");    //空值认为是""
                        }else{
                            writer.appendField(colNames.get(i), type, obj.toString());
                        }
                    }
                }
                writer.endLine();
                currentRow++;
                if (currentRow % linePerFile == 0) {
                    mvTmpFile();
                }
            }
            info.addInfo("完成导出数据");
            if (currentRow > csvFileNum * linePerFile) {
                mvTmpFile();
            }
            writer.close();
            FileUtils.deleteQuietly(csvTmp);
        } catch (Exception e) {
            info.addErr(e);
        } finally {
            try {
                info.addInfo("正在关闭数据集...");
                if (rs != null) {
                    rs.close();
                }
                writer.close();
                info.addInfo("完成关闭数据");
                // topStop is never set in this method, so one of the two files is written, chosen
                // by whether any error message was recorded.
                if (!topStop) {
                    if (StringUtils.isBlank(getErrMsg())) {
                        FileUtils.writeStringToFile(perfectFile, getInfo().toString(), "UTF-8", false);
                    } else {
                        FileUtils.writeStringToFile(errFile, getInfo().toString(), "UTF-8", false);
                    }
                }
            } catch (Exception e) {
                info.addErr(e);
            }
        }
        return csvFiles;
    }

}
