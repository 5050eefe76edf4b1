/*
 * Exports the rows of one SELECT to CSV data files and splits the output every linePerFile rows.
 * expData first lets the base class prepare and possibly return buffered files. Otherwise it runs
 * the query and fixes the column names and types, taken from the meta file if it exists or else
 * from result-set metadata, which is then saved to that file. It then writes each row field by
 * field through writer. BLOB and CLOB contents go to a side data file through lobRead, and the CSV
 * field holds "startPos_n". LONG columns of a row are read before its other columns.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.util.db.lob.LobDbRead;
import com.hh.frame.csv.reader.CsvParser;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.csv.writer.CsvAppender;
import com.hh.frame.csv.writer.CsvWriter;
import com.hh.frame.dbmg.exp.data.seltype.CirrSelType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 行云
 */
public class CirrExpDataTool extends AbsExpData {

	//long 字段对应的值
	private Map<Integer, String> longMap = null;
	//是否有long字段
	private boolean hasLong = false;
	
	public CirrExpDataTool(String select, File dirFile, int linePerFile) throws IOException {
		this(select, dirFile, linePerFile, ExpEnum.csv);
	}
	
	public CirrExpDataTool(String select, File dirFile, int linePerFile, String insertVm) throws IOException {
		super(select, dirFile, linePerFile, insertVm);
		// When a meta file is already present, names and types are loaded at construction;
		// setColNameAndType later reads the same file instead of the metadata.
		if(metaFile.exists()){
			setColNameAndTypeFromMetaFile();
		}
		info.addInfo("初始化完成，等待调用...");
	}

	public CirrExpDataTool(String select, File dirFile, int linePerFile, ExpEnum expEnum) throws IOException {
		super(select, dirFile, linePerFile, expEnum);
		if(metaFile.exists()){
			setColNameAndTypeFromMetaFile();
		}
		info.addInfo("初始化完成，等待调用...");
	}

