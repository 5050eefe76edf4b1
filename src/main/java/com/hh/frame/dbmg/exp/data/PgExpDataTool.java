/*
 * Exports the rows of a PostgreSQL select to numbered CSV files, writing bytea and large-object
 * contents into a separate data file and putting each value's offset and length in the CSV cell.
 * expData first tries buffered output, then streams the query with a forward-only cursor inside a
 * non-autocommit transaction. It skips rows already exported by an earlier run and calls mvTmpFile
 * every linePerFile rows. Column names and types are resolved once and saved to the meta file, so
 * a resumed export reuses the same layout; refcursor columns are exported recursively into their
 * own subdirectory.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.util.db.lob.PgLobUtil;
import com.hh.frame.csv.reader.CsvParser;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.csv.writer.CsvAppender;
import com.hh.frame.csv.writer.CsvWriter;
import com.hh.frame.dbmg.exp.data.seltype.EnumPgSelType;
import com.hh.frame.dbmg.exp.data.seltype.PgSelType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * PgExpDataTool
 *
 * 导出一个表大语句的数据
 */
public class PgExpDataTool extends AbsExpData {

	/**
	 * When a meta file already exists, its column names and types are loaded here, so a restarted
	 * export keeps the layout it used before; the other two constructors do the same with a
	 * different output mode.
	 */
	public PgExpDataTool(String select, File dirFile, int linePerFile) throws IOException {
		super(select, dirFile, linePerFile, ExpEnum.csv);
		if (metaFile.exists()) {
			setColNameAndTypeFromMetaFile();
		}
		info.addInfo("初始化完成，等待调用...");
	}
	public PgExpDataTool(String select, File dirFile, int linePerFile,String insertVm) throws IOException {
		super(select, dirFile, linePerFile, insertVm);
		if (metaFile.exists()) {
			setColNameAndTypeFromMetaFile();
		}
		info.addInfo("初始化完成，等待调用...");
	}
	public PgExpDataTool(String select, File dirFile, int linePerFile, ExpEnum expEnum) throws IOException {
		super(select, dirFile, linePerFile, expEnum);
		if (metaFile.exists()) {
			setColNameAndTypeFromMetaFile();
		}
		info.addInfo("初始化完成，等待调用...");
	}

