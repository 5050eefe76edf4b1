/*
 * Loads one CSV file of exported rows into an Oracle table through a prepared insert, batching
 * rows and committing every commmitLineNum rows. It resumes from a row count kept in a status
 * file. Columns of BLOB, LONG_RAW, RAW, CLOB and NCLOB types hold "offset_length" pointers into a
 * companion data file, while STRUCT and ARRAY columns hold XML that is rebuilt into Oracle objects
 * by the recursive handleStructOrArray. Entries in the mask map may rewrite values, or, for
 * expression masks, decide whether a bind parameter exists at all.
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
import com.hh.frame.dbmg.exp.data.seltype.OraSelType;
import com.hh.frame.mask.HHMaskTool;
import com.hh.frame.mask.LobMaskTool;
import com.hh.frame.mask.MaskTool;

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
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.NCLOB;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPTZ;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OraImpCsv extends AbsImpCsv {

	/**
	 * Schema used to qualify STRUCT and ARRAY type names in handleStructOrArray; when blank, the
	 * quoted type name is used unqualified.
	 */
	private String curSchema;

	

	public OraImpCsv(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskMap, String insertSql, File statFile, int cmtLineNum) {
		super(conn, csv, dataTypes, maskMap, insertSql, statFile, cmtLineNum);
	}

	public void setCurSchema(String curSchema) {
		this.curSchema = curSchema;
	}

	/**
	 * Runs the whole import for one CSV and records success in suc; errors are caught and logged,
	 * not thrown.
	 */
	@Override
	protected void doImp() {
		CsvRow row = null;
		try {
			// A status file either marks the file as done, in which case nothing is touched in the
			// database, or holds the count of rows already processed; non-numeric content makes
			// Integer.valueOf throw into the catch below.
			if (this.statFile != null && this.statFile.exists()) {
				String stat = FileUtils.readFileToString(this.statFile, "UTF-8");
				if (this.isDone(stat)) {
					this.suc = true;
					return;
				}
				this.currentRow = Integer.valueOf(stat);
			}
			this.ps = this.conn.prepareStatement(this.insertSql);

			CsvReader csvReader = new CsvReader();
			this.csvParser = csvReader.parse(this.csv, StandardCharsets.UTF_8);
			// Reads currentRow + 1 rows so that row lands on the first unprocessed one; for
			// example, a stored count of 5 gives six reads, leaving the sixth CSV row current.
			for (int i = 0; i < this.currentRow + 1; i++) {
				row = this.csvParser.nextRow();
			}

			// The data file is resolved once, and only when some column type reads from it; the
			// LOB branches and handleStructOrArray depend on datFile and maskDatFile being set
			// here.
			for (Enum<?> dataType : dataTypes) {
				OraSelType type = (OraSelType) dataType;
				if (type == OraSelType.CLOB || type == OraSelType.NCLOB || type == OraSelType.BLOB || type == OraSelType.LONG_RAW || type == OraSelType.RAW || type == OraSelType.STRUCT || type == OraSelType.ARRAY) {
					this.datFile = ExpFileUtil.getDat(this.csv);
					this.maskDatFile = getMaskDatFile();
					break;
				}
			}

			// True while rows have been batched since the last commit, so a final partial batch is
			// committed after the loop.
			boolean hasCommit = false;
			while (row != null && !receStop) {
				// currentRow + 1 代表 csv行号
				if (!this.excludeCsvRowIndexs.contains(this.currentRow + 1)) {
					// Kept apart from j because an expression mask without a placeholder consumes
					// no bind parameter; with three columns and column 2 such a mask, column 3
					// binds to parameter 2.
					int psParamIndex = 0;
					for (int j = 0; j < this.dataTypes.size(); j++) {

						String field = row.getField(j);

						/**
						 * 如果是expression脱敏方式
						 */
						if (maskIndexObjMap != null && maskIndexObjMap.get(j + 1) != null && maskIndexObjMap.get(j + 1) instanceof MaskTool) {
							MaskTool tool = (MaskTool) maskIndexObjMap.get(j + 1);
							if (tool.getBuzType() == BuzType.expression) {

								// The expression is probed with "null" only to see whether it
								// contains a "?"; if it does, the unmasked field is bound to that
								// placeholder, and continue skips all typed handling.
								String expValue = tool.mask("null");
								if (expValue.indexOf("?") != -1) {
									psParamIndex++;
									ps.setObject(psParamIndex, field);
								}
								continue;
							}

							// 非expression的typen数据脱敏
							psParamIndex++;
						}

						// 非exppresion脱敏方式
						else {
							// 普通字段
							psParamIndex++;
						}

						// This marker means SQL NULL for every column type.
						if ("____null".equals(field)) {
							this.ps.setObject(psParamIndex, null);
						}
						else {
							OraSelType type = (OraSelType) this.dataTypes.get(j);
							
							if(type == OraSelType.BLOB || type == OraSelType.LONG_RAW || type == OraSelType.RAW)
							{
								if(StringUtils.isBlank(field))
								{
									ps.setObject(psParamIndex, null);
								}
								else
								{
									// The field is "offset_length" into the data file, e.g.
									// "1024_300" means 300 bytes from offset 1024; a length of "0"
									// binds a new empty Blob instead of reading the file.
									String[] tmp = field.split("_");
									if (tmp[1].equals("0"))
									{
										Blob blob = this.conn.createBlob();
										this.ps.setBlob(psParamIndex, blob);
									}
									else
									{
										InputStream is = null;
										
										if(maskIndexObjMap.containsKey(j + 1)) {
											Object obj = maskIndexObjMap.get(j + 1);
											if(obj instanceof LobMaskTool)
											{
												LobMaskTool maskTool = (LobMaskTool) obj;
												// LobMaskTool writes masked bytes into maskDatFile
												// and returns a new "offset_length" pointing there,
												// so the stream is opened on the mask file rather
												// than the data file.
												String posTxt = maskTool.mask(this.datFile, this.maskDatFile, field);
												tmp = posTxt.split("_");
												is= OraLobUtil.setBlob(this.ps, psParamIndex, this.maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
												// Streams are collected so closeAll can release them
												// in the finally block, after the batch that reads
												// them has run.
												this.objNeedClose.add(is);
											}
											else if(obj instanceof HHMaskTool)
											{
												
												HHMaskTool maskTool = (HHMaskTool) maskIndexObjMap.get(j + 1);
												// HHMaskTool must be given both files before mask,
												// which then returns a pointer into maskDatFile.
												maskTool.setDataFile(this.datFile, this.maskDatFile);
												String posTxt = maskTool.mask(field);
												tmp = posTxt.split("_");
												is=OraLobUtil.setBlob(this.ps, psParamIndex, this.maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
												this.objNeedClose.add(is);
											}
											else{
												MaskTool maskTool = (MaskTool) maskIndexObjMap.get(j + 1);
												field = maskTool.mask(field);
												this.ps.setObject(psParamIndex, field);
											}
										}
										else
										{
											is=OraLobUtil.setBlob(this.ps, psParamIndex, this.datFile.getAbsolutePath(), Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
											this.objNeedClose.add(is);
										}
										
										
									}
								}
							}
							else if(type == OraSelType.CLOB || type == OraSelType.NCLOB)
							{
								if(StringUtils.isBlank(field))
								{
									ps.setObject(psParamIndex, null);
								}
								else
								{
									// Same "offset_length" layout as the binary branch; here the
									// second part is parsed as an int for setClob.
									String[] tmp = field.split("_");
									if (tmp[1].equals("0"))
									{
										Clob clob = this.conn.createClob();
										this.ps.setClob(psParamIndex, clob);
									}
									else
									{
										Reader reader = null;
										
										if(maskIndexObjMap.containsKey(j + 1))
										{
											Object obj = maskIndexObjMap.get(j+1);
											if(obj instanceof LobMaskTool)
											{
												LobMaskTool maskTool = (LobMaskTool) maskIndexObjMap.get(j + 1);
												String posTxt = maskTool.mask(this.datFile, this.maskDatFile, field);
												tmp = posTxt.split("_");
												reader =OraLobUtil.setClob(this.ps, psParamIndex, this.maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
												this.objNeedClose.add(reader);
											}
											else if(obj instanceof HHMaskTool)
											{
												HHMaskTool maskTool = (HHMaskTool) maskIndexObjMap.get(j + 1);
												maskTool.setClobFile(this.datFile, this.maskDatFile);
												String posTxt = maskTool.mask(field);
												tmp = posTxt.split("_");
												reader =OraLobUtil.setClob(this.ps, psParamIndex, this.maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
												this.objNeedClose.add(reader);
												
											}
											else
											{//非数据脱敏
												MaskTool maskTool = (MaskTool) maskIndexObjMap.get(j + 1);
												field = maskTool.mask(field);
												this.ps.setObject(psParamIndex, field);
											}
										}
										else
										{
											reader =OraLobUtil.setClob(this.ps, psParamIndex, this.datFile.getAbsolutePath(), Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
											this.objNeedClose.add(reader);
										}
										
										
									}
								}
							}
							else if(type == OraSelType.STRUCT || type == OraSelType.ARRAY)
							{
								// The field is an XML document whose root element name, STRUCT or
								// ARRAY, selects which Oracle object handleStructOrArray builds;
								// no masking is applied to these columns.
								ByteArrayInputStream bis = new ByteArrayInputStream(field.getBytes("utf-8"));
								Document doc = XmlUtil.getXMLDocFromStream(bis);
								Element rootElement = doc.getDocumentElement();
								String rootDataType = rootElement.getNodeName();
								Object obj = handleStructOrArray(rootElement, conn, rootDataType);
								bis.close();
								this.ps.setObject(psParamIndex, obj);
							}
							else
							{
								if (maskIndexObjMap.containsKey(j + 1))
								{
									if(maskIndexObjMap.get(j + 1) instanceof HHMaskTool)
									{
										HHMaskTool maskTool = (HHMaskTool) maskIndexObjMap.get(j + 1);
										// Concatenating with "" turns the mask result into a
										// String, so a null result becomes the text "null".
										field = maskTool.mask(field) + "";
									}
									else
									{
										MaskTool maskTool = (MaskTool) maskIndexObjMap.get(j + 1);
										field = maskTool.mask(field);
									}
								}
								
								this.ps.setObject(psParamIndex, field);
							}
						}
					}

					this.ps.addBatch();
				}

				this.currentRow++;

				// Commits on every multiple of commmitLineNum; with 500, commits follow rows 500,
				// 1000 and so on.
				if (this.currentRow % this.commmitLineNum == 0) {
					this.doCommit();
					hasCommit = false;
				}
				else {
					hasCommit = true;
				}
				row = this.csvParser.nextRow();
			}
			// On a stop request the uncommitted batch is rolled back, and neither the done status
			// nor suc is written; chunks committed earlier stay in the table.
			if (receStop) {
				this.conn.rollback();
				return;
			}
			if (hasCommit) {
				this.doCommit();
			}
			this.writeDoneStat();
			this.suc = true;
		}
		catch (Exception e) {
			// With one row per commit, the failing row is known exactly, so the log carries the
			// SQL, row number, row content and stack trace.
			if (this.commmitLineNum == 1) {
				StringBuffer sb = new StringBuffer();
				sb.append("SQL:\n");
				sb.append(insertSql + "\n");
				sb.append("LINE: ").append(this.currentRow).append("\n");
				sb.append(row + "\n");
				sb.append(e.getMessage() + "\n");
				for (StackTraceElement s : e.getStackTrace()) {
					sb.append(s.toString() + "\n");
				}
				this.info.addErr(sb.toString());
			}
			else {
				this.info.addErr(e);
			}
			e.printStackTrace();

		}
		finally {
			// Runs on every exit path, including the early return for an already-done file.
			this.closeAll();
		}
	}


	/**
	 * 处理Struct或者Array
	 */
	private Object handleStructOrArray(Element rootElement, Connection conn, String dataType) throws SQLException, NumberFormatException, IOException
	{
		// Child 0 is expected to be the "name" element, so values are stored at i - 1 and the
		// array is one shorter than the child list; every child node must be an element for the
		// cast to succeed.
		NodeList nodeList = rootElement.getChildNodes();
		String rootName = "";
		Object[] objects = new Object[nodeList.getLength() - 1];
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Element element = (Element) nodeList.item(i);
			int j = i - 1;
			String nodeName = element.getNodeName();
			String nodeValue = element.getTextContent().trim();
			if (StringUtils.isBlank(nodeValue))
			{
				objects[j] = null;
			}
			else if (nodeName.equals("name"))
			{
				rootName = element.getTextContent().trim();
			}
			else if (nodeName.equals(OraSelType.STRUCT.name()))
			{
				objects[j] = handleStructOrArray(element, conn, OraSelType.STRUCT.name());
			}
			else if (nodeName.equals(OraSelType.ARRAY.name()))
			{
				objects[j] = handleStructOrArray(element, conn, OraSelType.ARRAY.name());
			}
			else if (nodeName.equals(OraSelType.DATE.name()) || nodeName.equals(OraSelType.TIME.name()) || nodeName.equals(OraSelType.TIME_ZONE_LOCAL.name()))
			{
				// DATE, TIME and TIME_ZONE_LOCAL text is parsed into an Oracle TIMESTAMP.
				objects[j] = new TIMESTAMP(nodeValue);
			}
			else if (nodeName.equals(OraSelType.TIME_ZONE.name()))
			{
				objects[j] = new TIMESTAMPTZ(conn, element.getTextContent().trim());
			}
			else if (nodeName.equals(OraSelType.BLOB.name()) || nodeName.equals(OraSelType.LONG_RAW.name()))
			{
				// Reads exactly the given length from the data file, looping because a read may
				// return fewer bytes; "2048_16" yields 16 bytes starting at offset 2048.
				String[] tmp = nodeValue.split("_");
				InputStream is = new RafInputStream(datFile.getAbsolutePath(), Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
				int allLen = Integer.valueOf(tmp[1]);
				byte[] bytes = new byte[allLen];
				int totalLen = 0;
				int readLen = -1;
				while ((readLen = is.read(bytes, totalLen, allLen - totalLen)) > 0)
				{
					totalLen += readLen;
				}
				objects[j] = new BLOB((OracleConnection) conn, bytes);
				is.close();
			}
			else if (nodeName.equals(OraSelType.CLOB.name()) || nodeName.equals(OraSelType.NCLOB.name()))
			{
				// The second part counts length-prefixed strings read with readUTF and
				// concatenated; "0_3" reads three strings starting at offset 0.
				String[] tmp = nodeValue.split("_");
				RandomAccessFile raf = new RandomAccessFile(datFile.getAbsolutePath(), "r");
				raf.seek(Long.valueOf(tmp[0]));
				int times = Integer.valueOf(tmp[1]);
				StringBuffer sb = new StringBuffer();
				while (times > 0)
				{
					String line = raf.readUTF();
					times--;
					sb.append(line);
					if (times == 0)
					{
						break;
					}
				}
				raf.close();

				byte[] bytes = sb.toString().getBytes("utf-8");
				if (nodeName.equals(OraSelType.CLOB.name()))
				{
					objects[j] = new CLOB((OracleConnection) conn, bytes);
				}
				else
				{
					objects[j] = new NCLOB((OracleConnection) conn, bytes);
				}
			}
			else
			{
				objects[j] = nodeValue;
			}

		}
		// The type name is always double-quoted, so it is matched case-sensitively; the schema,
		// when set, is passed through dealDoubleQuote and prefixed with a dot.
		String descriptor = "\"" + rootName + "\"";
		if (StringUtils.isNotBlank(curSchema))
		{
			descriptor = SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, curSchema) + "." + descriptor;
		}

		// dataType comes from the caller: the root element name, or STRUCT or ARRAY for nested
		// elements; any other value yields null, which is then bound as SQL NULL.
		switch (dataType)
		{
		case "STRUCT":
			StructDescriptor structdesc = StructDescriptor.createDescriptor(descriptor, conn);
			return new STRUCT(structdesc, conn, objects);
		case "ARRAY":
			ArrayDescriptor desc = ArrayDescriptor.createDescriptor(descriptor, conn);
			return new ARRAY(desc, conn, objects);
		default:
			return null;
		}

	}

}
