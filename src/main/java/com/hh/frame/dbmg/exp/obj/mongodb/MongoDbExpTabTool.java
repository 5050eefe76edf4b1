/*
 * Exports the definition of each selected MongoDB collection as a create command JSON into one
 * script file. expCollection fills tabNames from getCollectionNames when the base class left it
 * empty, and it removes the old file. For each collection it then appends a comment, the command
 * built by getRunCommandCreateJson and a "/" separator. curTableName and finishedTabNum report
 * progress through getInfo, and receStop stops the loop before the next collection.
 * MongoDbExpIndexTool also calls getCollectionNames, so both exports work over the same ordered,
 * filtered list.
 */
package com.hh.frame.dbmg.exp.obj.mongodb;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.ListUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpTab;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.mogodb.MongoDbSession;
import com.hh.frame.dbobj2.mogodb.MongoDbSessionEnum;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.Document;

public class MongoDbExpTabTool extends AbsExpTab {

	private Integer finishedTabNum = 0;
	private String curTableName = "(正在初始化集合信息......)";

	public MongoDbExpTabTool(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception {
		super(dirFile, schema, includeList, excludeList);
	}

	@Override
	public void expObj(Connection conn) {
	}

	@Override
	public List<String> getTabNames(Connection conn) {
		return null;
	}

	/**
	 * 导出collection的定义
	 */
	public void expCollection(MongoClient client) {
		jobStatus = JobStatus.RUNNING;
		MongoDatabase database = client.getDatabase(schema);
		info.addInfo("开始导出集合定义");
		// Writes append, so a leftover file is removed before the first collection is written.
		if (sqlFile.exists()) FileUtils.deleteQuietly(sqlFile);
		if (tabNames.size() == 0) tabNames = getCollectionNames(client);
		String createScript = "";
		for (int i = 0; i < tabNames.size(); i++) {
			String tabName = tabNames.get(i);
			curTableName = tabName;
			if (!receStop) {
				StringBuffer sb = new StringBuffer();
				try {
					sb.append(getObjCmt(tabName));
					createScript = getRunCommandCreateJson(database, tabName);
					sb.append(createScript);
					sb.append("\n/\n");
					FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
				} catch (Exception e) {
					e.printStackTrace();
					info.addErr(e);
				}
				// Counted whether or not the write succeeded, so only a stop leaves collections
				// uncounted.
				finishedTabNum++;
			} else {
				info.addInfo("手动结束" + tabName + "-集合定义导出");
				break;
			}
		}
		info.addInfo("完成导出集合定义");
		jobStatus = JobStatus.DONE;
	}

	@Override
	public LogBean getInfo() {
		if (jobStatus == JobStatus.DONE) {
			if (receStop) curTableName = "(已手动结束导出......)";
			else curTableName = "(已完成导出......)";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("总共要导出的集合数为：" + tabNames.size() + "\n");
		sb.append("还未导出的集合数为：" + (tabNames.size() - finishedTabNum) + "\n");
		sb.append("正在导出的集合：" + curTableName);
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	/**
	 * 返回db名下按名称排序并经包含/排除列表过滤后的集合名
	 */
	public List<String> getCollectionNames(MongoClient client) {
		MongoDbSession dbSession = new MongoDbSession(client, schema);
		List<String> all = new ArrayList<String>(dbSession.getSubObjNames(MongoDbSessionEnum.table));
		// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(all, new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		// The include filter runs before the exclude filter; a null or empty list skips its step.
		if (includeList != null && includeList.size() != 0) all = ListUtil.retainAll(all, includeList, true);
		if (excludeList != null && excludeList.size() != 0) all = ListUtil.removeAll(all, excludeList, true);
		return all;
	}

	private String getRunCommandCreateJson(MongoDatabase database, String collectionName) {
		Document target = null;
		// The definition is the listCollections entry of that name; the method returns null when
		// there is none.
		Document source = database.listCollections().filter(new BasicDBObject("name", collectionName)).first();
		if (source == null) return null;
		source.remove("info");
		source.remove("idIndex");
		target = new Document();
		target.append("create", source.get("name"));
		// Each option becomes a top-level field beside "create"; for example options
		// {capped:true,size:1024} on logs give {"create":"logs","capped":true,"size":1024}.
		if (source.get("options") != null) {
			Document options = (Document) source.get("options");
			Iterator<String> it = options.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				target.put(key, options.get(key));
			}
		}
		return target.toJson();
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.NONE;
	}

}
