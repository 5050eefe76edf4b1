/*
 * Exports the rows of an Informix select into CSV files, mapping each column to an InforSelType
 * and writing collections, row types and large objects each in their own form. For CSV output,
 * BLOB, BYTE and CLOB values go into a separate data file through an OraLobRead, and their CSV
 * field holds only offset_length, with dataPos tracking the next offset. Row (STRUCT) values
 * become an XML document built by getStructString. That method reads the row's field types from
 * the connection's UDT metadata, recurses for nested rows and calls getDataTypeValue for the other
 * fields. Column names and types are fixed once per export in a two-line metadata file, so a
 * resumed run reuses them.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.util.db.lob.OraLobRead;
import com.hh.frame.csv.reader.CsvParser;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.csv.writer.CsvAppender;
import com.hh.frame.csv.writer.CsvWriter;
import com.hh.frame.dbmg.exp.data.seltype.InforSelType;
import com.informix.jdbc.IfxColumnInfo;
import com.informix.jdbc.IfxConnection;
import com.informix.jdbc.IfxStruct;
import com.informix.jdbc.IfxUDTInfo;
import com.informix.lang.IfxTypes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * informix 导出工具类
 */
public class InforExpDataTool extends AbsExpData {
    
    /**
     * Always exports as CSV and, like the other constructors, reads an existing metadata file
     * first.
     */
    public InforExpDataTool(String select, File dirFile, int linePerFile) throws IOException {
        super(select, dirFile, linePerFile, ExpEnum.csv);
        if (metaFile.exists()) {
	    setColNameAndTypeFromMetaFile();
	}
        info.addInfo("初始化完成，等待调用...");
    }
    
    public InforExpDataTool(String select, File dirFile, int linePerFile, String insertVm) throws IOException {
        super(select, dirFile, linePerFile, insertVm);
        if (metaFile.exists()) {
    	    setColNameAndTypeFromMetaFile();
    	}
        info.addInfo("初始化完成，等待调用...");
    }
    
