/*
 * Exports the rows of a Hive select into CSV files of at most linePerFile rows each. expData runs
 * the query forward-only and fixes the column names and types once per export through a two-line
 * metadata file. It then writes each column value through the shared writer and turns the
 * temporary file into a finished one at each linePerFile boundary. When the metadata file already
 * exists, the two constructors that take an insertVm or an ExpEnum read it, and setColNameAndType
 * reads it too, so a resumed export keeps the columns and types of the first run. Null values are
 * written as the \N marker.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.csv.reader.CsvParser;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.csv.writer.CsvAppender;
import com.hh.frame.csv.writer.CsvWriter;
import com.hh.frame.dbmg.exp.data.seltype.HiveSelType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * hive 导出工具类
 */
public class HiveExpDataTool extends AbsExpData {
    /**标识空数据*/
    public static final String EMPTY_STR = "\\N";
    
    /**
     * Unlike the other two constructors, this one does not read an existing metadata file and
     * always exports as CSV.
     */
    public HiveExpDataTool(String select, File dirFile, int linePerFile) {
	super(select, dirFile, linePerFile, ExpEnum.csv);
    }
    
    public HiveExpDataTool(String select, File dirFile, int linePerFile, String insertVm) throws IOException {
	super(select, dirFile, linePerFile, insertVm);
	if (metaFile.exists()) {
	    setColNameAndTypeFromMetaFile();
	}
	info.addInfo("初始化完成，等待调用...");
    }
    
    public HiveExpDataTool(String select, File dirFile, int linePerFile, ExpEnum expEnum) throws IOException {
        super(select, dirFile, linePerFile, expEnum);
        if (metaFile.exists()) {
    	    setColNameAndTypeFromMetaFile();
    	}
        info.addInfo("初始化完成，等待调用...");
    }
    
    @Override
    public List<File> expData(Connection conn, long top) {
	ResultSet rs = null;
	boolean topStop = false;
	try {
	    // When preparation reports nothing to do, the export counts as done and returns null
	    // instead of a file list.
	    if (!this.expPrepare()) {
		doSuc = true;
		return null;
	    }
	    // A non-null buffer result is returned as is; when a row limit is set (top other than -1),
	    // the close is told that the stop came from the limit.
	    List<File> bufCsvFiles = this.getCsvFilesFromBuffer(top);
	    if (bufCsvFiles != null) {
		doSuc = true;
		if (top != -1) {
		    topStop = true;
		}
		return bufCsvFiles;
	    }
	    ps = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	    ps.setFetchSize(fetchSize);
	    info.addInfo("正在查询数据库...");
	    rs = ps.executeQuery(select);
	    info.addInfo("完成查询数据库");
	    ResultSetMetaData rsMetaData = rs.getMetaData();
	    this.setColNameAndType(rsMetaData);
	    info.addInfo("正在导出数据..");
	    // The header row uses the full column names, before the dot stripping done below.
	    if (isExpTitle) {
		appendColNames(writer, colNames);
	    }
	    int count = 0;
	    while (rs.next()) {
		if (receStop) {
		    this.info.addInfo("接收到停止命令...");
		    break;
		}
		// Rows already counted in currentRow are skipped so that a restart resumes after them;
		// with currentRow 250 on entry, the first 250 fetched rows are read and dropped.
		if (count < currentRow) {
		    count++;
		    continue;
		}
		for (int i = 0; i < queryTypeList.size(); i++) {
		    HiveSelType type = (HiveSelType) queryTypeList.get(i);
		    Object obj = rs.getObject(i + 1);
		    if (obj == null) {
			writer.appendField(colNames.get(i), type, EMPTY_STR);
		    } else {
			String name = colNames.get(i);
			// A qualified name such as t.col is shortened to col before masking and writing; null
			// values keep the full name.
			if (name.contains(".")) {
			    name = StringUtils.substringAfter(name, ".");
			}
			switch (type) {
			case TIMESTAMP:	
			    writer.appendField(name, type,
				           maskValue(StringUtils.substringBefore(obj.toString(), "-"), name));
			    break;
			case TINYINT:
			    // TINYINT is read through getShort and written as its decimal text.
			    writer.appendField(name, type, maskValue(rs.getShort(i + 1)+"", name));
			    break;
			case BLOB:
			    // Binary values are written as Base64 text.
			    writer.appendField(name, type, maskValue(Base64.getEncoder().encodeToString((byte[]) obj), name));
			    break;
			default:
			    writer.appendField(name, type, maskValue(obj.toString(), name));
			    break;
			}
		    }
		}
		writer.endLine();
		currentRow++;
		count++;
		// With linePerFile 1000, rows 1000, 2000 and so on each move the temporary file into a
		// finished one.
		if (currentRow % linePerFile == 0) {
		    this.mvTmpFile();
		}
		// A top of -1 never matches, since currentRow only counts up.
		if (currentRow == top) {
		    topStop = true;
		    break;
		}
	    }
	    info.addInfo("完成导出数据");
	    // Writes out the last partial file: with linePerFile 1000, csvFileNum 2 and currentRow
	    // 2500, the 500 trailing rows are moved.
	    if (currentRow > this.csvFileNum * linePerFile) {
		this.mvTmpFile();
	    }
	    doSuc = true;
	} catch (Exception e) {
	    e.printStackTrace();
	    info.addErr(e);
	} finally {
	    // Runs on success, failure and early return alike, closing the result set and deleting
	    // both temporary files.
	    this.doClose(rs, topStop);
	    FileUtils.deleteQuietly(csvTmp);
	    FileUtils.deleteQuietly(dataTmp);
	}
	return csvFiles;
    }