	@Override
	public List<File> expData(Connection conn, long top) {
		ResultSet rs = null;
		// Set when export ends because the top limit was reached, and passed to doClose so the run
		// can be handled as partial.
		boolean topStop=false;
		try {
			// Saved so the inner finally can restore the connection's original autocommit setting
			// even when the export fails.
			boolean isAutoCommit = conn.getAutoCommit();
			try {
				// Nothing to export is reported as success, but the method returns null instead of
				// a file list.
				if (!expPrepare()) {
					doSuc = true;
					return null;
				}
				// Buffered files satisfy the request without querying; a top other than -1 marks
				// the result as limited.
				List<File> bufCsvFiles = getCsvFilesFromBuffer(top);
				if (bufCsvFiles != null) {
					doSuc = true;
					if(top!=-1){
						topStop = true;
					}
					return bufCsvFiles;
				}
				// The PostgreSQL JDBC driver fetches in fetchSize batches only with autocommit off
				// and a forward-only statement; otherwise the whole result would be loaded into
				// memory.
				conn.setAutoCommit(false);
				ps = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				ps.setFetchSize(fetchSize);
				info.addInfo("正在查询数据库...");
				rs = ps.executeQuery(select);
				ResultSetMetaData rsMetaData = rs.getMetaData();
				info.addInfo("完成查询数据库");
				setColNameAndType(rsMetaData);
				info.addInfo("正在导出数据..");
				if (isExpTitle) {
					appendColNames(writer, colNames);
				}
				int count = 0;
				while (rs.next()) {
					if (receStop) {
						info.addInfo("接收到停止命令...");
						break;
					}
					// Resume support: rows before currentRow were written by an earlier run, e.g.
					// currentRow 2000 skips the first 2000 rows, after which count and currentRow
					// advance together.
					if (count < currentRow) {// 断点分页导出
						count++;
						continue;
					}
					// Lists are 0-based while JDBC columns are 1-based, hence i + 1.
					for (int i = 0; i < queryTypeList.size(); i++) {
						PgSelType type = (PgSelType) queryTypeList.get(i);
						if (type == PgSelType.BYTEA) {
							// Outside CSV mode the binary content is not written, and the cell
							// holds the "____null" marker.
							if(expEnum==ExpEnum.csv){// 非csv导出时不导出数据段
								dataPos = writeBytea(rs, i + 1, dataPos);
							}else{
								writer.appendField(colNames.get(i), type, "____null");
							}
						} else if (type == PgSelType.OID) {
							long oid = rs.getLong(i + 1);
							// If the large object cannot be read, the cell falls back to the bare
							// oid number.
							try {
								if(expEnum==ExpEnum.csv){// 非csv导出时不导出数据段
									dataPos = writeOid(conn,oid, dataPos);
								}else{
									writer.appendField(colNames.get(i), type, "____null");
								}
							} catch (Exception e) {
								writer.appendField(colNames.get(i), type, oid+"");
							}
						} else if (type == PgSelType.REFCURSOR) {
							if(expEnum==ExpEnum.csv){// 非csv导出时不导出数据段
								writeRefcur(conn, rs, i);
							}else{
								writer.appendField(colNames.get(i), type, "____null");
							}
						} else if (type == PgSelType.XML) {
							// XML, BIT and MONEY are read as text with getString and passed
							// through maskValue; SQL null becomes "____null".
							String str = rs.getString(i + 1);
							if(str==null){
								writer.appendField(colNames.get(i), type, "____null");
							}else{
								writer.appendField(colNames.get(i), type, maskValue(str,colNames.get(i)));
							}
						} else if (type == PgSelType.BIT) {
							String str = rs.getString(i + 1);
							if(str==null){
								writer.appendField(colNames.get(i), type, "____null");
							}else{
								writer.appendField(colNames.get(i), type, maskValue(str,colNames.get(i)));
							}
						} else if (type == PgSelType.MONEY) {
							String str = rs.getString(i + 1);
							if(str==null){
								writer.appendField(colNames.get(i), type, "____null");
							}else{
								writer.appendField(colNames.get(i), type, maskValue(str,colNames.get(i)));
							}
						} else {
							Object obj = rs.getObject(i + 1);
							if(obj==null){
								writer.appendField(colNames.get(i), type, "____null");
							}else{
								writer.appendField(colNames.get(i), type, maskValue(obj.toString(),colNames.get(i)));
							}
						}
					}
					writer.endLine();
					currentRow++;
					count++;
					// Each full block of rows closes a file, e.g. with linePerFile 1000 this fires
					// after rows 1000, 2000 and so on.
					if (currentRow % linePerFile == 0) {
						mvTmpFile();
					}
					if (currentRow == top) {
						topStop = true;
						break;
					}
				}
				info.addInfo("完成导出数据");
				// Writes out the trailing partial file, e.g. linePerFile 1000, csvFileNum 2 and
				// currentRow 2500 leave 500 rows still in the temporary file.
				if (currentRow > csvFileNum * linePerFile) {
					mvTmpFile();
				}
				doSuc = true;
			} finally {
				conn.setAutoCommit(isAutoCommit);
			}

		} catch (Exception e) {
			// Errors are recorded in info rather than thrown, and csvFiles is still returned.
			info.addErr(e);
		} finally {
			doClose(rs, topStop);
			// Temporary CSV and data files are removed whether or not the export succeeded.
			FileUtils.deleteQuietly(csvTmp);
			FileUtils.deleteQuietly(dataTmp);
		}
		return csvFiles;
	}

