/*
 * Exports the rows of one SELECT on a DM database to CSV or another ExpEnum format through the
 * inherited writer, one field at a time, choosing how to render each field from a per-column
 * DmSelType list. Column names and types come from the meta file when it already exists, otherwise
 * from the result set metadata, and are then saved to that file so a resumed run keeps the same
 * layout. Rows before currentRow are skipped, so an export can continue where it stopped. BLOB and
 * CLOB contents go to a side data file through lobRead, and the CSV field holds "offset_length".
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.util.db.lob.OraLobRead;
import com.hh.frame.csv.reader.CsvParser;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.csv.writer.CsvAppender;
import com.hh.frame.csv.writer.CsvWriter;
import com.hh.frame.dbmg.exp.data.seltype.DmSelType;

import dm.jdbc.desc.TypeData;
import dm.jdbc.driver.DmdbArray;
import dm.jdbc.driver.DmdbBlob;
import dm.jdbc.driver.DmdbClob;
import dm.jdbc.driver.DmdbStruct;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Dm数据生成
 *
 */
public class DmExpDataTool extends AbsExpData {

	/**
	 * Per-row map from 0-based column index to the value of a LONG column, rebuilt for each row
	 * while hasLong is set; SQL NULL is stored as an empty string.
	 */
	private Map<Integer, String> longMap = null;
	/**
	 * Set by getTypeName or by the meta file when any column is LONG; turns on the pre-read of
	 * LONG values for each row.
	 */
	private boolean hasLong = false;
	/**
	 * Millisecond-precision pattern used for DATE and TIME_ZONE_LOCAL columns and for DATE struct
	 * attributes.
	 */
	private SimpleDateFormat longSf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public DmExpDataTool(String select, File dirFile, int linePerFile) throws IOException {
		super(select, dirFile, linePerFile, ExpEnum.csv);
		// A meta file left by an earlier run fixes names and types before any query runs, and also
		// sets hasLong.
		if (metaFile.exists()) {
			setColNameAndTypeFromMetaFile();
		}
		info.addInfo("初始化完成，等待调用...");
	}

	/**
	 * @param select
	 * @param dirFile
	 * @param linePerFile
	 * @param insertVm    insert数据模板文件路径
	 * @throws IOException
	 */
	public DmExpDataTool(String select, File dirFile, int linePerFile, String insertVm) throws IOException {
		super(select, dirFile, linePerFile, insertVm);
		if (metaFile.exists()) {
			setColNameAndTypeFromMetaFile();
		}
		info.addInfo("初始化完成，等待调用...");
	}

	/**
	 * @param select       查询语句
	 * @param dirFile      放数据的文件夹
	 * @param linePerFile  一个文件多少行
	 * @param expEnum      导出类型
	 * @throws IOException
	 */
	public DmExpDataTool(String select, File dirFile, int linePerFile, ExpEnum expEnum) throws IOException {
		super(select, dirFile, linePerFile, expEnum);
		if (metaFile.exists()) {
			setColNameAndTypeFromMetaFile();
		}
		info.addInfo("初始化完成，等待调用...");
	}