    @Override
    protected String getScopeSql(final String sql, long offset, long top) throws Exception {
	// Always throws; paged queries are not supported here, so resuming relies on the row skipping
	// in expData.
	throw new Exception("Tdh分页有局限，不支持调用这个方法");
    }
    
    @Override
    public void setColNameAndType(ResultSetMetaData rsMetaData) throws SQLException, IOException {
	// Types are read from the existing metadata file rather than the result set whenever that file
	// is present.
	if (metaFile.exists()) {
	    setColNameAndTypeFromMetaFile();
	} else {
	    CsvAppender metaAppender = null;
	    try {
		colNames = new ArrayList<String>();
		for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
		    colNames.add(rsMetaData.getColumnName(i + 1));
		}
		queryTypeList = getTypeList(rsMetaData);
		// Writes two lines, the column names and then the enum name of each column type in the
		// same order, which setColNameAndTypeFromMetaFile reads back.
		metaAppender = new CsvWriter().append(metaFile, StandardCharsets.UTF_8);
		for (String s : colNames) {
		    metaAppender.appendField(s);
		}
		metaAppender.endLine();
		for (Enum<?> e : queryTypeList) {
		    metaAppender.appendField(e.name());
		}
		metaAppender.endLine();
	    } finally {
		if (metaAppender != null) {
		    metaAppender.close();
		}
	    }
	}
    }
    
    private List<Enum<?>> getTypeList(ResultSetMetaData rsMetaData) throws SQLException {
	List<Enum<?>> qTypeList = new ArrayList<Enum<?>>();
	for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
	    String typeName = rsMetaData.getColumnTypeName(i + 1);
	    // Only BINARY (in any case) and exactly TINYINT get their own types; every other Hive type
	    // becomes OTHER and is written through toString.
	    if (StringUtils.equalsAnyIgnoreCase(typeName, "BINARY")) {
	        qTypeList.add(HiveSelType.BLOB);
	    } else {
	        if (typeName.equals("TINYINT")) {
		    qTypeList.add(HiveSelType.TINYINT);
		} else {
		    qTypeList.add(HiveSelType.OTHER);
		}
	    }
	}
	return qTypeList;
    }
    @Override
    protected void setColNameAndTypeFromMetaFile() throws IOException {
	CsvParser csvParser = null;
	try {
	    colNames = new ArrayList<String>();
	    queryTypeList = new ArrayList<Enum<?>>();
	    csvParser = new CsvReader().parse(metaFile, StandardCharsets.UTF_8);
	    CsvRow row = csvParser.nextRow();
	    colNames = row.getFields();
	    row = csvParser.nextRow();
	    for (String s : row.getFields()) {
		// valueOf throws IllegalArgumentException for a name that is not in HiveSelType.
		queryTypeList.add(HiveSelType.valueOf(s));
	    }
	} finally {
	    if (csvParser != null) {
		csvParser.close();
	    }
	}
    }
}