	@SuppressWarnings("resource")
	@Override
	/**
	 * 以csv形势导出
	 * 使用前需要先检查是否存在目录，目录内是否存在文件，不满足使用条件则不能使用该方法
	 * @return 导出的csv文件列表
	 */
	public List<File> expData(Connection conn, long top) {
		ResultSet rs = null;
		boolean topStop = false;
		try {
			// A false expPrepare counts as success but returns null, not a file list.
			if(!expPrepare()){
				doSuc = true;
				return null;
			}
			// Buffered files are returned without querying; with a row limit, topStop is set so
			// doClose in finally sees the limit case.
			List<File> bufCsvFiles = getCsvFilesFromBuffer(top);
			if(bufCsvFiles != null){
				doSuc = true;
				if(top != -1){
					topStop = true;
				}
				return bufCsvFiles;
			}
			if(expEnum == ExpEnum.csv){
				lobRead = new LobDbRead(dataTmp, dataPos);
			}
			ps = conn.createStatement();
			// The fetch size is applied only when auto-commit is off.
			if(!conn.getAutoCommit()){
				ps.setFetchSize(fetchSize);
			}
			info.addInfo("正在查询数据库...");
			rs = ps.executeQuery(select);
			ResultSetMetaData rsMetaData = rs.getMetaData();
			info.addInfo("完成查询数据库");
			setColNameAndType(rsMetaData); // 设值列名和类型
			info.addInfo("正在导出数据..");
			if (isExpTitle) {
				appendColNames(writer, colNames);
			}
			int count = 0;
			hasLong = queryTypeList.contains(CirrSelType.LONG);
			while (rs.next()) {
				if(receStop){
					info.addInfo("接收到停止命令...");
					break;
				}
				// Rows already counted in currentRow are read and dropped, so output continues
				// after them; with currentRow 2000, the first 2000 rows are skipped.
				if(count < currentRow){
					count++;
					continue;
				}
				//long字段提前读取
				if(hasLong){
					// A fresh map per row holds every LONG value, masked and with null stored as
					// "", so the second loop writes it without touching the result set again for
					// that column.
					longMap = new HashMap<>();
					for (int i = 0; i < queryTypeList.size(); i++) {
						CirrSelType type = (CirrSelType) queryTypeList.get(i);
						if(type == CirrSelType.LONG){
							String s = rs.getString(i+1);
							s = maskValue(s, colNames.get(i));
							if(s == null){
								longMap.put(i, "");
							}else{
								longMap.put(i, s);
							}
						}
					}
				}
				for (int i = 0; i < queryTypeList.size(); i++) {
					CirrSelType type = (CirrSelType) queryTypeList.get(i);
					if(type == CirrSelType.LONG){
						writer.appendField(colNames.get(i), type, longMap.get(i));
					}else{
						Object obj = rs.getObject(i+1);
						// A null non-LONG value becomes an empty field.
						if(obj == null){
							writer.appendField(colNames.get(i), type, "");
						}else{
							switch (type) {
							case BLOB:
								if(expEnum == ExpEnum.csv){
									writeBlob(rs, i+1, colNames.get(i));
								}else{
									// Outside csv mode LOB contents are not exported and the field
									// is passed as null.
									writer.appendField(colNames.get(i), type, null);
								}
								break;
							case CLOB:
								if(expEnum == ExpEnum.csv){
									Clob clob = rs.getClob(i+1);
									if(clob == null){
										writer.appendField(colNames.get(i), type, "");
									}else{
										// The masked characters go to the data file; the field
										// records the position before the write and the returned
										// count, e.g. "0_120". dataPos then moves to lobRead's
										// current position so the next LOB reference starts after
										// this one. A negative result writes an empty field.
										int times = lobRead.cirrReader2File(maskReaderValue(clob.getCharacterStream(), colNames.get(i)));
										if(times >= 0){
											writer.appendField(colNames.get(i), type, dataPos+"_"+times);
											dataPos = lobRead.getCurPos();
										}else{
											writer.appendField(colNames.get(i), type, "");
										}
									}
								}else{
									writer.appendField(colNames.get(i), type, null);
								}
								break;
							case DATE:
							case TIMESTAMP:
								// DATE and TIMESTAMP use getString instead of the toString of
								// getObject.
								writer.appendField(colNames.get(i), type, maskValue(rs.getString(i+1), colNames.get(i)));
								break;
							default:
								writer.appendField(colNames.get(i), type, maskValue(obj.toString(), colNames.get(i)));
								break;
							}
						}
					}
				}
				writer.endLine();
				currentRow++;
				count++;
				// With linePerFile 1000, the split happens after rows 1000, 2000 and so on.
				// lobRead is closed before mvTmpFile and reopened on dataTmp at the current
				// dataPos.
				if(currentRow % linePerFile == 0){//分割csv数据文件
					if(lobRead != null){
						lobRead.close();
					}
					mvTmpFile();
					if(expEnum == ExpEnum.csv){
						lobRead = new LobDbRead(dataTmp, dataPos);
					}
				}
				// The row limit ends the loop and marks topStop for doClose.
				if(currentRow == top){
					topStop = true;
					break;
				}
			}
			info.addInfo("完成导出数据");
			if(lobRead != null){
				lobRead.close();
				lobRead = null;
			}
			// The last partial file is moved only when rows remain past csvFileNum * linePerFile;
			// e.g. currentRow 2500, csvFileNum 2, linePerFile 1000 gives 2500 > 2000.
			if(currentRow > csvFileNum * linePerFile){
				mvTmpFile();
			}
			doSuc = true;
		} catch (Exception e) {
			// Errors are recorded in info, and doSuc is not set on this path.
			info.addErr(e);
		} finally {
			doClose(rs, topStop);
			// The temp CSV and data files are deleted whether the export ended normally or not.
			FileUtils.deleteQuietly(csvTmp);
			FileUtils.deleteQuietly(dataTmp);
		}
		return csvFiles;
	}

