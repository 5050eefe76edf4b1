/*
 * Imports one table's CSV export into Informix through a prepared insert statement, adding rows to
 * a batch and committing every commmitLineNum rows. doImp resumes from a row count kept in the
 * stat file and binds each field by its InforSelType. BLOB, CLOB, BYTE and STRUCT values point
 * into a companion .dat file as "offset_length" ranges. Masking tools in maskIndexObjMap can
 * rewrite values, and for expression columns they decide whether a placeholder is bound at all. A
 * stop request rolls back the uncommitted rows; a full pass commits the rest and calls
 * writeDoneStat.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.util.XmlUtil;
import com.hh.frame.common.util.db.lob.OraLobUtil;
import com.hh.frame.common.util.db.lob.RafInputStream;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.exp.data.seltype.InforSelType;
import com.hh.frame.json.Json;
import com.hh.frame.json.JsonArray;
import com.hh.frame.json.JsonValue;
import com.hh.frame.mask.LobMaskTool;
import com.hh.frame.mask.MaskTool;
import com.informix.jdbc.IfxBblob;
import com.informix.jdbc.IfxCblob;
import com.informix.lang.IfxTypes;
import com.informix.types.IfxGenericStruct;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * .dat 分割文件方式的lob
 */
public class InformixImpCsv extends AbsImpCsv {

	public InformixImpCsv(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskMap,
			String insertSql, File statFile, int cmtLineNum) {
		super(conn, csv, dataTypes, maskMap, insertSql, statFile, cmtLineNum);
	}

