/*
 * Exports the rows of a SQL Server query to CSV or another ExpEnum format, splitting the output
 * into files of linePerFile rows. Large binary and text values go to a separate data file, and the
 * CSV cell holds a position reference to them. expData runs the query and gives each column a
 * SqlserverSelType, taken from getTypeList or from a saved metadata file. It then formats every
 * value by that type and rotates the output file each time another linePerFile rows have been
 * written. Computed columns are detected only if setSchemNameAndTableName is called before
 * expData.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.lob.OraLobRead;
import com.hh.frame.csv.reader.CsvParser;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.csv.writer.CsvAppender;
import com.hh.frame.csv.writer.CsvWriter;
import com.hh.frame.dbmg.exp.data.seltype.SqlserverSelType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class SqlServerExpDataTool extends AbsExpData {
	/**
	 * These formatters live on the instance and are reused for every row of an export, so one
	 * instance should not run two exports at the same time.
	 */
	private SimpleDateFormat longSf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private SimpleDateFormat shortSf = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat timeSf = new SimpleDateFormat("HH:mm:ss");
	private String tableName = "";
	private String schemaName = "";
	/**
	 * Holds the computed-column names of schemaName.tableName. It stays empty unless both names
	 * are set, and getTypeList marks any matching column as COMPUTED.
	 */
	private List<String> computedTypeList = new ArrayList<>();

	public SqlServerExpDataTool(String select, File dirFile, int linePerFile) throws IOException {
		super(select, dirFile, linePerFile, ExpEnum.csv);
		// If a metadata file from an earlier run exists, its column names and types are loaded up
		// front, so they are used instead of what the new query reports.
		if (metaFile.exists()) {
			setColNameAndTypeFromMetaFile();
		}
		info.addInfo("初始化完成，等待调用...");
	}

	public SqlServerExpDataTool(String select, File dirFile, int linePerFile, String insertVm) throws IOException {
		super(select, dirFile, linePerFile, insertVm);
		if (metaFile.exists()) {
			setColNameAndTypeFromMetaFile();
		}
		info.addInfo("初始化完成，等待调用...");
	}

	public SqlServerExpDataTool(String select, File dirFile, int linePerFile, ExpEnum expEnum) throws IOException {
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
			// A failed preparation still counts as success and returns null instead of a file
			// list.
			if (!expPrepare()) {
				doSuc = true;
				return null;
			}
			List<File> bufCsvFiles = this.getCsvFilesFromBuffer(top);
			if (bufCsvFiles != null) {
				doSuc = true;
				// Here -1 means no row limit; any other top stops after buffered files are
				// returned.
				if (top != -1) {
					topStop = true;
				}
				return bufCsvFiles;
			}
			if (expEnum == ExpEnum.csv) {
				// lobRead appends LOB contents to dataTmp, starting at byte offset dataPos.
				lobRead = new OraLobRead(dataTmp, dataPos);
			}
			// This must run before setColNameAndType, because getTypeList checks column names
			// against this list.
			if (StringUtils.isNotBlank(tableName) && StringUtils.isNotBlank(schemaName)) {
				computedTypeList = getComputedTypeList(conn, schemaName, tableName);
			}
			// 创建语句句柄
			ps = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(fetchSize);
			info.addInfo("正在查询数据库...");
			// 执行查询
			rs = ps.executeQuery(select);
			info.addInfo("完成查询数据库");
			// 结果集的元数据
			ResultSetMetaData rsMetaData = rs.getMetaData();
			setColNameAndType(rsMetaData);
			info.addInfo("正在导出数据..");
			if (isExpTitle) {
				// 输出表头
				appendColNames(writer, colNames);
			}
			int count = 0;
			while (rs.next()) {
				if (receStop) {
					info.addInfo("接收到停止命令...");
					break;
				}
				// Rows up to currentRow are read but not written again; only rows after that
				// position produce output.
				if (count < currentRow) {
					count++;
					continue;
				}
				for (int i = 0; i < queryTypeList.size(); i++) {
					SqlserverSelType type = (SqlserverSelType) queryTypeList.get(i);
					Object obj = rs.getObject(i + 1);
					// Every SQL NULL becomes the "____null" marker, whatever the column type.
					if (obj == null) {
						writer.appendField(colNames.get(i), type, "____null");
						continue;
					}
					switch (type) {
					case BLOB:
						if (expEnum == ExpEnum.csv) {
							this.writeBlob(rs, i + 1, colNames.get(i));
						} else {
							writer.appendField(colNames.get(i), type, "____null");
						}
						break;
					case CLOB:
						if (expEnum == ExpEnum.csv) {
							Clob clob = rs.getClob(i + 1);
							if (clob == null) {
								writer.appendField(colNames.get(i), type, "");
							} else {
								// The cell gets "dataPos_times". For example, with dataPos 100 and
								// times 5 it is "100_5". dataPos then moves to the reader's
								// current position, so the next LOB reference starts after this
								// one. A negative result writes an empty cell.
								int times = lobRead.reader2File(
										maskReaderValue(clob.getCharacterStream(), colNames.get(i)));
								if (times >= 0) {
									writer.appendField(colNames.get(i), type, dataPos + "_" + times);
									dataPos = lobRead.getCurPos();
								} else {
									writer.appendField(colNames.get(i), type, "");
								}
							}
						} else {
							writer.appendField(colNames.get(i), type, "____null");
						}
						break;
					case DAY:
						Date date = rs.getDate(i + 1);
						writer.appendField(colNames.get(i), type, maskValue(shortSf.format(date), colNames.get(i)));
						break;
					case DATE:
						Timestamp ts = rs.getTimestamp(i + 1);
						writer.appendField(colNames.get(i), type, maskValue(longSf.format(ts), colNames.get(i)));
						break;
					case TIMESTAMP:
						// SQL Server's timestamp (rowversion) cannot be inserted explicitly, so
						// the literal DEFAULT is written instead of the value.
						writer.appendField(colNames.get(i), type, "DEFAULT");
						break;
					case TIME:
						String timeStr = timeSf.format(rs.getTimestamp(i + 1));
						writer.appendField(colNames.get(i), type, maskValue(timeStr, colNames.get(i)));
						break;
					default:
						writer.appendField(colNames.get(i), type, maskValue(obj.toString(), colNames.get(i)));
						break;
					}
				}
				writer.endLine();
				currentRow++;
				count++;
				// With linePerFile 1000, rotation happens at rows 1000, 2000, and so on. The LOB
				// file is closed before mvTmpFile and reopened at the current dataPos, so
				// references keep counting forward.
				if (currentRow % linePerFile == 0) {
					if (lobRead != null) {
						lobRead.close();
					}
					mvTmpFile();
					if (expEnum == ExpEnum.csv) {
						lobRead = new OraLobRead(dataTmp, dataPos);
					}
				}
				// top equal to -1 never matches, so the loop runs until the result set ends or a
				// stop arrives.
				if (currentRow == top) {
					topStop = true;
					break;
				}
			}
			info.addInfo("完成导出数据");
			if (lobRead != null) {
				lobRead.close();
				lobRead = null;
			}
			// This moves the last partial file. For example, with 2500 rows, linePerFile 1000 and
			// csvFileNum 2, 2500 > 2000, so the remaining 500 rows are moved.
			if (currentRow > csvFileNum * linePerFile) {
				mvTmpFile();
			}
			doSuc = true;
		} catch (Exception e) {
			info.addErr(e);
		} finally {
			// The temporary CSV and data files are deleted whether the export succeeded or failed.
			doClose(rs, topStop);
			FileUtils.deleteQuietly(csvTmp);
			FileUtils.deleteQuietly(dataTmp);
		}
		return csvFiles;
	}

	@Override
	protected String getScopeSql(String sql, long offset, long top) throws Exception {
		// Any scoped (paged) export request for SQL Server fails here.
		throw new Exception("SqlServer分页有局限，不支持调用这个方法");
	}

	/**
	 * 获取列名称类型
	 */
	@Override
	public void setColNameAndType(ResultSetMetaData rsMetaData) throws SQLException, IOException {
		// An existing metadata file takes precedence, and rsMetaData is then ignored. Otherwise
		// the file is written: column names on the first line, type enum names on the second.
		if (metaFile.exists()) {
			this.setColNameAndTypeFromMetaFile();
		} else {
			CsvAppender metaAppender = null;
			try {
				this.colNames = new ArrayList<>();
				for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
					this.colNames.add(rsMetaData.getColumnName((i + 1)));
				}
				// getTypeList uses computedTypeList, which expData fills before calling this
				// method.
				this.queryTypeList = this.getTypeList(rsMetaData);
				// 创建 metadata文件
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

	public void setSchemNameAndTableName(String schemaName, String tableName) {
		this.tableName = tableName;
		this.schemaName = schemaName;
	}

	@Override
	protected void setColNameAndTypeFromMetaFile() throws IOException {
		CsvParser csvParser = null;
		try {
			this.colNames = new ArrayList<>();
			this.queryTypeList = new ArrayList<>();
			// Expects exactly the two lines written by setColNameAndType. A type name that is not
			// a SqlserverSelType constant makes valueOf throw.
			csvParser = new CsvReader().parse(metaFile, StandardCharsets.UTF_8);
			CsvRow row = csvParser.nextRow();
			this.colNames = row.getFields();
			row = csvParser.nextRow();
			for (String s : row.getFields()) {
				// Types are matched to columns by position, so the two lines must have the same
				// number of fields.
				queryTypeList.add(SqlserverSelType.valueOf(s));
			}
		} finally {
			if (csvParser != null) {
				csvParser.close();
			}
		}
	}

	/**
	 * 获取表字段的类型枚举list
	 */
	private List<Enum<?>> getTypeList(ResultSetMetaData rsMetaData) throws SQLException {
		List<Enum<?>> qTypeList = new ArrayList<>();
		// 循环结果的每一列
		for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
			int type = rsMetaData.getColumnType((i + 1));
			String col = rsMetaData.getColumnName((i + 1));
			// A computed column is COMPUTED whatever its SQL type, since this check runs before
			// the type-name checks.
			if (computedTypeList.contains(col)) {
				qTypeList.add(SqlserverSelType.COMPUTED);
			} else {
				String typeName = rsMetaData.getColumnTypeName((i + 1));
				if (StringUtils.equalsAnyIgnoreCase(typeName, "binary", "image", "varbinary", "geometry",
						"geography")) {
					qTypeList.add(SqlserverSelType.BLOB);
				} else if (type == Types.BINARY && !typeName.equals("timestamp")) {
					qTypeList.add(SqlserverSelType.BLOB);
				} else if (type == Types.CLOB || StringUtils.equalsAnyIgnoreCase(typeName, "text", "xml", "ntext")) {
					qTypeList.add(SqlserverSelType.CLOB);
				} else if (typeName.equals("timestamp")) {
					qTypeList.add(SqlserverSelType.TIMESTAMP);
				} else if (typeName.equals("date")) {
					qTypeList.add(SqlserverSelType.DAY);
				} else if (typeName.equals("time")) {
					qTypeList.add(SqlserverSelType.TIME);
				} else if (typeName.equals("numeric") || typeName.equals("decimal")) {
					qTypeList.add(SqlserverSelType.NUMERIC);
				} else if (typeName.equals("datetime2") || typeName.equals("datetime") || typeName.equals("smalldatetime")) {
					qTypeList.add(SqlserverSelType.DATE);
				} else {
					// Any remaining type falls to OTHER, and expData writes those values with
					// toString.
					qTypeList.add(SqlserverSelType.OTHER);
				}
			}
		}
		return qTypeList;
	}

	/**
	 * index is the 1-based JDBC column index, so colNames is read at index - 1. The cell holds
	 * "dataPos_len", and a negative len writes an empty cell.
	 */
	private void writeBlob(ResultSet rs, int index, String colName) throws Exception {
		InputStream is = rs.getBinaryStream(index);
		long len = lobRead.writeStream2File(maskInputstreamValue(is, colName));
		if (len >= 0) {
			writer.appendField(colNames.get(index - 1), SqlserverSelType.BLOB, dataPos + "_" + len);
			dataPos = lobRead.getCurPos();
		} else {
			writer.appendField(colNames.get(index - 1), SqlserverSelType.BLOB, "");
		}
	}

	/**
	 * 获取计算列的list集合
	 * 
	 * @param conn
	 * @param schemaName
	 * @param tableName
	 * @return
	 * @throws SQLException
	 */
	private List<String> getComputedTypeList(Connection conn, String schemaName, String tableName)
			throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT c.NAME FROM ");
		sql.append("sys.SCHEMAS s  ");
		sql.append("LEFT JOIN sys.TABLES t ON s.schema_id = t.schema_id  ");
		sql.append("LEFT JOIN sys.computed_columns c ON t.object_id = c.object_id  ");
		// Single quotes in the names are doubled before formatting, so a name such as O'Hara stays
		// inside its string literal.
		sql.append("WHERE t.NAME = '%s' AND s.NAME = '%s'  ");

		List<Map<String, Object>> listMap = SqlQueryUtil.select(conn,
				String.format(sql.toString(), tableName.replaceAll("'", "''"), schemaName.replaceAll("'", "''")));
		List<String> list = new ArrayList<>();
		for (Map<String, Object> map : listMap) {
			// Because of the left join, a table with no computed columns can return a null name.
			// That null never equals a real column name in getTypeList.
			list.add((String) map.get("name"));
		}
		return list;
	}
}
