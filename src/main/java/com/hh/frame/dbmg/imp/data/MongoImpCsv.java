/*
 * Imports a CSV whose rows each hold one JSON document in the first field into a MongoDB
 * collection, and can resume from a row count kept in a status file. Rows are parsed into
 * Documents, masked by dotted field path when mask tools exist, buffered, and bulk inserted every
 * commmitLineNum rows. After each insert the status file records the row count minus any documents
 * that were not inserted. Masking walks nested documents and arrays recursively and leaves code,
 * timestamp, null and date values as they are.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.util.db.MongoDBUtil;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.dbmg.exp.data.seltype.MongoSelType;
import com.hh.frame.mask.MaskTool;
import com.mongodb.ClientSessionOptions;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.types.Code;

public class MongoImpCsv extends AbsImpCsv {

	protected MongoClient mongoConn;

	protected String tableName;

	protected String schema;

	private MongoCollection<Document> mongoCollection;

	/**
	 * Mask tools keyed by dotted field path, such as "address.city" for city inside address; array
	 * elements use the path of their array.
	 */
	protected Map<String, Object> maskColNameMap;

	protected List<String> colNames;

	public MongoImpCsv(MongoClient mongoConn,String schema, String tableName, File csv, List<Enum<?>> dataTypes,
			List<String> colNames, Map<String, Object> maskColNameMap, File statFile, int cmtLineNum) {
		// The base class gets null for the connection and mask map and "" for the SQL; the Mongo
		// client and collection replace them.
		super(null, csv, dataTypes, null, "", statFile, cmtLineNum);
		this.mongoConn = mongoConn;
		this.tableName = tableName;
		this.schema = schema;
		this.maskColNameMap = maskColNameMap;
		this.colNames = colNames;
	}

	@Override
	protected void doImp() {
		CsvRow row = null;
		try {
			this.mongoCollection = mongoConn.getDatabase(schema).getCollection(tableName);
			ClientSessionOptions options = ClientSessionOptions.builder().build();
			mongoConn.startSession(options);
			if (statFile != null && statFile.exists()) {
				String stat = FileUtils.readFileToString(statFile, "UTF-8");
				if (isDone(stat)) {
					this.suc = true;
					return;
				}
				currentRow = Integer.valueOf(stat);
			}

			CsvReader csvReader = new CsvReader();
			csvParser = csvReader.parse(csv, StandardCharsets.UTF_8);
			// 按指定行数读取
			for (int i = 0; i < currentRow + 1; i++) {
				row = csvParser.nextRow();
			}

			List<String> listJsonStr = new ArrayList<String>();
			while (row != null && !receStop) {
				if (!excludeCsvRowIndexs.contains((currentRow + 1))) {
					String jsonStr = row.getField(0);
					Document document = Document.parse(jsonStr);
					// A document is re-serialized only when mask tools exist; otherwise the JSON
					// text is inserted exactly as read.
					if (maskColNameMap != null && maskColNameMap.size() != 0) {
						maskDocument(document, null);
						jsonStr = document.toJson();
					}
					listJsonStr.add(jsonStr);
				}
				currentRow++;
				if (currentRow % commmitLineNum == 0) {
					// 插入数量可能小于listJsonStr.size()，保存的行号要减去差值
					int insertCount = MongoDBUtil.bulkWriteInsert(mongoCollection, listJsonStr);
					int saveCurrentRow = currentRow - (listJsonStr.size() - insertCount);
					FileUtils.writeStringToFile(statFile, String.valueOf(saveCurrentRow), "UTF-8");
					listJsonStr.clear();
				}
				row = csvParser.nextRow();
			}

			// When stopped, the buffered rows not yet inserted are dropped and the status file
			// keeps the last saved count, which is where a restart resumes.
			if (!receStop) {
				if (listJsonStr.size() != 0) {
					// 最后剩下的不足commmitLineNum行
					int insertCount = MongoDBUtil.bulkWriteInsert(mongoCollection, listJsonStr);
					int saveCurrentRow = currentRow - (listJsonStr.size() - insertCount);
					FileUtils.writeStringToFile(statFile, String.valueOf(saveCurrentRow), "UTF-8");
					listJsonStr.clear();
				}

				writeDoneStat();
				this.suc = true;
			}
		} catch (Exception e) {
			// With single-row commits the failing row is known, so the log records the collection,
			// the line number and the row; otherwise only the exception is recorded.
			if (commmitLineNum == 1) {
				StringBuffer sb = new StringBuffer();
				sb.append("COLLECTION:\n");
				sb.append(tableName + "\n");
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
	 * Masked values are put back under keys that already exist, so the key set being iterated does
	 * not change.
	 */
	private void maskDocument(Document rowData, String parentKey) throws Exception {
		Iterator<String> it = rowData.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Object value = rowData.get(key);
			if (value == null) {continue;}
			maskDataObject(rowData, key, value, parentKey);
		}
	}

	private void maskDataObject(Document document, String key, Object value, String parentKey) throws Exception {
		MongoSelType mongdbType = getTypeName(value);
		String parentKeyPrefix = "";
		if (mongdbType == MongoSelType.CODE || mongdbType == MongoSelType.TIMESTAMP || mongdbType == MongoSelType.NULL
				|| mongdbType == MongoSelType.DATE) {
			return;
		} else {
			// Child paths are "parent.key"; at the top level parentKey is null and the path is
			// just the key.
			if (StringUtils.isNotBlank(parentKey)) {
				parentKeyPrefix = parentKey + ".";
			}
			if (mongdbType == MongoSelType.ARRAYLIST) {
				List<?> list = (List<?>) value;
				List<Object> vList = new ArrayList<Object>();
				for (Object o : list) {
					MongoSelType mType = getTypeName(o);
					if (mType == MongoSelType.CODE || mType == MongoSelType.TIMESTAMP || mType == MongoSelType.NULL
							|| mType == MongoSelType.DATE) {
						vList.add(o);
						continue;
					} else if (mType == MongoSelType.ARRAYLIST) {
						maskDataObject(document, key, o, parentKey);
						// 内层数组脱敏后已放入document
						o = document.get(key);
					} else if (mType == MongoSelType.DOCUMENT) {
						// A document inside an array uses the array's path as its prefix, so a
						// "name" field in elements of "tags" matches "tags.name".
						maskDocument((Document) o, parentKeyPrefix + key);
					} else {
						if (maskColNameMap.containsKey(parentKeyPrefix + key) && o != null) {
							MaskTool maskTool = (MaskTool) maskColNameMap.get(parentKeyPrefix + key);
							String maskValue = maskTool.mask(o.toString());
							// Integer and Double values are parsed back from the mask output to
							// keep their numeric type, so such a mask must return a number or a
							// NumberFormatException aborts the import. Values of any other type
							// become strings.
							if (o instanceof Integer)
								o = new Integer(maskValue);
							else if (o instanceof Double)
								o = new Double(maskValue);
							else
								o = maskValue;
						}
					}
					vList.add(o);
				}
				// The rebuilt list replaces the original array in document.
				value = vList;
				document.put(key, value);
			} else if (mongdbType == MongoSelType.DOCUMENT) {
				maskDocument((Document) value, parentKeyPrefix + key);
			} else {
				if (maskColNameMap.containsKey(parentKeyPrefix + key) && value != null) {
					MaskTool maskTool = (MaskTool) maskColNameMap.get(parentKeyPrefix + key);
					String maskValue = maskTool.mask(value.toString());
					if (value instanceof Integer)
						value = new Integer(maskValue);
					else if (value instanceof Double)
						value = new Double(maskValue);
					else
						value = maskValue;
					document.put(key, value);
				}
			}
		}
	}

	/**
	 * Only ArrayList instances count as arrays; any other value falls through to OTHER and is
	 * masked as a scalar.
	 */
	private MongoSelType getTypeName(Object value) {
		if (value == null) {
			return MongoSelType.NULL;
		} else if (value instanceof BsonTimestamp) {
			return MongoSelType.TIMESTAMP;
		} else if (value instanceof ArrayList) {
			return MongoSelType.ARRAYLIST;
		} else if (value instanceof Document) {
			return MongoSelType.DOCUMENT;
		} else if (value instanceof Date) {
			return MongoSelType.DATE;
		} else if (value instanceof Code) {
			return MongoSelType.CODE;
		} else {
			return MongoSelType.OTHER;
		}
	}
}