    public InforExpDataTool(String select, File dirFile, int linePerFile, ExpEnum expEnum) throws IOException {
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
	    // When preparation reports nothing to do, the export counts as done and returns null.
	    if (!this.expPrepare()) {
		doSuc = true;
		return null;
	    }
	    List<File> bufCsvFiles = this.getCsvFilesFromBuffer(top);
	    // A non-null buffer result is returned as is; with a row limit (top other than -1), the
	    // close is told that the stop came from the limit.
	    if (bufCsvFiles != null) {
		doSuc = true;
		if (top != -1) {
		    topStop = true;
		}
		return bufCsvFiles;
	    }
	    if (expEnum == ExpEnum.csv) {
		// Only CSV exports open the LOB reader; other formats write LOB columns as the null marker
		// and never use lobRead.
		lobRead = new OraLobRead(dataTmp, dataPos);
	    }
	    ps = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	    ps.setFetchSize(fetchSize);
	    info.addInfo("正在查询数据库...");
	    rs = ps.executeQuery(select);
	    info.addInfo("完成查询数据库");
	    ResultSetMetaData rsMetaData = rs.getMetaData();
	    this.setColNameAndType(rsMetaData);
	    info.addInfo("正在导出数据..");
	    int count = 0;
	    while (rs.next()) {
		if (receStop) {
		    this.info.addInfo("接收到停止命令...");
		    break;
		}
		// Rows already counted in currentRow are skipped so that a restart resumes after them;
		// with currentRow 250 on entry, the first 250 fetched rows are dropped.
		if (count < currentRow) {
		    count++;
		    continue;
		}
		for (int i = 0; i < queryTypeList.size(); i++) {
		    InforSelType type = (InforSelType) queryTypeList.get(i);
		    Object obj = rs.getObject(i + 1);
		    if (obj == null) {
			// SQL null is written as the ____null marker, which is also used for LOB columns in
			// non-CSV output.
			writer.appendField(colNames.get(i), type, "____null");
		    } else {
			switch (type) {
			case BLOB:
			case BYTE:
			case CLOB:
			    if (expEnum == ExpEnum.csv) {
				this.writeBlob(rs, i + 1, colNames.get(i));
			    } else {
				writer.appendField(colNames.get(i), type, "____null");
			    }
			    break;
			case ARRAY:
			    // A collection of the strings a and b becomes ["a","b"], while the integers 1 and
			    // 2 become [1,2]; strings and dates are quoted, and everything else uses toString.
			    StringJoiner sj = new StringJoiner(",", "[", "]");
			    Iterator<?> it = ((Collection) obj).iterator();
			    while (it.hasNext()) {
				Object element = it.next();
				if (element instanceof String || element instanceof Date) {
				    sj.add("\"" + element + "\"");
				} else {
				    sj.add(element.toString());
				}
			    }
			    writer.appendField(colNames.get(i), type, sj.toString());
			    break;
			case TIMESTAMP:
			case BOOLEAN:
			    // Timestamp and boolean values are read again with getString, so the driver's text
			    // form is written instead of the object's toString.
			    obj = rs.getString(i + 1);
			    writer.appendField(colNames.get(i), type,
		                           maskValue(obj.toString(), colNames.get(i).toLowerCase()));
			    break;
			case STRUCT:
			    if (expEnum == ExpEnum.csv) {
				// The XML declaration is added once here, while getStructString emits only the
				// element tree, which it also nests for inner rows.
				StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	                        String structXml = this.getStructString(conn, (IfxStruct) obj);
	                        sb.append(structXml);
	                        writer.appendField(colNames.get(i), type, maskValue(sb.toString(), colNames.get(i)));
			    } else {
				writer.appendField(colNames.get(i), type, null);
			    }
			    break;
			default:
			    writer.appendField(colNames.get(i), type,
			                       maskValue(obj.toString(), colNames.get(i).toLowerCase()));
			    break;
			}
		    }
		}
		writer.endLine();
		currentRow++;
		count++;
		// At each linePerFile boundary the LOB reader is closed before the temporary files are
		// moved, then reopened for CSV output so that the LOB data of the next file goes through a
		// new reader starting at dataPos.
		if (currentRow % linePerFile == 0) {
		    if (lobRead != null) {
	    	        lobRead.close();
	            }
		    this.mvTmpFile();
		    if (expEnum == ExpEnum.csv) {
			lobRead = new OraLobRead(dataTmp, dataPos);
		    }
		}
		// A top of -1 never matches because currentRow only counts up.
		if (currentRow == top) {
		    topStop = true;
		    break;
		}
	    }
	    info.addInfo("完成导出数据");
	    // The reader is closed and set to null before the trailing rows are moved into the last
	    // file.
	    if (lobRead != null) {
		lobRead.close();
		lobRead = null;
	    }
	    // With linePerFile 1000, csvFileNum 2 and currentRow 2500, the 500 trailing rows are moved
	    // into a final file.
	    if (currentRow > this.csvFileNum * linePerFile) {
		this.mvTmpFile();
	    }
	    doSuc = true;
	} catch (Exception e) {
	    info.addErr(e);
	} finally {
	    // Runs on every exit path, closing the result set and deleting both temporary files.
	    this.doClose(rs, topStop);
	    FileUtils.deleteQuietly(csvTmp);
	    FileUtils.deleteQuietly(dataTmp);
	}
	return csvFiles;
    }

    @Override
    public void setColNameAndType(ResultSetMetaData rsMetaData) throws SQLException, IOException {
	// Types come from the existing metadata file instead of the result set whenever that file is
	// present, so a resumed export keeps the same columns.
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
		// Writes two lines, the names and then the enum names in the same order, which
		// setColNameAndTypeFromMetaFile reads back.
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
    
    @Override
    protected String getScopeSql(final String sql, long offset, long top) throws Exception {
	// Always throws; paged queries are not supported, so resuming relies on the row skipping in
	// expData.
	throw new Exception("not support method");
    }
    
    /**
     * Streams the column through maskInputstreamValue into the data file; for a value written at
     * offset 1024 with length 300, the field becomes 1024_300 and dataPos moves to the reader's
     * new position, while a negative length leaves the field empty.
     */
    private void writeBlob(ResultSet rs, int index, String colName) throws Exception {
	InputStream is = rs.getBinaryStream(index);
	long len = this.lobRead.writeStream2File(maskInputstreamValue(is, colName));
	if (len >= 0) {
	    // index is 1-based, so index - 1 picks the column name; the type is passed as null.
	    writer.appendField(colNames.get(index - 1), null, dataPos + "_" + len);
	    dataPos = this.lobRead.getCurPos();
	} else {
	    writer.appendField(colNames.get(index - 1), null, "");
	}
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
		// valueOf throws IllegalArgumentException for a name that is not in InforSelType.
		queryTypeList.add(InforSelType.valueOf(s));
	    }
	} finally {
	    if (csvParser != null) {
		csvParser.close();
	    }
	}
    }
    
    private List<Enum<?>> getTypeList(ResultSetMetaData rsMetaData) throws SQLException {
	List<Enum<?>> qTypeList = new ArrayList<Enum<?>>();
	for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
	    String typeName = rsMetaData.getColumnTypeName(i + 1).toUpperCase();
	    int type = rsMetaData.getColumnType(i + 1);
	    // The JDBC type code decides first; for example, LONGVARBINARY becomes BYTE.
	    switch (type) {
	    case Types.BLOB:
	        qTypeList.add(InforSelType.BLOB);
	    	break;
	    case Types.CLOB:
		qTypeList.add(InforSelType.CLOB);
	    	break;
	    case Types.BOOLEAN:
		qTypeList.add(InforSelType.BOOLEAN);
		break;
	    case Types.LONGVARBINARY:
		qTypeList.add(InforSelType.BYTE);
		break;
	    case Types.STRUCT:
		qTypeList.add(InforSelType.STRUCT);
	        break;
	    case Types.TIMESTAMP:
		qTypeList.add(InforSelType.TIMESTAMP);
		break;
	    default:
		// Types not matched by code fall back to the upper-cased type name, so SET(INTEGER NOT
		// NULL) becomes ARRAY; MULTISET needs its own prefix because it does not start with SET.
		if (StringUtils.startsWithAny(typeName, "SET", "MULTISET", "LIST")) {
		    qTypeList.add(InforSelType.ARRAY);
		} else {
		    qTypeList.add(InforSelType.OTHER);
		}
		break;
	    }
	}
	return qTypeList;
    }
    
    private String getStructString(Connection conn, IfxStruct struct) throws SQLException, IOException {
        StringBuffer sb = new StringBuffer();
        String structName = struct.getSQLTypeName();
        structName = structName.trim();
        // The field types are the children of the first column in the UDT metadata, looked up by
        // the trimmed type name; they are matched to the attributes by position, so both must list
        // the fields in the same order.
        IfxUDTInfo udtInfo = ((IfxConnection) conn).getUDTInfo((IfxColumnInfo) null, structName);
        Vector<IfxColumnInfo> columnInfoVector = udtInfo.getMetaData().getColumnInfoVector();
        List<IfxColumnInfo> children = columnInfoVector.get(0).getChildren();
        Object[] attributes = struct.getAttributes();
        // The name sits in CDATA and each field is tagged with its Informix type code, so a field
        // with code N becomes <type_N><![CDATA[value]]></type_N>; nested rows are inlined as their
        // own STRUCT elements.
        sb.append("<STRUCT><name><![CDATA[").append(structName).append("]]></name>");
        for (int i = 0; i < attributes.length; i++) {
            int sqlType = children.get(i).getSQLtype();
            Object data = attributes[i];
            // 22: informix ROW 类型，递归处理
            if (sqlType == IfxTypes.IFX_TYPE_ROW) {
                sb.append(this.getStructString(conn, (IfxStruct) data));
            } else {
        	String value = this.getDataTypeValue(data, conn, sqlType);
                sb.append("<type_" + sqlType + "><![CDATA[").append(value).append("]]></type_" + sqlType + ">");
            }
        }
        sb.append("</STRUCT>");
        return sb.toString();
    }
    
    private String getDataTypeValue(Object d, Connection conn, int type) throws SQLException, IOException {
	String value = "";
	// A null attribute yields an empty string, so its element is still written with empty CDATA.
	if (d == null) {
	    return "";
	}
	// informix 类型码: 19 SET, 20 MULTISET, 21 LIST, 22 ROW, 101 CLOB, 102 BLOB
	switch (type) {
	case IfxTypes.IFX_TYPE_SET:
	case IfxTypes.IFX_TYPE_MULTISET:
	case IfxTypes.IFX_TYPE_LIST: {
	    StringJoiner sj = new StringJoiner(",", "[", "]");
	    Iterator<?> it = ((Collection) d).iterator();
	    while (it.hasNext()) {
		Object element = it.next();
		if (element instanceof String || element instanceof Date) {
		    sj.add("\"" + element + "\"");
		} else {
		    sj.add(element.toString());
		}
	    }
	    value = sj.toString();
	    break;
	}
	case IfxTypes.IFX_TYPE_ROW:
	    value = getStructString(conn, (IfxStruct) d);
	    break;
	case IfxTypes.IFX_TYPE_BLOB: {
	    Blob blob = (Blob) d;
	    // LOBs inside a row are written to the same data file as column LOBs and referenced as
	    // offset_length, and a negative length leaves the value empty; lobRead exists here because
	    // row values are only expanded for CSV output.
	    Long len = this.lobRead.writeStream2File(blob.getBinaryStream());
	    if (len >= 0) {
		value = dataPos + "_" + len;
		dataPos = this.lobRead.getCurPos();
	    }
	    break;
	}
	case IfxTypes.IFX_TYPE_CLOB: {
	    Clob clob = (Clob) d;
	    // Character data is read through getAsciiStream.
	    Long len = this.lobRead.writeStream2File(clob.getAsciiStream());
	    if (len >= 0) {
		value = dataPos + "_" + len;
		dataPos = this.lobRead.getCurPos();
	    }
	    break;
	}
	default:
	    value = d.toString();
	    break;
	}
	return value;
    }
}