	/**
	 * 生成数据
	 * @param conn DB连接
	 * @param top  最多导出行数
	 * @return 数据文件清单
	 */
	@Override
	public List<File> expData(Connection conn, long top) {
		ResultSet rs = null;
		boolean topStop = false;
		try {
			// When preparation reports nothing to do, the call counts as a success and returns
			// null without querying.
			if (!expPrepare()) {
				doSuc = true;
				return null;
			}

			// 获取Buffer中的csv文件
			List<File> bufCsvFiles = getCsvFilesFromBuffer(top);
			// Buffered CSV files answer the request without a query; topStop is set only when a
			// row limit was given and is passed on to doClose.
			if (bufCsvFiles != null) {
				doSuc = true;
				if (top != -1) {
					topStop = true;
				}
				return bufCsvFiles;
			}

			// LOB contents are written to a data file only for csv; other formats get the
			// "____null" marker for BLOB and CLOB.
			if (expEnum == ExpEnum.csv) {
				lobRead = new OraLobRead(dataTmp, dataPos);
			}

			// 查询数据
			ps = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// The fetch size is applied only when autocommit is off.
			if (!conn.getAutoCommit()) {
				ps.setFetchSize(fetchSize);
			}
			info.addInfo("正在查询数据库...");
			rs = ps.executeQuery(select);
			info.addInfo("完成查询数据库");
			ResultSetMetaData rsMetaData = rs.getMetaData();
			// 设置列名和列类型
			setColNameAndType(rsMetaData);

			info.addInfo("正在导出数据..");
			int count = 0;
			while (rs.next()) {
				// 收到停止命令
				if (receStop) {
					info.addInfo("接收到停止命令...");
					break;
				}
				// Resume: rows already exported in an earlier run are read and discarded, e.g.
				// with currentRow 500 the first 500 rows are skipped; count tracks the position in
				// this result set.
				if (count < currentRow) {
					count++;
					continue;
				}

				// 当同时存在LONG类型和CLOB类型时，CLOB类型需要最后获取
				if (hasLong) {
					// A fresh map for each row keeps LONG values from carrying over between rows.
					longMap = new HashMap<Integer, String>();
					for (int i = 0; i < queryTypeList.size(); i++) {
						DmSelType type = (DmSelType) queryTypeList.get(i);
						if (type == DmSelType.LONG) {
							String s = rs.getString(i + 1);
							if (s == null) {
								longMap.put(i, "");
							} else {
								longMap.put(i, s);
							}
						}
					}
				}

				for (int i = 0; i < queryTypeList.size(); i++) {
					DmSelType type = (DmSelType) queryTypeList.get(i);

					// LONG columns use the value read before the other columns instead of calling
					// the result set again.
					if (type == DmSelType.LONG) {
						writer.appendField(colNames.get(i), type, maskValue(longMap.get(i), colNames.get(i)));
						continue;
					}

					Object obj = rs.getObject(i + 1);
					// Any SQL NULL except LONG is written as the "____null" marker; a LONG null
					// becomes an empty string.
					if (obj == null) {
						writer.appendField(colNames.get(i), type, "____null");
						continue;
					}
					switch (type) {
					case BLOB:
						if (expEnum == ExpEnum.csv) {
							writeBlob(rs, i + 1, colNames.get(i));
						} else {
							writer.appendField(colNames.get(i), type, "____null");
						}
						break;
					case CLOB:
						if (expEnum == ExpEnum.csv) {
							Clob clob = rs.getClob(i + 1);
							if (clob == null) {
								writer.appendField(colNames.get(i), type, "");
								break;
							}
							// CLOB text is masked and appended to the data file; the field is the
							// offset before the write plus "_" plus the value returned by
							// reader2File, then dataPos moves to the reader's new position. A
							// negative result writes an empty field.
							int times = lobRead.reader2File(maskReaderValue(clob.getCharacterStream(), colNames.get(i)));
							if (times >= 0) {
								writer.appendField(colNames.get(i), type, dataPos + "_" + times);
								dataPos = lobRead.getCurPos();
							} else {
								writer.appendField(colNames.get(i), type, "");
							}
						} else {
							writer.appendField(colNames.get(i), type, "____null");
						}
						break;
					case DATE:
					case TIME_ZONE_LOCAL:
						// DATE and TIME_ZONE_LOCAL values are reformatted with milliseconds rather
						// than using the driver's text.
						Timestamp ts = rs.getTimestamp(i + 1);
						writer.appendField(colNames.get(i), type, maskValue(longSf.format(ts), colNames.get(i)));
						break;
					case TIME_ZONE:
					case TIME:
						writer.appendField(colNames.get(i), type, maskValue(rs.getString(i + 1), colNames.get(i)));
						break;
					case BIT:
						// For sql export a BIT becomes 1 or 0; other formats keep the object's own
						// toString.
						if (expEnum == ExpEnum.sql) {
							boolean val = rs.getBoolean(i + 1);
							if (val) {
								obj = 1;
							} else {
								obj = 0;
							}
						}
						writer.appendField(colNames.get(i), type, maskValue(obj.toString(), colNames.get(i)));
						break;
					default:
						// Exact class checks, so subclasses fall through to toString; struct and
						// array values become XML behind an XML declaration.
						if (obj.getClass() == DmdbStruct.class) {
							StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
							String structXml = getStructString(conn, (DmdbStruct) rs.getObject(i + 1));
							sb.append(structXml);
							writer.appendField(colNames.get(i), type, maskValue(sb.toString(), colNames.get(i)));
							break;
						}
						else if (obj.getClass() == DmdbArray.class) {
							StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
							String arrayXml = getArrayString(conn, (DmdbArray) rs.getObject(i + 1));
							sb.append(arrayXml);
							writer.appendField(colNames.get(i), type, maskValue(sb.toString(), colNames.get(i)));
							break;
						} else {
							writer.appendField(colNames.get(i), type, maskValue(obj.toString(), colNames.get(i)));
							break;
						}
					}
				}
				writer.endLine();
				currentRow++;
				count++;
				// Every linePerFile rows the data file is closed, the finished files are moved,
				// and a new lobRead continues at dataPos; with linePerFile 1000 this happens after
				// rows 1000, 2000 and so on.
				if (currentRow % linePerFile == 0) {
					if (lobRead != null) {
						lobRead.close();
					}
					mvTmpFile();
					if (expEnum == ExpEnum.csv) {
						lobRead = new OraLobRead(dataTmp, dataPos);
					}
				}
				// 到达最大导出条数时停止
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
			// Moves a final partial file, e.g. with linePerFile 1000, 2500 rows and csvFileNum 2,
			// 2500 > 2000 triggers one more move.
			if (currentRow > csvFileNum * linePerFile) {
				mvTmpFile();
			}
			doSuc = true;
		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e);
		} finally {
			// Temp files are deleted on every path; after an exception doSuc stays unset and
			// csvFiles is still returned.
			doClose(rs, topStop);
			FileUtils.deleteQuietly(csvTmp);
			FileUtils.deleteQuietly(dataTmp);
		}
		return csvFiles;
	}

