/*
 * Imports one CSV file of exported rows into a Kingbase table through a batched prepared insert,
 * and can resume from a row count saved in a status file. doImp reads that status, skips the lines
 * already handled, then binds one parameter per column according to its type. LOB columns carry an
 * "offset_length" pointer into a companion data file, while other values are bound directly or
 * wrapped as typed driver objects, and mask tools may rewrite any value first. Every
 * commmitLineNum rows the batch is committed; a stop request rolls back the open batch, and a
 * normal finish commits the rest and writes a done marker.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.util.db.lob.LobUtil;
import com.hh.frame.common.util.db.lob.PgLobUtil;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.exp.data.seltype.KingbaseSelType;
import com.hh.frame.mask.HHMaskTool;
import com.hh.frame.mask.LobMaskTool;
import com.hh.frame.mask.MaskTool;
import com.kingbase8.util.KBobject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class KingbaseImpCsv extends AbsImpCsv {
	public KingbaseImpCsv(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskMap,
			String insertSql, File statFile, int cmtLineNum) {
		super(conn, csv, dataTypes, maskMap, insertSql, statFile, cmtLineNum);
	}

	@Override
	protected void doImp() {
		CsvRow row = null;
		try {
			// The status file holds either a done marker, in which case the import is skipped and
			// counted as successful, or the number of rows already committed, which becomes the
			// resume point.
			if (statFile != null && statFile.exists()) {
				String stat = FileUtils.readFileToString(statFile, "UTF-8");
				if (isDone(stat)) {
					this.suc = true;
					return;
				}
				currentRow = Integer.valueOf(stat);
			}
			ps = conn.prepareStatement(insertSql);

			CsvReader csvReader = new CsvReader();
			csvParser = csvReader.parse(csv, StandardCharsets.UTF_8);

			// 按指定行数读取
			for (int i = 0; i < currentRow + 1; i++) {
				row = csvParser.nextRow();
			}

			// The companion data file and the mask output file are resolved only when at least one
			// column is BLOB, CLOB or BYTEA; other tables leave datFile unset.
			for (Enum<?> dataType : dataTypes) {
				KingbaseSelType type = (KingbaseSelType) dataType;
				if (type == KingbaseSelType.BLOB || type == KingbaseSelType.CLOB || type == KingbaseSelType.BYTEA) {
					datFile = ExpFileUtil.getDat(csv);
					maskDatFile = getMaskDatFile();
					break;
				}
			}

			// hasCommit is true while rows have been added since the last commit, so that after
			// the loop only a non-empty trailing batch is committed.
			boolean hasCommit = false;
			while (row != null && !receStop) {
				// Excluded rows are matched by 1-based line number (currentRow + 1), and they are
				// still counted in currentRow below.
				if (!excludeCsvRowIndexs.contains((currentRow + 1))) {
					// psParamIndex is kept apart from j because an expression-masked column may
					// have no placeholder in the insert SQL. It advances only for columns that
					// really bind a parameter.
					int psParamIndex = 0;
					for (int j = 0; j < dataTypes.size(); j++) {
						String field = row.getField(j);
						// 如果字段要脱敏则跳过，占位值要处理
						if (maskIndexObjMap != null && maskIndexObjMap.get(j + 1) != null && maskIndexObjMap.get(j + 1) instanceof MaskTool) {
							MaskTool tool = (MaskTool) maskIndexObjMap.get(j + 1);
							// The expression is rendered with "null" only to test whether it
							// contains "?". If it does, the raw field fills that single
							// placeholder; either way the column is then finished.
							if (tool.getBuzType() == BuzType.expression) {
								String expValue = tool.mask("null");
								if (expValue.indexOf("?") != -1) {
									psParamIndex++;
									ps.setObject(psParamIndex, field);
								}
								continue;
							}
							psParamIndex++;
						} else
							psParamIndex++;
						// "____null", after trimming, marks SQL NULL for every column type.
						if ("____null".equals(field.trim())) {
							ps.setObject(psParamIndex, null);
						} else {
							KingbaseSelType type = (KingbaseSelType) dataTypes.get(j);
							// 处理blob
							if (type == KingbaseSelType.BLOB || type == KingbaseSelType.BYTEA) {
								if (!StringUtils.isBlank(field)) {
									// A LOB field is "offset_length" into datFile: "1024_300"
									// means 300 bytes starting at offset 1024. A length of "0"
									// binds an empty Blob rather than NULL.
									String[] tmp = field.split("_");
									// 数据长度为0时设置空Blob
									if (tmp[1].equals("0")) {
										Blob blob = conn.createBlob();
										ps.setBlob(psParamIndex, blob);
									} else {
										InputStream is = null;
										String posTxt = null;
										if (maskIndexObjMap.containsKey(j + 1)) {
											Object obj = maskIndexObjMap.get(j + 1);
											if (obj instanceof LobMaskTool) {
												LobMaskTool maskTool = (LobMaskTool) obj;
												// LobMaskTool and HHMaskTool write masked content
												// into maskDatFile and return a new offset_length
												// pair, so the stream is opened on maskDatFile
												// instead of datFile.
												posTxt = maskTool.mask(datFile, maskDatFile, field);
												tmp = posTxt.split("_");
												is = PgLobUtil.setBlob(ps, psParamIndex, maskDatFile.getAbsolutePath(),
														Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
												// The stream is kept in objNeedClose rather than
												// closed here, because the driver may read it only
												// when the batch executes.
												objNeedClose.add(is);
											} else if (obj instanceof HHMaskTool) {
												HHMaskTool maskTool = (HHMaskTool) obj;
												maskTool.setDataFile(datFile, maskDatFile);
												posTxt = maskTool.mask(field);
												tmp = posTxt.split("_");
												is = PgLobUtil.setBlob(ps, psParamIndex, maskDatFile.getAbsolutePath(),
														Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
												objNeedClose.add(is);
											} else {
												MaskTool maskTool = (MaskTool) obj;
												field = maskTool.mask(field);
												ps.setObject(psParamIndex, field);
											}
										}
										else {
											is = PgLobUtil.setBlob(ps, psParamIndex, datFile.getAbsolutePath(),
													Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
											objNeedClose.add(is);
										}
									}
								} else {
									ps.setObject(psParamIndex, null);
								}
							}
							// 处理clob
							/*
							 * 1.判断字段是否含有“____num_0”，如果有为空串，没有则再判断下一段；
							 * 2.判断字段是否需要脱敏，如果要脱敏，则直接用脱敏工具处理（处理之前要读取数据），没有脱敏需求则直接加载；
							 */
							else if (type == KingbaseSelType.CLOB) {
								if (!StringUtils.isBlank(field)) {
									String[] tmp = field.split("_");
									// A zero-length CLOB binds an empty string, not NULL.
									if (tmp[1].equals("0")) {
										ps.setObject(psParamIndex, "");
									} else {
										if (maskIndexObjMap.containsKey(j + 1)) {
											Object obj = maskIndexObjMap.get(j + 1);
											if (obj instanceof LobMaskTool) {
												LobMaskTool maskTool = (LobMaskTool) obj;
												String posTxt = maskTool.mask(datFile, maskDatFile, field);
												tmp = posTxt.split("_");
												// CLOB text is read from the file at offset tmp[0]
												// with length tmp[1], so the length must fit in an
												// int.
												String objval = LobUtil.getStringFromFile(maskDatFile, Long.valueOf(tmp[0]),
														Integer.valueOf(tmp[1]));
												ps.setObject(psParamIndex, nullStr(objval));
											} else if (obj instanceof HHMaskTool) {
												HHMaskTool maskTool = (HHMaskTool) obj;
												maskTool.setClobFile(datFile, maskDatFile);
												String posTxt = maskTool.mask(field);
												tmp = posTxt.split("_");
												String objval = LobUtil.getStringFromFile(maskDatFile, Long.valueOf(tmp[0]),
														Integer.valueOf(tmp[1]));
												ps.setObject(psParamIndex, nullStr(objval));
											} else {
												MaskTool maskTool = (MaskTool) obj;
												field = maskTool.mask(nullStr(field));
												ps.setObject(psParamIndex, field);
											}
										}
										else {
											String txt = LobUtil.getStringFromFile(datFile, Long.valueOf(tmp[0]),
													Integer.valueOf(tmp[1]));
											ps.setObject(psParamIndex, nullStr(txt));
										}
									}
								} else {
									ps.setObject(psParamIndex, null);
								}
							}
							//处理其他类型
							else if (!StringUtils.isEmpty(field)) {
										// Masking runs before the type switch, so the masked
										// string is what gets converted. An HHMaskTool result is
										// turned into a String by appending "".
										if (maskIndexObjMap.containsKey(j+1)) {
											if (maskIndexObjMap.get(j+1) instanceof HHMaskTool) {
												HHMaskTool maskTool = (HHMaskTool) maskIndexObjMap.get(j+1);
												field=maskTool.mask(nullStr(field))+"";
											}else {
												MaskTool maskTool = (MaskTool) maskIndexObjMap.get(j+1);
												field=maskTool.mask(nullStr(field));
											}
										}
										// BIT, INET, UUID and JSON values are wrapped in a
										// KBobject that names the server type, so the text is
										// taken as that type; BIT is sent as VARBIT.
										KBobject kbObject = new KBobject();
										switch (type) {
										case BIT:
											kbObject.setType("VARBIT");
											kbObject.setValue(field);
											ps.setObject(psParamIndex, kbObject );
											break;
										case INET:
											kbObject.setType("INET");
											kbObject.setValue(field);
											ps.setObject(psParamIndex, kbObject );
											break;
										case UUID:
											kbObject.setType("UUID");
											kbObject.setValue(field);
											ps.setObject(psParamIndex, kbObject );
											break;
										case JSON:
							                kbObject.setType("JSON");
							                kbObject.setValue(field);
							                ps.setObject(psParamIndex, kbObject);
											break;
										// Date and time values go as plain strings because the
										// insert SQL wraps their placeholders in TO_TIMESTAMP with
										// a fixed format.
										case DATE:
										case TIME:
										case TIMESTAMP:
											ps.setString(psParamIndex, field);
											break;
										default:
											ps.setObject(psParamIndex, nullStr(field));
										}
							}else
								ps.setObject(psParamIndex, null);
						}
					}
					ps.addBatch();
				}
				currentRow++;

				if (currentRow % commmitLineNum == 0) {
					doCommit();
					hasCommit = false;
				} else {
					hasCommit = true;
				}
				row = csvParser.nextRow();
			}

			// 如果是因停止而结束接收循环的需要回滚，防止停止状态下的部分提交
			if (receStop) {
				this.conn.rollback();
				return;
			} else {
				if (hasCommit)
					doCommit();

				writeDoneStat();
				this.suc = true;
			}
		} catch (Exception e) {
			// With single-row commits the failing row is known, so the log records the SQL, the
			// line number and the row content; otherwise only the exception is recorded.
			if (commmitLineNum == 1) {
				StringBuffer sb = new StringBuffer();
				sb.append("SQL:\n");
				sb.append(insertSql + "\n");
				sb.append("LINE: ").append(currentRow).append("\n");
				sb.append(row + "\n");
				sb.append(e.getMessage() + "\n");
				for (StackTraceElement s : e.getStackTrace())
					sb.append(s.toString() + "\n");

				info.addErr(sb.toString());
			} else
				info.addErr(e);
			e.printStackTrace();
		} finally {
			closeAll();
		}
	}
	/**
	 * Returns its argument unchanged; it is the hook through which string values pass before
	 * binding, and subclasses can override it.
	 */
	protected String nullStr(String str) {
		return str;
	}
}
