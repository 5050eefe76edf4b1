/*
 * Exports MongoDB views or stored JavaScript functions, chosen by objType, into batched script
 * files holding objNumPerSqlFile objects each. expMongoObj gets the filtered names from
 * getObjNames and deletes earlier files of the same type. For each name it then appends a comment,
 * a create or insert command JSON and a "/" separator to the current batch file. objName and
 * finishedObjNum feed getInfo's progress text, and receStop is checked before each object to end
 * the run early.
 */
package com.hh.frame.dbmg.exp.obj.mongodb;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.ListUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpObj;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.mogodb.MongoDbSession;
import com.hh.frame.dbobj2.mogodb.MongoDbSessionEnum;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.Document;

public class MongoDbExpObjTool extends AbsExpObj {

	// 每个脚本文件导出的对象个数
	protected Integer objNumPerSqlFile = 100;
	private String objName = "(正在初始化对象信息......)";
	private Integer finishedObjNum = 0;
	private List<String> objNames = new ArrayList<String>();
	private MongoDbSessionEnum objType;

	public MongoDbExpObjTool(File dirFile, String schema, MongoDbSessionEnum objType) throws Exception {
		this(dirFile, schema, objType, null, null);
	}

	public MongoDbExpObjTool(File dirFile, String schema, MongoDbSessionEnum objType, List<String> includeList,
			List<String> excludeList) throws Exception {
		super(dirFile, schema, includeList, excludeList);
		this.objType = objType;
	}

	@Override
	public void expObj(Connection conn) {

	}

	public void expMongoObj(MongoClient conn) {
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始导出" + objType.getDesc());
		MongoDatabase database = conn.getDatabase(schema);
		try {
			// 导出之前删除已导出的对象脚本
			objNames = getObjNames(conn);
			// Only files named "<objType>_..." are removed, so batches of another type in the same
			// directory survive.
			File[] files = dirFile.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.startsWith(objType.name() + "_");
				}
			});
			// listFiles returns null when dirFile is not a readable directory.
			if (files != null) {
				for (File f : files)
					FileUtils.forceDelete(f);
			}
		} catch (Exception e) {
			e.printStackTrace();
			info.addErr(e);
		}
		// 执行每个OBJECT的导出操作
		for (int i = 1; i <= objNames.size(); i++) {
			try {
				if (!receStop) {
					objName = objNames.get(i - 1);
					// With 250 objects, files open at i = 1, 101 and 201 and are named _1_100,
					// _101_200 and _201_250; 201 is past 250 - 100, so the last one takes the else
					// branch and ends at the list size.
					if (i % objNumPerSqlFile == 1) {// 1、101、201...
						if (i <= objNames.size() - objNumPerSqlFile) sqlFile = new File(dirFile.getAbsoluteFile() + File.separator + objType.name() + "_" + i + "_" + (i + objNumPerSqlFile - 1) + ".sql");
						else sqlFile = new File(dirFile.getAbsoluteFile() + File.separator + objType.name() + "_" + i + "_" + objNames.size() + ".sql");
						// Writes append, so a file of the same name left by an earlier run is
						// removed before its batch starts.
						sqlFile.delete();
					}
					// Only view and function produce text; any other objType writes nothing but is
					// still counted below.
					if (objType == MongoDbSessionEnum.view) FileUtils.writeStringToFile(sqlFile, getViewCreateJsonStr(database, objName), "UTF-8", true);
					else if (objType == MongoDbSessionEnum.function) FileUtils.writeStringToFile(sqlFile, getFunctionCreateJsonStr(database, objName), "UTF-8", true);
				} else {
					info.addInfo("手动结束"+objType.getDesc()+"-导出");
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				info.addErr(e);
			}
			// Incremented outside the try, so a failed object still counts as finished; a stop
			// breaks out before reaching this line.
			finishedObjNum++;
		}
		info.addInfo("完成导出" + objType.getDesc());
		jobStatus = JobStatus.DONE;
	}

	/**
	 * includeList is applied through ListUtil.retainAll before excludeList through removeAll; a
	 * null or empty list skips its step.
	 */
	private List<String> getObjNames(MongoClient conn) throws SQLException {
		MongoDbSession dbSession = new MongoDbSession(conn, schema);
		List<String> objNameList = new ArrayList<String>();
		if (objType == MongoDbSessionEnum.function) objNameList.addAll(dbSession.getSubObjNames(MongoDbSessionEnum.function));
		else if (objType == MongoDbSessionEnum.view) objNameList.addAll(dbSession.getSubObjNames(MongoDbSessionEnum.view));
		
		if (includeList != null && includeList.size() != 0) {
			objNameList = ListUtil.retainAll(objNameList, includeList, true);
		}
		// 应用排除列表
		if (excludeList != null && excludeList.size() != 0) {
			objNameList = ListUtil.removeAll(objNameList, excludeList, true);
		}
		return objNameList;
	}

	@Override
	public LogBean getInfo() {
		// After DONE, objName is overwritten with a status message, so the last exported name is
		// no longer shown.
		if (jobStatus == JobStatus.DONE) {
			if (receStop) objName = "(已手动结束导出......)";
			else objName = "(已完成导出......)";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("总共要导出的" + objType.getDesc() + "个数为：" + objNames.size() + "\n");
		sb.append("还未导出的" + objType.getDesc() + "个数为：" + (objNames.size() - finishedObjNum) + "\n");
		sb.append("正在导出的" + objType.getDesc() + "：" + objName);
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	private String getViewCreateJsonStr(MongoDatabase database, String objName) throws SQLException {
		Document target = null;
		// The view definition comes from its listCollections entry, looked up by name; a missing
		// view yields null.
		Document source = database.listCollections().filter(new BasicDBObject("name", objName)).first();
		if (source == null) return null;
		// Once info and idIndex are removed, each key of options is copied as a top-level field
		// beside "create".
		source.remove("info");
		source.remove("idIndex");
		target = new Document();
		target.append("create", source.get("name"));
		if (source.get("options") != null) {
			Document options = (Document) source.get("options");
			Iterator<String> it = options.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				target.put(key, options.get(key));
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append(getObjCmt(objName));
		sb.append(target.toJson());
		sb.append("\n/\n");
		return sb.toString();
	}

	private String getFunctionCreateJsonStr(MongoDatabase database, String objName) throws SQLException {
		Document target = null;
		Document row = null;
		// Functions live as documents in system.js keyed by _id, so the export is an insert
		// command that re-adds the whole stored document.
		MongoCollection<Document> jsCollection = database.getCollection("system.js");
		BasicDBObject bson = new BasicDBObject();
		bson.put("_id", objName);
		MongoCursor<Document> cursor = jsCollection.find(bson).iterator();
		String createSql = null;
		// Only the first match is used; _id is unique, so there is at most one.
		if (cursor.hasNext()) {
			row = cursor.next();
			target = new Document();
			target.append("insert", "system.js");
			List<Document> documents = new ArrayList<Document>();
			documents.add(row);
			target.append("documents", documents);
			createSql = target.toJson();
		}

		StringBuffer sb = new StringBuffer();
		sb.append(getObjCmt(objName));
		sb.append(createSql);
		sb.append("\n/\n");
		return sb.toString();
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.NONE;
	}
}
