/*
 * Exports the secondary indexes of each selected MongoDB collection into one script file as
 * runnable command JSON. expIndex empties the old file, then borrows the collection listing from
 * MongoDbExpTabTool so the same sorting and include/exclude filtering apply. For each collection
 * it writes one createIndexes command per index, each followed by a "/" separator line.
 * collectionNames, current and finishedConNum are written here and read by getInfo to report
 * progress, and receStop, checked before each collection, ends the loop early.
 */
package com.hh.frame.dbmg.exp.obj.mongodb;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.dbmg.exp.obj.base.AbsExpIndex;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.Document;

public class MongoDbExpIndexTool extends AbsExpIndex {

	private Integer finishedConNum = 0;
	private List<String> collectionNames = new ArrayList<String>();
	private String current;

	public MongoDbExpIndexTool(File dirFile, String schema) throws Exception {
		this(dirFile, schema, null, null);
	}

	public MongoDbExpIndexTool(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception {
		super(dirFile, schema, includeList, excludeList);
	}

	@Override
	public void expObj(Connection conn) {
	}

	public void expIndex(MongoClient client) {
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出索引");
		// Later writes append, so an old file is emptied first; a missing file is left to be
		// created by the first write.
		if (sqlFile.exists()) {
			FileUtils.deleteQuietly(sqlFile);
			try {
				sqlFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				info.addErr(e);
			}
		}
		try {
			// If listing fails, collectionNames keeps its previous value, which is empty on a
			// fresh tool, and the loop exports nothing.
			MongoDbExpTabTool expTabTool = new MongoDbExpTabTool(dirFile, schema, includeList, excludeList);
			collectionNames = expTabTool.getCollectionNames(client);
		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e);
		}
		MongoCursor<Document> cursor;
		StringBuffer sb = new StringBuffer();
		Document target;
		for (String collectionName : collectionNames) {
			current = collectionName;
			try {
				if (!receStop) {
					MongoDatabase database = client.getDatabase(schema);
					MongoCollection<Document> collection = database.getCollection(collectionName);
					cursor = collection.listIndexes().iterator();
					while (cursor.hasNext()) {
						Document source = cursor.next();
						String indexName = source.getString("name");
						// MongoDB builds "_id_" on _id for every collection by itself, so this
						// index is not scripted.
						if (indexName.equals("_id_")) {
							continue;
						} else {
							// Dropping v and ns leaves just the key and options, e.g.
							// {"createIndexes":"users","indexes":[{"key":{"email":1},"name":"email_1","unique":true}]}.
							source.remove("v");
							source.remove("ns");
							target = new Document();
							target.append("createIndexes", collectionName);
							List<Document> indexDocuments = new ArrayList<Document>();
							indexDocuments.add(source);
							target.append("indexes", indexDocuments);
							sb.append(getObjCmt(collectionName + "." + indexName));
							sb.append(target.toJson());
							sb.append("\n/\n");
						}
					}
					// Output is flushed once per collection; a collection whose only index is _id_
					// writes nothing.
					if (sb.toString().length() != 0) FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
					sb.setLength(0);
					// Counted only after a collection finishes without error, so getInfo's
					// remaining count still includes failed collections.
					finishedConNum++;
				} else {
					info.addInfo("手动结束集合[" + current + "]索引导出");
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				info.addErr(e);
			}
		}
		info.addInfo("完成导出索引");
		jobStatus = JobStatus.DONE;
	}

	@Override
	public LogBean getInfo() {
		String curConInfo = "";
		if (jobStatus == JobStatus.DONE) {
			if (receStop) curConInfo = "(已手动结束导出......)";
			else curConInfo = "(已完成导出......)";
		} else {
			if (current != null) curConInfo = current;
			else curConInfo = "(正在初始化索引导出......)";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("总共要导出索引的集合个数为：" + collectionNames.size() + "\n");
		sb.append("还未导出索引的集合个数为：" + (collectionNames.size() - finishedConNum) + "\n");
		sb.append("正在导出集合[" + curConInfo + "]索引");
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.NONE;
	}

}
