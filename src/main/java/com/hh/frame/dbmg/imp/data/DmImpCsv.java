/*
 * Loads one CSV export file into a DM database table through a batched prepared insert, resuming
 * after the row count stored in a status file and committing every commmitLineNum rows. Each CSV
 * field is bound to the next placeholder according to its column type. Large-object fields hold an
 * "offset_length" reference into a companion dat file, or into a masked copy of it when a LOB mask
 * applies. STRUCT and ARRAY fields carry XML that handleStructOrArray turns into driver objects.
 * Masking tools keyed by 1-based column number either rewrite values or replace the placeholder
 * with an expression. The curSchema setter has to be called before doImp for object descriptors to
 * be schema-qualified.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.XmlUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.common.util.db.lob.OraLobUtil;
import com.hh.frame.common.util.db.lob.RafInputStream;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.exp.data.seltype.DmSelType;
import com.hh.frame.mask.HHMaskTool;
import com.hh.frame.mask.LobMaskTool;
import com.hh.frame.mask.MaskTool;

import dm.jdbc.desc.ArrayDescriptor;
import dm.jdbc.desc.StructDescriptor;
import dm.jdbc.driver.DmdbArray;
import dm.jdbc.driver.DmdbBlob;
import dm.jdbc.driver.DmdbClob;
import dm.jdbc.driver.DmdbConnection;
import dm.jdbc.driver.DmdbStruct;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPTZ;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DmImpCsv extends AbsImpCsv {
	/**
	 * Schema name used to qualify STRUCT and ARRAY type descriptors; when blank, the type name
	 * stays unqualified.
	 */
	private String curSchema;
	/**
	 * Parses DATE values inside object XML, such as "2020-01-02 03:04:05.678"; this pattern lines
	 * up with the TO_TIMESTAMP format used by DmImpDataTool.
	 */
	private SimpleDateFormat longSf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public DmImpCsv(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskMap, String insertSql,
			File statFile, int cmtLineNum) {
		super(conn, csv, dataTypes, maskMap, insertSql, statFile, cmtLineNum);
	}

	public void setCurSchema(String curSchema) {
		this.curSchema = curSchema;
	}

	@Override
	protected void doImp() {
		CsvRow row = null;
		try {
			if (this.statFile != null && this.statFile.exists()) {
				String stat = FileUtils.readFileToString(this.statFile, "UTF-8");
				if (isDone(stat)) {
					this.suc = true;
					return;
				}
				// The status file holds the count of committed rows, and that count is where this
				// run resumes.
				this.currentRow = Integer.valueOf(stat);
			}
			this.ps = this.conn.prepareStatement(this.insertSql);
			CsvReader csvReader = new CsvReader();
			this.csvParser = csvReader.parse(this.csv, StandardCharsets.UTF_8);
			// The loop reads currentRow+1 rows and keeps the last one. A status of "3" reads 4
			// rows, so rows 1–3 are skipped and row 4 becomes the first row bound; with no status
			// file, currentRow 0 makes it the first row.
			for (int i = 0; i < this.currentRow + 1; i++) {
				row = this.csvParser.nextRow();
			}
			for (Enum<?> dataType : this.dataTypes) {
				DmSelType type = (DmSelType) dataType;
				// blob,clob
				if (type == DmSelType.CLOB || type == DmSelType.NCLOB || type == DmSelType.BLOB
						|| type == DmSelType.LONG_RAW || type == DmSelType.RAW
						// obj
						|| type == DmSelType.STRUCT || type == DmSelType.ARRAY) {
					// The dat file is resolved only when at least one column is a LOB or object
					// type, because only those fields reference it.
					this.datFile = ExpFileUtil.getDat(this.csv);
					this.maskDatFile = this.getMaskDatFile();
					break;
				}
			}
			boolean hasCommit = false;
			while (row != null && !this.receStop) {
				// Excluded row indexes are 1-based, hence currentRow+1.
				if (!this.excludeCsvRowIndexs.contains(this.currentRow + 1)) {
					// The placeholder index runs separately from the column index j, because an
					// expression mask with no "?" takes the column out of the parameter list.
					int psParamIndex = 0;
					for (int j = 0; j < this.dataTypes.size(); j++) {
						String field = row.getField(j);
						if (this.maskIndexObjMap != null && this.maskIndexObjMap.get(j + 1) != null
								&& this.maskIndexObjMap.get(j + 1) instanceof MaskTool) {
							MaskTool tool = (MaskTool) this.maskIndexObjMap.get(j + 1);
							if (tool.getBuzType() == BuzType.expression) {
								// Masking the literal "null" yields the mask's SQL expression
								// text. If that text contains "?", the raw field is bound to it;
								// otherwise nothing is bound and the placeholder index does not
								// advance.
								String expValue = tool.mask("null");
								if (expValue.indexOf("?") != -1) {
									psParamIndex++;
									this.ps.setObject(psParamIndex, field);
								}
								continue;
							}
							psParamIndex++;
						} else {
							psParamIndex++;
						}
						// "____null" is the marker for SQL NULL, and it is bound before any type
						// handling.
						if ("____null".equals(field)) {
							this.ps.setObject(psParamIndex, null);
							continue;
						}
						DmSelType type = (DmSelType) this.dataTypes.get(j);
						if (type == DmSelType.BLOB || type == DmSelType.LONG_RAW || type == DmSelType.RAW) {
							if (!StringUtils.isBlank(field)) {
								// The field has the form "offset_length" into the dat file. A
								// length of "0" binds an empty LOB without reading the file.
								String[] tmp = field.split("_");
								// blob大字段0
								if (tmp[1].equals("0")) {
									// 0空blob
									Blob blob = this.conn.createBlob();
									this.ps.setBlob(psParamIndex, blob);
								} else {
									InputStream is = null;
									if (this.maskIndexObjMap.containsKey(j + 1)) {
										Object obj = this.maskIndexObjMap.get(j + 1);
										if (obj instanceof LobMaskTool) {
											LobMaskTool maskTool = (LobMaskTool) obj;
											// The LOB mask writes masked bytes into the mask dat
											// file and returns a new "offset_length" that points
											// there.
											String posTxt = maskTool.mask(this.datFile, this.maskDatFile, field);
											tmp = posTxt.split("_");
											is = OraLobUtil.setBlob(this.ps, psParamIndex,
													this.maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]),
													Long.valueOf(tmp[1]));
											// The stream is kept open in objNeedClose instead of
											// being closed here, since the batch has not yet been
											// executed.
											this.objNeedClose.add(is);
										} else if (obj instanceof HHMaskTool) {
											HHMaskTool maskTool = (HHMaskTool) this.maskIndexObjMap.get(j + 1);
											maskTool.setDataFile(this.datFile, this.maskDatFile);
											String posTxt = maskTool.mask(field);
											tmp = posTxt.split("_");
											is = OraLobUtil.setBlob(this.ps, psParamIndex,
													this.maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]),
													Long.valueOf(tmp[1]));
											this.objNeedClose.add(is);
										} else {
											MaskTool maskTool = (MaskTool) this.maskIndexObjMap.get(j + 1);
											field = maskTool.mask(field);
											this.ps.setObject(psParamIndex, field);
										}
									} else {
										is = OraLobUtil.setBlob(this.ps, psParamIndex, this.datFile.getAbsolutePath(),
												Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
										this.objNeedClose.add(is);
									}
								}
							} else {
								this.ps.setObject(psParamIndex, null);
							}
						} else if (type == DmSelType.CLOB || type == DmSelType.NCLOB) {
							if (!StringUtils.isBlank(field)) {
								String[] tmp = field.split("_");
								// clob大字段0
								if (tmp[1].equals("0")) {
									// 0空clob
									Clob clob = this.conn.createClob();
									this.ps.setClob(psParamIndex, clob);
								} else {
									Reader reader = null;
									if (this.maskIndexObjMap.containsKey(j + 1)) {
										Object obj = this.maskIndexObjMap.get(j + 1);
										if (obj instanceof LobMaskTool) {
											LobMaskTool maskTool = (LobMaskTool) this.maskIndexObjMap.get(j + 1);
											String posTxt = maskTool.mask(this.datFile, this.maskDatFile, field);
											tmp = posTxt.split("_");
											// For CLOBs, the second part of the reference is
											// parsed as an int and passed to OraLobUtil.setClob,
											// unlike the long used for BLOBs.
											reader = OraLobUtil.setClob(this.ps, psParamIndex,
													this.maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]),
													Integer.valueOf(tmp[1]));
											this.objNeedClose.add(reader);
										} else if (obj instanceof HHMaskTool) {
											HHMaskTool maskTool = (HHMaskTool) this.maskIndexObjMap.get(j + 1);
											maskTool.setClobFile(this.datFile, this.maskDatFile);
											String posTxt = maskTool.mask(field);
											tmp = posTxt.split("_");
											reader = OraLobUtil.setClob(this.ps, psParamIndex,
													this.maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]),
													Integer.valueOf(tmp[1]));
											this.objNeedClose.add(reader);
										} else {
											MaskTool maskTool = (MaskTool) this.maskIndexObjMap.get(j + 1);
											field = maskTool.mask(field);
											this.ps.setObject(psParamIndex, field);
										}
									} else {
										reader = OraLobUtil.setClob(this.ps, psParamIndex, this.datFile.getAbsolutePath(),
												Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
										this.objNeedClose.add(reader);
									}
								}
							} else {
								this.ps.setObject(psParamIndex, null);
							}
						} else if (type == DmSelType.STRUCT || type == DmSelType.ARRAY) {
							// The field text is XML whose root element name (STRUCT or ARRAY)
							// selects which driver object gets built.
							ByteArrayInputStream bis = new ByteArrayInputStream(field.getBytes("utf-8"));
							Document doc = XmlUtil.getXMLDocFromStream(bis);
							Element rootElement = doc.getDocumentElement();
							String rootDataType = rootElement.getNodeName();
							Object obj = this.handleStructOrArray(rootElement, this.conn, rootDataType);
							bis.close();
							// obj
							this.ps.setObject(psParamIndex, obj);
						} else {
							if (this.maskIndexObjMap.containsKey(j + 1)) {
								if (this.maskIndexObjMap.get(j + 1) instanceof HHMaskTool) {
									HHMaskTool maskTool = (HHMaskTool) this.maskIndexObjMap.get(j + 1);
									field = (maskTool.mask(field) + "");
								} else {
									MaskTool maskTool = (MaskTool) this.maskIndexObjMap.get(j + 1);
									field = maskTool.mask(field);
								}
							}
							this.ps.setObject(psParamIndex, field);
						}
					}
					this.ps.addBatch();
				}
				// The row counter advances even for excluded rows, so the saved status stays a CSV
				// row position.
				this.currentRow++;
				// With a commit size of 1000, rows 1000 and 2000 trigger commits. hasCommit then
				// records whether rows are waiting since the last commit, so a final partial batch
				// such as rows 2001–2350 is committed after the loop.
				if (this.currentRow % this.commmitLineNum == 0) {
					this.doCommit();
					hasCommit = false;
				} else {
					hasCommit = true;
				}
				row = this.csvParser.nextRow();
			}
			// 被人为停止
			if (this.receStop) {
				this.conn.rollback();
				return;
			}
			// 如果最后一批没有达到最大
			if (hasCommit) {
				this.doCommit();
			}
			this.writeDoneStat();
			this.suc = true;
		} catch (Exception e) {
			// With per-row commits, the failing SQL, the row number and the row text go into the
			// error, which pinpoints the rejected line.
			if (this.commmitLineNum == 1) {
				StringBuffer sb = new StringBuffer();
				sb.append("SQL:\n");
				sb.append(this.insertSql + "\n");
				sb.append("LINE: ").append(this.currentRow).append("\n");
				sb.append(row + "\n");
				sb.append(e.getMessage() + "\n");
				for (StackTraceElement s : e.getStackTrace()) {
					sb.append(s.toString() + "\n");
				}
				info.addErr(sb.toString());
			} else {
				info.addErr(e);
			}
			e.printStackTrace();
		} finally {
			// Runs on every path, including early returns for a finished status and for a stop.
			this.closeAll();
		}
	}

	
	/**
	 * Builds a DM struct or array from an XML element. Each child is converted according to its
	 * element name, and child i is stored in slot i-1, so the first child is expected to be the
	 * "name" element that gives the type name. Nested STRUCT and ARRAY elements recurse. BLOB and
	 * CLOB children read their content from the dat file using "offset_length". Any dataType other
	 * than STRUCT or ARRAY returns null.
	 */
	private Object handleStructOrArray(Element rootElement,Connection conn,String dataType) throws SQLException, NumberFormatException, IOException, ParseException {
		NodeList nodeList = rootElement.getChildNodes();
		String rootName = "";
		Object objects[] = new Object[nodeList.getLength() - 1];
		for(int i = 0; i < nodeList.getLength(); i++) {
			// Every child node is cast to Element, so the XML must contain only element children.
			Element element = (Element) nodeList.item(i);
			int j = i - 1;
            String nodeName = element.getNodeName();
            String nodeValue = element.getTextContent().trim();
            // A blank value becomes null in its slot, whatever its type.
            if (StringUtils.isBlank(nodeValue)) {
                objects[j] = null;
            } else if (nodeName.equals("name")) {
            	rootName = element.getTextContent().trim();
            } else if (nodeName.equals(DmSelType.STRUCT.name())) {
            	objects[j] = this.handleStructOrArray(element, conn,"STRUCT");
            } else if (nodeName.equals(DmSelType.ARRAY.name())) {
            	objects[j] = this.handleStructOrArray(element, conn,"ARRAY");
            }  else if (nodeName.equals(DmSelType.DATE.name())) {
            	objects[j] = this.longSf.parse(nodeValue);
            } else if (nodeName.equals(DmSelType.TIME.name()) || nodeName.equals(DmSelType.TIME_ZONE_LOCAL.name())) {
                objects[j] = new TIMESTAMP(nodeValue);
            } else if (nodeName.equals(DmSelType.TIME_ZONE.name())) {
                objects[j] = new TIMESTAMPTZ(conn, element.getTextContent().trim());
            } else if (nodeName.equals(DmSelType.BLOB.name())) {
            	String[] tmp = nodeValue.split("_");
                InputStream is = new RafInputStream(this.datFile.getAbsolutePath(), Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
                // The length is narrowed to int, and the loop keeps reading until that many bytes
                // arrive or the stream ends, so the whole value is loaded into memory.
                int allLen = Integer.valueOf(tmp[1]);
                byte[] bytes = new byte[allLen];
                int totalLen = 0;
                int readLen = -1;
                while ((readLen = is.read(bytes, totalLen, allLen - totalLen)) > 0) {
                    totalLen += readLen;
                }
                objects[j] = DmdbBlob.newInstanceOfLocal(bytes, (DmdbConnection) conn);
                is.close();
            } else if (nodeName.equals(DmSelType.CLOB.name())) {
            	String[] tmp = nodeValue.split("_");
            	RandomAccessFile raf = new RandomAccessFile(this.datFile.getAbsolutePath(), "r");
                raf.seek(Long.valueOf(tmp[0]));
                // For CLOB children, the second part of the reference counts readUTF records
                // rather than characters, and those records are concatenated in order.
                int times = Integer.valueOf(tmp[1]);
                StringBuffer sb = new StringBuffer();
                while (times > 0) {
                    String line = raf.readUTF();
                    times--;
                    sb.append(line);
                    if (times == 0) {
                        break;
                    }
                }
                raf.close();
                if (nodeName.equals(DmSelType.CLOB.name())) {
                    objects[j] = DmdbClob.newInstance(sb.toString(), (DmdbConnection) conn);
                }
            } else {
            	objects[j] = nodeValue;
            }
        } 
		// The type name is double-quoted to keep its case, and it is prefixed with the schema when
		// curSchema is set.
		String descriptor = "\"" + rootName + "\"";;
		if (StringUtils.isNotBlank(this.curSchema)) {
			descriptor = SqlStrUtil.toProperDbObjName(this.curSchema, DBTypeEnum.dm) + "." + descriptor;
		}
		// 拼接对象事实，获取类属性
		switch (dataType) {
		case "STRUCT": {
			StructDescriptor structDescriptor = new StructDescriptor(descriptor, (DmdbConnection) conn);
			return new DmdbStruct(structDescriptor, (DmdbConnection) conn, objects);
		} case "ARRAY": {
			ArrayDescriptor desc = new ArrayDescriptor(descriptor, (DmdbConnection) conn);
			return new DmdbArray(desc, (DmdbConnection) conn, objects);
		} default: {
			break;
		}
		}
		return null;
	}
}
