/*
 * Exports the rows of one SELECT on Db2 to CSV data files and splits them every linePerFile rows.
 * The flow is the same as the other exporters: base-class preparation and buffer reuse, then the
 * query, then column names and types from the meta file or metadata, then a field-by-field write
 * with LOB contents moved to a side data file through OraLobRead. If a schema and table were set,
 * the table's always-generated, non-identity columns are looked up first, and those columns get
 * the GENERATED type. SQL NULL values are written as the marker "____null", and no title row is
 * written.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.common.util.db.lob.OraLobRead;
import com.hh.frame.csv.reader.CsvParser;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.csv.writer.CsvAppender;
import com.hh.frame.csv.writer.CsvWriter;
import com.hh.frame.dbmg.exp.data.seltype.Db2SelType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Db2导出数据
 *
 */
public class Db2ExpDataTool extends AbsExpData {
	
	private String tableName = "";
	private String schemaName = "";
	/**
	 * Filled by getGeneratedTypeList in expData and read by getTypeList, so it must be loaded
	 * before the column types are derived.
	 */
	private List<String> generatedTypeList = new ArrayList<>();  //special 该表包含的GENERATED字段

	@SuppressWarnings("resource")
	public Db2ExpDataTool(String select, File dirFile, int linePerFile) throws IOException {
		super(select, dirFile, linePerFile, ExpEnum.csv);
		// Loading an existing meta file here means the generated-column lookup has no effect on
		// the types.
		if(metaFile.exists()){
			setColNameAndTypeFromMetaFile();
		}
		info.addInfo("初始化完成，等待调用...");
	}
	
	@SuppressWarnings("resource")
	public Db2ExpDataTool(String select, File dirFile, int linePerFile, String insertVm) throws IOException {
		super(select, dirFile, linePerFile, insertVm);
		if(metaFile.exists()){
			setColNameAndTypeFromMetaFile();
		}
		info.addInfo("初始化完成，等待调用...");
	}