	@Override
	protected String getScopeSql(String sql, long offset, long limit) throws Exception {
		// Always throws: ranged queries are not offered for DM.
		throw new Exception("Dm分页有局限，不支持调用这个方法");
	}

	@Override
	public void setColNameAndType(ResultSetMetaData rsMetaData) throws SQLException, IOException {
		// An existing meta file takes priority over the live metadata so that resumed exports keep
		// the stored types.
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

				// The meta file holds two CSV lines, column names and then DmSelType names, in the
				// order setColNameAndTypeFromMetaFile reads them back.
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
				// valueOf throws IllegalArgumentException if the file holds a name that DmSelType
				// does not define.
				DmSelType selType = DmSelType.valueOf(s);
				// LONG列需要预先读取
				if (selType == DmSelType.LONG) {
					hasLong = true;
				}
				queryTypeList.add(selType);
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
			int type = rsMetaData.getColumnType(i + 1);
			String typeName = rsMetaData.getColumnTypeName(i + 1);
			// binary and varbinary are matched by type name before the JDBC code is checked, so
			// they are exported like BLOBs.
			if (StringUtils.equalsAnyIgnoreCase(typeName, "binary", "varbinary")) {
				qTypeList.add(DmSelType.BLOB);
			} else if (type == Types.BLOB) {
				qTypeList.add(DmSelType.BLOB);
			} else if (type == Types.CLOB) {
				qTypeList.add(DmSelType.CLOB);
			} else if (type == Types.ARRAY) {
				qTypeList.add(DmSelType.ARRAY);
			} else if (type == Types.STRUCT) {
				qTypeList.add(DmSelType.STRUCT);
			} else if (type == Types.OTHER) {
				qTypeList.add(DmSelType.OTHER);
			} else if (type == Types.BIT) {
				qTypeList.add(DmSelType.BIT);
			} else {
				// Types without a special JDBC code are classified by their database type name.
				qTypeList.add(getTypeName(typeName));
			}
		}
		return qTypeList;
	}

	/**
	 * Order of checks matters: "TIMESTAMP WITH LOCAL TIME ZONE" gives TIME_ZONE_LOCAL, "TIMESTAMP
	 * WITH TIME ZONE" gives TIME_ZONE, plain "TIMESTAMP" gives TIME, and plain "DATETIME" falls
	 * through to OTHER. A LONG match also sets hasLong.
	 */
	private DmSelType getTypeName(String typeName) {
		if (typeName.equals("BLOB")) {
			return DmSelType.BLOB;
		} else if (typeName.equals("CLOB")) {
			return DmSelType.CLOB;
		} else if (typeName.equals("LONG")) {
			hasLong = true;
			return DmSelType.LONG;
		} else if (typeName.startsWith("TIMESTAMP") && typeName.indexOf("LOCAL") > 0 && typeName.endsWith("ZONE")) {
			// TIMESTAMP WITH LOCAL TIME ZONE
			return DmSelType.TIME_ZONE_LOCAL;
		} else if ((typeName.startsWith("TIMESTAMP") || typeName.startsWith("DATETIME")) && typeName.endsWith("ZONE")) {
			return DmSelType.TIME_ZONE;
		} else if (typeName.startsWith("TIMESTAMP") && !typeName.endsWith("ZONE")) {
			return DmSelType.TIME;
		} else if (typeName.equals("DATE")) {
			return DmSelType.DATE;
		}
		return DmSelType.OTHER;
	}

	private void writeBlob(ResultSet rs, int index, String colName) throws Exception {
		InputStream is = rs.getBinaryStream(index);
		// Same offset_length scheme as CLOB; index is 1-based for JDBC, hence index - 1 for
		// colNames.
		long len = lobRead.writeStream2File(maskInputstreamValue(is, colName));
		if (len >= 0) {
			writer.appendField(colNames.get(index - 1), DmSelType.BLOB, dataPos + "_" + len);
			dataPos = lobRead.getCurPos();
		} else {
			writer.appendField(colNames.get(index - 1), DmSelType.BLOB, "");
		}
	}

	/**
	 * Classifies struct attributes by the Java class of the driver's m_dumyData value rather than
	 * by SQL type; a Timestamp maps to TIME_ZONE.
	 */
	private List<Enum<?>> getTypeList(TypeData[] typeData) {
		List<Enum<?>> qTypeList = new ArrayList<Enum<?>>();
		for (TypeData type : typeData) {
			Object mDumyData = type.m_dumyData;
			if (mDumyData instanceof DmdbBlob) {
				qTypeList.add(DmSelType.BLOB);
			} else if (mDumyData instanceof DmdbStruct) {
				qTypeList.add(DmSelType.STRUCT);
			} else if (mDumyData instanceof DmdbArray) {
				qTypeList.add(DmSelType.ARRAY);
			} else if (mDumyData instanceof DmdbClob) {
				qTypeList.add(DmSelType.CLOB);
			} else if (mDumyData instanceof Date) {
				qTypeList.add(DmSelType.DATE);
			} else if (mDumyData instanceof Time) {
				qTypeList.add(DmSelType.TIME);
			} else if (mDumyData instanceof Timestamp) {
				qTypeList.add(DmSelType.TIME_ZONE);
			} else {
				qTypeList.add(DmSelType.OTHER);
			}
		}
		return qTypeList;
	}

	/**
	 * Builds STRUCT XML: the type name without its schema part (text up to the first dot), then
	 * one element per attribute named after its DmSelType with the value in CDATA; nested structs
	 * and arrays are inserted without a wrapping element.
	 */
	private String getStructString(Connection conn, DmdbStruct struct) throws SQLException, IOException {
		StringBuffer sb = new StringBuffer();
		String structName = struct.getSQLTypeName();
		int firstDot = structName.indexOf(".");
		if (firstDot > 0) {
			structName = structName.substring(firstDot + 1);
		}
		TypeData typeDatas[] = struct.getAttribsTypeData();
		sb.append("<STRUCT>").append("<name><![CDATA[").append(structName).append("]]></name>");
		List<Enum<?>> typelist = getTypeList(typeDatas);
		for (int i = 0; i < typeDatas.length; i++) {
			Object data = typeDatas[i].m_dumyData;
			if (data == null) {
				sb.append("<" + typelist.get(i).name() + ">").append("<![CDATA[").append("]]>").append("</" + typelist.get(i) + ">");
			}
			else if (data instanceof DmdbStruct || data instanceof DmdbArray) {
				sb.append(getDataTypeValue(data, conn, typelist.get(i).name()));
			}
			else {
				String value = getDataTypeValue(data, conn, typelist.get(i).name());
				sb.append("<" + typelist.get(i) + ">").append("<![CDATA[").append(value).append("]]>").append("</" + typelist.get(i) + ">");
			}
		}
		sb.append("</STRUCT>");
		return sb.toString();
	}

	/**
	 * Attribute LOBs go to the same data file as column LOBs, without masking, and give
	 * "offset_length"; null values and negative lengths leave an empty string.
	 */
	private String getDataTypeValue(Object d, Connection conn, String typeName) throws SQLException, IOException {
		String value = "";
		if (d != null && d instanceof DmdbStruct) {
			value = getStructString(conn, (DmdbStruct) d);
		} else if (d == null || !(d instanceof DmdbArray)) {
			if (d instanceof Blob) {
				Blob blob = (Blob) d;
				Long len = lobRead.writeStream2File(blob.getBinaryStream());
				if (len >= 0) {
					value = dataPos + "_" + len;
					dataPos = lobRead.getCurPos();
				}
			}
			else if (d instanceof Clob) {
				Clob c = (Clob) d;
				int times = lobRead.reader2File(c.getCharacterStream());
				if (times >= 0) {
					value = dataPos + "_" + times;
					dataPos = lobRead.getCurPos();
				}
			}
			else if (d != null) {
				if (typeName.equalsIgnoreCase(DmSelType.DATE.name())
						|| typeName.equalsIgnoreCase(DmSelType.TIME_ZONE_LOCAL.name())) {
					Date date = (Date) d;
					Timestamp ts = new Timestamp(date.getTime());
					return longSf.format(ts);
				}
				value = d.toString();
			}
		}
		return value;
	}

	private String getArrayString(Connection conn, DmdbArray array) throws SQLException, IOException {
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}
}