	@Override
	public void setColNameAndType(ResultSetMetaData rsMetaData) throws SQLException, IOException {
		// A saved meta file takes precedence over the live result-set metadata.
		if (metaFile.exists()) {
			setColNameAndTypeFromMetaFile();
		} else {
			CsvAppender metaAppender = null;
			try {
				colNames = new ArrayList<String>();
				queryTypeList = new ArrayList<>();
				for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
					int type = rsMetaData.getColumnType(i + 1);
					String typeName = rsMetaData.getColumnTypeName(i + 1);
					colNames.add(rsMetaData.getColumnName(i + 1));
					// Binary JDBC types always map to BYTEA; every other column is looked up by
					// its lower-cased database type name.
					if (type == Types.BINARY) {
						queryTypeList.add(PgSelType.BYTEA);
					} else {
						queryTypeList.add(EnumPgSelType.getTypeByTypeName(typeName.toLowerCase()));
					}
				}

				// Meta file layout is two lines, column names then enum names, which
				// setColNameAndTypeFromMetaFile reads back in that order.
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
	protected String getScopeSql(String sql, long offset, long limit) {

		// Negative offsets are treated as zero; offset 0 with a negative limit returns the query
		// unchanged, and offset 100 with limit 50 yields "SELECT * FROM (sql) A LIMIT 50 OFFSET
		// 100".
		if (offset < 0) {
			offset = 0;
		}

		if (offset == 0 && limit < 0) {
			return sql;
		}

		String r = null;
		if (limit < 0) {
			r = String.format("SELECT * FROM (%s) A OFFSET %d", sql, offset);
		} else {
			r = String.format("SELECT * FROM (%s) A LIMIT %d OFFSET %d", sql, limit, offset);
		}
		return r;
	}

	@Override
	protected void setColNameAndTypeFromMetaFile() throws IOException {
		CsvParser csvParser = null;
		try {
			colNames = new ArrayList<String>();
			queryTypeList = new ArrayList<>();
			csvParser = new CsvReader().parse(metaFile, StandardCharsets.UTF_8);
			CsvRow row = csvParser.nextRow();
			colNames = row.getFields();
			row = csvParser.nextRow();
			for (String s : row.getFields()) {
				// valueOf throws if a stored name no longer matches a PgSelType constant.
				queryTypeList.add(PgSelType.valueOf(s));
			}
		} finally {
			if (csvParser != null) {
				csvParser.close();
			}
		}
	}

	/**
	 * Appends the value's bytes to dataTmp at seek and writes "seek_len" in the cell, e.g. seek 0
	 * and 300 bytes give "0_300" and return 300 as the next offset; a non-positive length leaves
	 * an empty cell and the offset unchanged.
	 */
	protected long writeBytea(ResultSet rs, int index, long seek) throws Exception {
		long len = PgLobUtil.getBytea2File(rs, index, dataTmp, seek);
		if (len > 0) {
			writer.appendField(colNames.get(index - 1), PgSelType.BYTEA, seek + "_" + len);
			seek += len;
		} else {
			writer.appendField(colNames.get(index - 1), PgSelType.BYTEA, "");
		}
		return seek;
	}

	protected long writeOid(Connection conn, long oid, long seek) throws Exception {
		long len = PgLobUtil.getPGOid2File(conn, oid, dataTmp, seek);
		if (len > 0) {
			writer.appendField(null, PgSelType.OID, seek + "_" + len);
			seek += len;
		} else {
			writer.appendField(null, PgSelType.OID, "");
		}
		return seek;
	}

	protected void writeRefcur(Connection conn, ResultSet rs, int i) throws Exception {
		// Directory name combines the current time, row number and column index so each refcursor
		// cell gets its own directory.
		File refcurDir = new File(dirFile.getPath() + "/Refcur" + System.currentTimeMillis() + "_" + currentRow + "_" + i);
		try {
			ResultSet refcurRs = (ResultSet) rs.getObject(i + 1);
			// Constructing the tool performs the whole nested export.
			new PgRefcurDataTool(conn, refcurRs, refcurDir, linePerFile);
			writer.appendField(colNames.get(i), PgSelType.REFCURSOR, refcurDir.getName());
		} catch (Exception ex) {
			// Any failure reading or exporting the cursor leaves the literal text "null" in the
			// cell.
			writer.appendField(colNames.get(i), PgSelType.REFCURSOR, "null");
		}
	}

}