	@Override
	/**
	 * 将sql改成分页查询
	 */
	protected String getScopeSql(String sql, long offset, long limit) throws Exception {
		// Paged queries are always refused for this database.
		throw new Exception("行云分页有局限，不支持调用这个方法");
	}

	@Override
	/**
	 *设值字段名称和类型  到colNames，queryTypeList
	 */
	public void setColNameAndType(ResultSetMetaData rsMetaData)
					throws SQLException, IOException {
		// The meta file takes precedence. Otherwise names and types come from metadata and are
		// appended as two UTF-8 rows, names then enum names, which setColNameAndTypeFromMetaFile
		// reads back in that order.
		if(metaFile.exists()){
			setColNameAndTypeFromMetaFile();
		}else{
			@SuppressWarnings("resource")
			CsvAppender metaAppender = null;
			try {
				colNames = new ArrayList<>();
				for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
					colNames.add(rsMetaData.getColumnName(i + 1));
				}
				queryTypeList = getTypeList(rsMetaData);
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
				if (metaAppender != null)
					metaAppender.close();
			}
		}
	}

	@Override
	/**
	 * 从meta文件中读取字段
	 */
	protected void setColNameAndTypeFromMetaFile() throws IOException {
		CsvParser csvParser = null;
		try {
			colNames = new ArrayList<>();
			queryTypeList = new ArrayList<>();
			csvParser = new CsvReader().parse(metaFile, StandardCharsets.UTF_8);
			// Row one gives the column names and row two the type names; valueOf throws on a name
			// that is not a CirrSelType constant.
			CsvRow row = csvParser.nextRow();
			colNames = row.getFields();
			row = csvParser.nextRow();
			for (String s : row.getFields()) {
				queryTypeList.add(CirrSelType.valueOf(s));
			}
		} finally {
			if (csvParser != null)
				csvParser.close();
		}
	}
	
	private List<Enum<?>> getTypeList(ResultSetMetaData rsMetaData)
					throws SQLException {
		List<Enum<?>> qTypeList = new ArrayList<>();
		for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
			int type = rsMetaData.getColumnType(i + 1);
			String typeName = rsMetaData.getColumnTypeName(i + 1);
			// The JDBC codes BLOB, CLOB and OTHER are checked first; any other column falls back
			// to its database type name.
			if (type == Types.BLOB) {
				qTypeList.add(CirrSelType.BLOB);
			} else if (type == Types.CLOB) {
				qTypeList.add(CirrSelType.CLOB);
			} else if (type == Types.OTHER) {
				qTypeList.add(CirrSelType.OTHER);
			} else {
				qTypeList.add(getTypeName(typeName));
			}
		}
		return qTypeList;
	}
	

	/**
	 * 获取类型
	 */
	private CirrSelType getTypeName(String typeName){
		// Only TIMESTAMP matches by prefix, so "TIMESTAMP(6)" maps to TIMESTAMP; any unmatched
		// name maps to OTHER.
		if(typeName.equals("BLOB")){
			return CirrSelType.BLOB;
		}else if(typeName.equals("CLOB")){
			return CirrSelType.CLOB;
		}else if(typeName.equals("LONG")){
			return CirrSelType.LONG;
		}else if(typeName.startsWith("TIMESTAMP")){
			return CirrSelType.TIMESTAMP;
		}else if(typeName.equals("DATE")){
			return CirrSelType.DATE;
		} else {
			return CirrSelType.OTHER;
		}
	}
	 
	private void writeBlob(ResultSet rs, int index, String colName) throws Exception{
		InputStream is = rs.getBinaryStream(index);
		// The masked binary stream is written to the data file and referenced as "dataPos_len"; a
		// negative length writes an empty field.
		long len = lobRead.writeStream2File(maskInputstreamValue(is, colName));
		if(len >= 0){
			writer.appendField(colName, CirrSelType.BLOB, dataPos+"_"+len);
			dataPos = lobRead.getCurPos();
		}else{
			writer.appendField(colName, CirrSelType.BLOB, "");
		}
	}
}