	@Override
	protected void doImp() {
		CsvRow row = null;
		try {
			// When the stat file exists and isDone says so, the table counts as imported and the
			// database is never touched; otherwise the file text is parsed as the resume row
			// count.
			if (statFile != null && statFile.exists()) {
				// 进度日志中解析
				String stat = FileUtils.readFileToString(statFile, "UTF-8");
				if (isDone(stat)) {
					suc = true;
					return;
				}
				currentRow = Integer.valueOf(stat);
			}
			ps = conn.prepareStatement(insertSql);

			CsvReader csvReader = new CsvReader();
			csvParser = csvReader.parse(csv, StandardCharsets.UTF_8);

			// 跳过已处理的行
			for (int i = 0; i < (currentRow + 1); i++) {
				row = csvParser.nextRow();
			}
			// 有Lob字段维度,取dat文件
			for (Enum<?> dataType : dataTypes) {
				InforSelType type = (InforSelType) dataType;
				if (type == InforSelType.BLOB || type == InforSelType.CLOB || type == InforSelType.BYTE
						|| type == InforSelType.STRUCT) {
					// 获取数据文件
					datFile = ExpFileUtil.getDat(csv);
					// 获取脱敏dat文件
					maskDatFile = getMaskDatFile();
					break;
				}
			}
			/** 执行commitLineNum行后提交一次 */
			boolean hasCommit = false;
			while (row != null && !receStop) {
				// An excluded row is neither bound nor batched, but it is still counted in
				// currentRow.
				if (!excludeCsvRowIndexs.contains(currentRow + 1)) {
					// psParamIndex is tracked apart from the column index j, because an expression
					// column whose expression has no "?" uses no placeholder.
					int psParamIndex = 0;
					for (int j = 0; j < dataTypes.size(); j++) {
						String field = row.getField(j);
						InforSelType type = (InforSelType) dataTypes.get(j);
						if (maskIndexObjMap != null && maskIndexObjMap.get(j + 1) != null
								&& maskIndexObjMap.get(j + 1) instanceof MaskTool) {
							MaskTool tool = (MaskTool) maskIndexObjMap.get(j + 1);
							// For expression masking, tool.mask("null") yields the SQL expression
							// text; the raw field is bound only if that text contains "?", and
							// continue skips the typed binding below.
							if (tool.getBuzType() == BuzType.expression) {
								String expValue = tool.mask("null");
								if (expValue.indexOf("?") != -1) {
									psParamIndex++;
									ps.setObject(psParamIndex, field);
								}
								continue;
							} else {
								psParamIndex++;
							}
						} else {
							psParamIndex++;
						}

						// "____null" marks SQL NULL, which is kept apart from the empty string.
						if (field.equals("____null")) {
							ps.setObject(psParamIndex, null);
						} else if (field.equals("")) {
							ps.setObject(psParamIndex, "");
						} else {
							switch (type) {
							case BLOB:
							case BYTE:
							case CLOB: {
								// The field is "offset_length" in the .dat file, e.g. "1024_300"
								// is 300 bytes starting at offset 1024; a length of "0" binds an
								// empty stream without reading the file.
								String[] tmp = field.split("_");
								if (tmp[1].equals("0")) {
									ByteArrayInputStream bis = new ByteArrayInputStream("".getBytes());
									ps.setBinaryStream(psParamIndex, bis, 0);
									objNeedClose.add(bis);
									break;
								}

								InputStream is = null;
								if (maskIndexObjMap.containsKey(j + 1)) {
									Object obj = maskIndexObjMap.get(j + 1);
									if (obj instanceof LobMaskTool) {
										LobMaskTool maskTool = (LobMaskTool) obj;
										// The LOB mask tool writes masked content into maskDatFile
										// and returns its new "offset_length" there, so the stream
										// is read from that file instead.
										String posTxt = maskTool.mask(datFile, maskDatFile, field);
										tmp = posTxt.split("_");
										is = OraLobUtil.setBlob(ps, psParamIndex, maskDatFile.getAbsolutePath(),
												Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
										// Streams go into objNeedClose and stay open until
										// closeAll, because a JDBC stream parameter is read when
										// the batch executes.
										objNeedClose.add(is);
										break;
									} else {
										// 非Lob脱敏工具,直接对字段值脱敏
										MaskTool maskTool = (MaskTool) maskIndexObjMap.get(j + 1);
										field = maskTool.mask(field);
										ps.setObject(psParamIndex, field);
										break;
									}
								} else {
									is = OraLobUtil.setBlob(ps, psParamIndex, datFile.getAbsolutePath(),
											Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
									objNeedClose.add(is);
								}
								break;
							}
							case ARRAY:
								// ARRAY fields are JSON text; nested arrays become nested Object[]
								// values.
								ps.setObject(psParamIndex, resolveArray(Json.parse(field).asArray()));
								break;

							case STRUCT:
								// STRUCT fields are XML text, turned into an Informix struct by
								// handleStruct.
								ByteArrayInputStream bis = new ByteArrayInputStream(field.getBytes("utf-8"));
								Document doc = XmlUtil.getXMLDocFromStream(bis);
								Element rootElement = doc.getDocumentElement();

								Object obj = handleStruct(rootElement, conn);
								bis.close();
								ps.setObject(psParamIndex, obj);
								break;
							default:
								// Every other type is bound as a string, after masking if a tool
								// is set, and passes through the nullStr hook.
								if (maskIndexObjMap.containsKey(j + 1)) {
									MaskTool maskTool = (MaskTool) maskIndexObjMap.get(j + 1);
									field = maskTool.mask(field);
								}
								ps.setString(psParamIndex, nullStr(field));
								break;
							}
						}
					}
					ps.addBatch();
				}
				currentRow++;
				// currentRow includes the resumed rows, so with commmitLineNum 100 commits happen
				// at absolute rows 100, 200 and so on, whatever the start.
				if (currentRow % commmitLineNum == 0) {
					doCommit();
					hasCommit = false;
				} else {
					hasCommit = true;
				}
				row = csvParser.nextRow();
			}
			// After a stop the open batch is rolled back and writeDoneStat is skipped, so suc
			// stays false.
			if (receStop) {
				conn.rollback();
				return;
			}
			if (hasCommit) {
				doCommit();
			}
			writeDoneStat();
			suc = true;
		} catch (Exception e) {
			// With one row per commit the failing row is known, so the error text includes the
			// SQL, the row count and the row itself.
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
			} else {
				info.addErr(e);
			}
			e.printStackTrace();
		} finally {
			// closeAll runs on every path, including the early return for a finished table.
			closeAll();
		}
	}

	/**
	 * 字段值写入前的处理,默认原样返回
	 */
	protected String nullStr(String str) {
		return str;
	}

	/**
	 * 处理json中,中的所有array比如[[1,[2,3]]],将字符串变为数组
	 */
	private Object[] resolveArray(JsonArray jsonArray) {
		// Strings are kept, booleans become "t" or "f", and other values use their JSON text, e.g.
		// [[1,true],"a"] gives {{"1","t"},"a"}.
		Object[] objArr = new Object[jsonArray.size()];
		for (int i = 0; i < jsonArray.size(); i++) {
			JsonValue obj = jsonArray.get(i);

			if (obj.isArray()) {
				JsonArray childArr = obj.asArray();
				objArr[i] = resolveArray(childArr);
			} else if (obj.isString()) {
				objArr[i] = obj.asString();
			} else if (obj.isBoolean()) {
				objArr[i] = obj.asBoolean() ? "t" : "f";
			} else
				objArr[i] = obj.toString();
		}
		return objArr;
	}

	/**
	 * 处理struct
	 */
	private Object handleStruct(Element rootElement, Connection conn)
			throws SQLException, NumberFormatException, IOException {
		// Children are a "name" element holding the struct type name, nested STRUCT elements, and
		// fields named "<label>_<type code>".
		NodeList nodeList = rootElement.getChildNodes();
		String rootName = "";
		// There is one slot per child except the name element, and j = i - 1 maps child i to a
		// slot, so the name element must come first.
		Object[] objects = new Object[nodeList.getLength() - 1];
		for (int i = 0; i < nodeList.getLength(); i++) {

			Element element = (Element) nodeList.item(i);
			int j = i - 1;

			String nodeName = element.getNodeName();
			String nodeValue = element.getTextContent().trim();

			if (nodeName.equals("name")) {
				rootName = element.getTextContent().trim();
			} else if (nodeName.equals(InforSelType.STRUCT.name())) {
				objects[j] = handleStruct(element, conn);
			} else {
				// The type code is the text after the first underscore, e.g. "c_5" gives 5.
				int type = Integer.parseInt(nodeName.split("_")[1]);
				// A blank value becomes an empty BLOB or CLOB from the connection, "" for VARCHAR,
				// and null for any other type.
				if (StringUtils.isBlank(nodeValue)) {
					if (type == IfxTypes.IFX_TYPE_BLOB)
						objects[j] = conn.createBlob();
					else if (type == IfxTypes.IFX_TYPE_CLOB)
						objects[j] = conn.createClob();
					else if (type == IfxTypes.IFX_TYPE_VARCHAR)
						objects[j] = "";
					else
						objects[j] = null;

				} else {
					switch (type) {
					// 数字
					case IfxTypes.IFX_TYPE_DECIMAL:
					case IfxTypes.IFX_TYPE_MONEY:
						objects[j] = new BigDecimal(nodeValue);
						break;
					case IfxTypes.IFX_TYPE_DATE:
						objects[j] = Date.valueOf(nodeValue);
						break;
					case IfxTypes.IFX_TYPE_DATETIME:
						objects[j] = Timestamp.valueOf(nodeValue);
						break;
					case IfxTypes.IFX_TYPE_SET:
					case IfxTypes.IFX_TYPE_MULTISET:
					case IfxTypes.IFX_TYPE_LIST:
						objects[j] = resolveArray(Json.parse(nodeValue).asArray());
						break;
					case IfxTypes.IFX_TYPE_ROW:
						objects[j] = handleStruct(element, conn);
						break;
					case IfxTypes.IFX_TYPE_CLOB: {
						// CLOB members use the same "offset_length" range in datFile as top-level
						// LOB columns; a length of "0" gives an empty CLOB.
						String[] tmp = nodeValue.split("_");					
						if (tmp[1].equals("0")) {
							objects[j] = conn.createClob();
							break;
						}
						
						InputStream is = new RafInputStream(datFile.getAbsolutePath(), Long.parseLong(tmp[0]),
								Long.parseLong(tmp[1]));
						int allLen = Integer.parseInt(tmp[1]);
						objects[j] = new IfxCblob(conn, is, allLen);
						is.close();
						break;
					}
					case IfxTypes.IFX_TYPE_BLOB: {
						String[] tmp = nodeValue.split("_");
						if (tmp[1].equals("0")) {
							objects[j] = conn.createBlob();
							break;
						}
						InputStream is = new RafInputStream(datFile.getAbsolutePath(), Long.parseLong(tmp[0]),
								Long.parseLong(tmp[1]));
						int allLen = Integer.parseInt(tmp[1]);
						// The whole range is read into memory, and the loop repeats because read
						// may return fewer bytes than asked; it ends at end of stream or once
						// totalLen reaches allLen.
						byte[] bytes = new byte[allLen];
						int totalLen = 0;
						int readLen = -1;
						while ((readLen = is.read(bytes, totalLen, allLen - totalLen)) > 0) {
							totalLen += readLen;
						}
						objects[j] = new IfxBblob(conn, bytes);
						is.close();
						break;
					}
					default:
						objects[j] = nodeValue;
						break;
					}
				}
			}
		}
		// Field values go in document order, with the type name taken from the name element.
		return new IfxGenericStruct(rootName, objects);
	}
}
