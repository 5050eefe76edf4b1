/*
 * Imports one MySQL-exported CSV through a prepared insert in JDBC batches, on its own thread. It
 * resumes from the row count stored in a status file, skips excluded rows, and applies mask tools
 * per column, 1-based by column position. It also reads BLOB and GEOMETRY values by position from
 * a companion dat file. Commits happen every commmitLineNum rows, and a done marker in the status
 * file lets a rerun return at once.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.util.db.lob.OraLobUtil;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.exp.data.seltype.MysqlSelType;
import com.hh.frame.mask.LobMaskTool;
import com.hh.frame.mask.MaskTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class MysqlImpCsv extends AbsImpCsv {

	public MysqlImpCsv(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskMap,
			String insertSql, File statFile, int cmtLineNum) {
		super(conn, csv, dataTypes, maskMap, insertSql, statFile, cmtLineNum);
	}

	@Override
	protected void doImp() {
		CsvRow row = null;
		try {
			// 如果没有导完有记录文件，从记录文件里读取最大的行号
			if (statFile != null && statFile.exists()) {
				String stat = FileUtils.readFileToString(statFile, "UTF-8");
				if (isDone(stat)) {
					suc = true;// 已经导入成功
					return;
				} else {
					// The status text is either a done marker or the count of rows already
					// imported; any other text makes Integer.valueOf throw, which the catch below
					// logs.
					currentRow = Integer.valueOf(stat);
				}
			}

			// 设置placeholder
			this.ps = this.conn.prepareStatement(insertSql);

			CsvReader csvReader = new CsvReader();
			this.csvParser = csvReader.parse(csv, StandardCharsets.UTF_8);
			// Reading currentRow+1 rows leaves row on the first record not yet imported: with
			// currentRow 5, five records are passed over and the sixth is bound next. For an empty
			// file row is null and nothing is imported.
			for (int i = 0; i < this.currentRow + 1; i++) {
				row = csvParser.nextRow();
			}
			// The dat file is located only when some column is BLOB or GEOMETRY.
			for (Enum<?> dataType : dataTypes) {
				MysqlSelType type = (MysqlSelType) dataType;
				if (type == MysqlSelType.BLOB || type == MysqlSelType.GEOMETRY) {
					datFile = ExpFileUtil.getDat(csv);
					maskDatFile = getMaskDatFile();
					break;
				}
			}

			boolean hasCommit = false;
			while (row != null && !receStop) {

				// Excluded indexes are 1-based record numbers. An excluded row is not batched but
				// still advances currentRow, so resume positions and commit points follow the
				// file.
				if (!this.excludeCsvRowIndexs.contains(this.currentRow + 1)) {
					int psParamIndex = 0;
					// psParamIndex is tracked apart from j because an expression mask may take no
					// placeholder, which shifts later columns to lower parameter indexes.
					for (int j = 0; j < dataTypes.size(); j++) {
						String field = row.getField(j);

						if (maskIndexObjMap != null && (maskIndexObjMap.get(j + 1) != null)
								&& (maskIndexObjMap.get(j + 1) instanceof MaskTool)) {
							MaskTool tool = (MaskTool) maskIndexObjMap.get(j + 1);

							// 表达式比较特殊，有可能需要占位符
							if (tool.getBuzType() == BuzType.expression) {
								// Masking "null" only tests whether the expression text has a "?";
								// if it does, the raw field fills that placeholder, matching the
								// value expression placed in the insert SQL.
								String expValue = tool.mask("null");
								if (expValue.indexOf("?") != -1) {
									psParamIndex = psParamIndex + 1;
									ps.setObject(psParamIndex, field);
								}
								continue;
							}
							// 脱敏函数使用，确定的脱敏规则，占位符复原
							psParamIndex = psParamIndex + 1;
						} else {
							psParamIndex = psParamIndex + 1;
						}

						MysqlSelType type = (MysqlSelType) dataTypes.get(j);

						// The "____null" marker binds SQL NULL, and an empty field stays an empty
						// string.
						if (field.equals("____null")) {
							ps.setObject(psParamIndex, null);
						} else if (field.equals("")) {
							ps.setObject(psParamIndex, "");
						} else {
							if (type == MysqlSelType.BLOB) {
								// A BLOB field is "offset_length" into the dat file, so "1024_16"
								// means 16 bytes from offset 1024; length "0" binds an empty
								// stream.
								String[] tmp = field.split("_");

								if (tmp[1].equals("0")) {// 空
									ByteArrayInputStream bis = new ByteArrayInputStream("".getBytes());
									ps.setBinaryStream(psParamIndex, bis, 0);
									objNeedClose.add(bis);
									continue;
								}

								InputStream is = null;
								if (maskIndexObjMap.containsKey((j + 1))) {
									Object obj = maskIndexObjMap.get((j + 1));
									if (obj instanceof LobMaskTool) {
										// 二进制脱敏
										LobMaskTool maskTool = (LobMaskTool) obj;
										// The LOB mask tool writes masked bytes into maskDatFile
										// and returns their new offset_length, which is then read
										// from that file.
										String posTxt = maskTool.mask(datFile, maskDatFile, field);
										tmp = posTxt.split("_");
										is = OraLobUtil.setBlob(ps, psParamIndex, maskDatFile.getAbsolutePath(),
												Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
										objNeedClose.add(is);

									} else {
										// Any other tool masks the position text itself and binds
										// the result as a plain value.
										MaskTool maskTool = (MaskTool) maskIndexObjMap.get((j + 1));
										field = maskTool.mask(field);
										ps.setObject(psParamIndex, field);
										continue;
									}

								} else {
									// 非脱敏的blob导入
									is = OraLobUtil.setBlob(ps, psParamIndex, datFile.getAbsolutePath(), Long.valueOf(tmp[0]),
											Long.valueOf(tmp[1]));
									objNeedClose.add(is);
								}

							} else if (type == MysqlSelType.GEOMETRY) {
								// A GEOMETRY field uses the same offset_length form; the bytes are
								// read straight from the dat file, which is opened and closed for
								// each value.
								RandomAccessFile raf = new RandomAccessFile(datFile, "r");
								try {
									String[] tmp = field.split("_");
									long begin = Long.valueOf(tmp[0]);
									int len = Integer.valueOf(tmp[1]);
									byte[] bytes = new byte[len];
									raf.seek(begin);
									raf.read(bytes);
									ps.setBytes(psParamIndex, bytes);
								} finally {
									raf.close();
								}
							} else if (type == MysqlSelType.BIT) {
								ps.setString(psParamIndex, "B'" + field + "'");
								// The bit text is bound as packed bytes from str2Bytes.
								ps.setBytes(psParamIndex, str2Bytes(field));
							} else {
								//直接脱敏
								if (maskIndexObjMap.containsKey((j + 1))) {
									MaskTool maskTool = (MaskTool) maskIndexObjMap.get((j + 1));
									field = maskTool.mask(field);
								}

								// Other columns are masked when a tool exists, then passed through
								// nullStr before binding.
								ps.setObject(psParamIndex, nullStr(field));
							}
						}
					}
					ps.addBatch();
				}

				this.currentRow++;
				// A commit happens whenever currentRow reaches a multiple of commmitLineNum,
				// excluded rows included. With 1000, commits come at rows 1000 and 2000, and 2500
				// rows leave 500 for the final commit. A commit size of 0 throws
				// ArithmeticException, which the catch logs.
				if ((this.currentRow % commmitLineNum) == 0) {
					doCommit();
					hasCommit = false;
				} else {
					hasCommit = true;
				}
				row = csvParser.nextRow();
			}

			// On stop the uncommitted batch is rolled back and neither the done marker nor suc is
			// set.
			if (receStop) {
				this.conn.rollback();
				return;
			}
			if (hasCommit) {
				doCommit();
			}

			// The done marker makes the next run's isDone check return at once.
			writeDoneStat();
			suc = true;
		} catch (Exception e) {
			// With a commit size of 1 the failing row is exact, so the SQL, row number, row text
			// and stack trace are logged together.
			if (commmitLineNum == 1) {
				StringBuffer sb = new StringBuffer();
				sb.append("SQL:\n");
				sb.append(this.insertSql + "\n");
				sb.append("LINE: ").append(this.currentRow).append("\n");
				sb.append(String.valueOf(row) + "\n");
				sb.append(e.getMessage() + "\n");
				for (StackTraceElement s : e.getStackTrace()) {
					sb.append(s.toString() + "\n");
				}
				this.info.addErr(sb.toString());
			} else {
				this.info.addErr(e);
			}
			e.printStackTrace();
		} finally {
			// closeAll runs on every path, including the early return for an already finished
			// file.
			closeAll();
		}

	}

	private byte[] str2Bytes(String s) {
		// The bit string is left-padded with zeros to a multiple of 8 characters, then each
		// 8-character group is parsed in base 2. A group starting with 1 has 256 subtracted so it
		// fits a signed byte: "101" becomes "00000101", giving 5, and "11111111" gives -1. An
		// empty string yields no bytes, and any character other than 0 or 1 throws
		// NumberFormatException.
		int subLen = s.length() % 8;
		if (subLen != 0) {
			for (int i = 0; i < 8 - subLen; i++) {
				s = "0" + s;
			}
		}
		int len = s.length() / 8;
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			String tmp = s.substring(i * 8, (i * 8) + 8);
			int value;
			if (tmp.charAt(0) == '0') {
				value = Integer.parseInt(tmp, 2);
			} else {
				value = Integer.parseInt(tmp, 2) - 256;
			}
			bytes[i] = (byte) value;
		}
		return bytes;
	}

	/**
	 * Identity here; subclasses can override it to change how non-LOB field text is bound.
	 */
	protected String nullStr(String str) {
		return str;
	}
}