	@SuppressWarnings("resource")
	public Db2ExpDataTool(String select, File dirFile, int linePerFile, ExpEnum expEnum) throws IOException {
		super(select, dirFile, linePerFile, expEnum);
		if(metaFile.exists()){
			setColNameAndTypeFromMetaFile();
		}
		info.addInfo("初始化完成，等待调用...");
	}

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
			if(!expPrepare()){
				doSuc = true;
				return null;
			}
			List<File> bufCsvFiles = getCsvFilesFromBuffer(top);
			if(bufCsvFiles != null){
				doSuc = true;
				if(top != -1){
					topStop = true;
				}
				return bufCsvFiles;
			}
			if(expEnum == ExpEnum.csv){
				lobRead = new OraLobRead(dataTmp, dataPos);
			}
			// Both names must be set through setSchemNameAndTableName before expData; otherwise
			// the list stays empty and no column is typed GENERATED.
			if(StringUtils.isNotBlank(tableName) && StringUtils.isNotBlank(schemaName)){
				generatedTypeList = getGeneratedTypeList(conn, schemaName, tableName);
			}
			// A forward-only, read-only cursor always gets fetchSize, regardless of auto-commit.
			ps = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(fetchSize);
			info.addInfo("正在查询数据库...");
			rs = ps.executeQuery(select);
			info.addInfo("完成查询数据库");
			ResultSetMetaData rsMetaData = rs.getMetaData();
			setColNameAndType(rsMetaData); // 设值列名和类型
			info.addInfo("正在导出数据..");
			int count = 0;
			while (rs.next()) {
				if(receStop){
					info.addInfo("接收到停止命令...");
					break;
				}
				// Rows up to currentRow are skipped so output resumes after rows already written.
				if(count < currentRow){
					count++;
					continue;
				}
				for (int i = 0; i < queryTypeList.size(); i++) {
					Db2SelType type = (Db2SelType) queryTypeList.get(i);
					Object obj = rs.getObject(i+1);
					if(obj == null){
						// SQL NULL is written as "____null", unlike a null Clob or a failed LOB
						// write below, which write an empty string.
						writer.appendField(colNames.get(i), type, "____null");
					}else{
						switch (type) {
						case BLOB:
							if(expEnum == ExpEnum.csv){
								writeBlob(rs, i+1, colNames.get(i));
							}else{
								writer.appendField(colNames.get(i), type, "____null");
							}
							break;
						case CLOB:
							if(expEnum == ExpEnum.csv){
								Clob clob = rs.getClob(i+1);
								if(clob == null){
									writer.appendField(colNames.get(i), type, "");
								}else{
									// The masked CLOB text is appended to the data file and
									// referenced as "startPos_count"; dataPos then advances to the
									// reader's current position.
									int times = lobRead.reader2File(maskReaderValue(clob.getCharacterStream(), colNames.get(i)));
									if(times >= 0){
										writer.appendField(colNames.get(i), type, dataPos+"_"+times);
										dataPos = lobRead.getCurPos();
									}else{
										writer.appendField(colNames.get(i), type, "");
									}
								}
							}else{
								writer.appendField(colNames.get(i), type, "____null");
							}
							break;
						default:
							writer.appendField(colNames.get(i), type, maskValue(obj.toString(), colNames.get(i)));
							break;
						}
					}
				}
				writer.endLine();
				currentRow++;
				count++;
				// At each multiple of linePerFile the LOB file is closed, the temp files are moved
				// and a new OraLobRead continues at dataPos.
				if(currentRow % linePerFile == 0){//分割csv数据文件
					if(lobRead != null){
						lobRead.close();
					}
					mvTmpFile();
					if(expEnum == ExpEnum.csv){
						lobRead = new OraLobRead(dataTmp, dataPos);
					}
				}
				// Reaching the row limit stops the loop and marks topStop for doClose.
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
			// The final partial file is moved only when currentRow exceeds csvFileNum *
			// linePerFile.
			if(currentRow > csvFileNum * linePerFile){
				mvTmpFile();
			}
			doSuc = true;
		} catch (Exception e) {
			info.addErr(e);
		} finally {
			doClose(rs, topStop);
			// Temp files are removed whether the export finished normally or not.
			FileUtils.deleteQuietly(csvTmp);
			FileUtils.deleteQuietly(dataTmp);
		}
		return csvFiles;
	}

	@Override
	public void setColNameAndType(ResultSetMetaData rsMetaData)
					throws SQLException, IOException {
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
	
	/**
	 * 设置schema名和表名
	 * @param schemaName
	 * @param tableName
	 */
	public void setSchemNameAndTableName(String schemaName, String tableName) {
		// Only stores the names; the lookup of generated columns runs in expData.
		this.tableName = tableName;
		this.schemaName = schemaName;
	}

	@Override
	/**
	 * 将sql改成分页查询
	 */
	protected String getScopeSql(String sql, long offset, long top) throws Exception {
		// Paged queries are always refused here.
		throw new Exception("db2分页有局限，会多查询一列row_number,不支持调用这个方法");
	}

	private void writeBlob(ResultSet rs, int index, String colName) throws Exception{
		InputStream is = rs.getBinaryStream(index);
		long len = lobRead.writeStream2File(maskInputstreamValue(is, colName));
		if(len >= 0){
			// The field name comes from the 1-based JDBC index minus one, and no type is passed.
			writer.appendField(colNames.get(index-1), null, dataPos+"_"+len);
			dataPos = lobRead.getCurPos();
		}else{
			writer.appendField(colNames.get(index-1), null, "");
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
			CsvRow row = csvParser.nextRow();
			colNames = row.getFields();
			row = csvParser.nextRow();
			for (String s : row.getFields()) {
				queryTypeList.add(Db2SelType.valueOf(s));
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
			String typeName = rsMetaData.getColumnTypeName(i + 1);
			String columnName = rsMetaData.getColumnName(i + 1);
			//special 如果该字段属于generated类型
			if(generatedTypeList.contains(columnName)){
				qTypeList.add(Db2SelType.GENERATED);
			}else if(StringUtils.equalsAnyIgnoreCase(typeName, "BLOB", "BINARY", "VARBINARY", "XML")){
				qTypeList.add(Db2SelType.BLOB);
			}else if(StringUtils.equalsAnyIgnoreCase(typeName, "CLOB", "DBCLOB")){
				qTypeList.add(Db2SelType.CLOB);
			}else if(typeName.contains("FOR BIT DATA")){ //for bit data 也是二进制
				qTypeList.add(Db2SelType.BLOB);
			}else{
				qTypeList.add(Db2SelType.OTHER);
			}
		}
		return qTypeList;
	}
	
	private List<String> getGeneratedTypeList(Connection conn, String schemaName, String tableName) throws SQLException{
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT COLNAME FROM ");
		sql.append("SYSCAT.COLUMNS  ");
		// The %s placeholders are filled by String.format with the names passed through
		// dealSingleQuote for Db2. GENERATED = 'A' keeps the always-generated columns.
		sql.append(" WHERE TABSCHEMA = %s ");
		sql.append(" AND TABNAME = %s");
		sql.append(" AND GENERATED = 'A'");
		sql.append(" AND IDENTITY = 'N'");//排除identity字段
		return SqlQueryUtil.selectOneColumn(conn, String.format(sql.toString(), 
						SqlStrUtil.dealSingleQuote(DBTypeEnum.db2, schemaName), SqlStrUtil.dealSingleQuote(DBTypeEnum.db2, tableName)));
	}
}
