/*
 * Exports the schema's standalone indexes into one SQL file, one statement per index. expObj
 * deletes sqlFile, takes table/index pairs from getTabIndexNames, builds each CREATE statement
 * through InformixIndex and appends it to the file at once. A failure therefore loses only that
 * index. tabIndexNames, curIndexName and finishedIndexNum are written by expObj and read by
 * getInfo, which can be polled for progress while the export runs. The externally set receStop
 * flag ends the loop before the next index.
 */
package com.hh.frame.dbmg.exp.obj.informix;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpIndex;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.informix.tab.InformixIndex;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 索引导出工具
 *
 */
public class InformixExpIndexTool extends AbsExpIndex {
	//已完成导出的索引个数
	private Integer finishedIndexNum = 0;
	//正在导出的索引
	private String curIndexName = "(正在初始化索引信息......)";
	//所有索引名的列表
	private List<Map<String, String>> tabIndexNames = new ArrayList<>();
	
	public InformixExpIndexTool(File dirFile, String schema) throws Exception {
		this(dirFile, schema, null, null);
	}
	
	public InformixExpIndexTool(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception {
		super(dirFile, schema, includeList, excludeList);
	}
	
	/**
	 * An error on one index is logged and the loop goes on. Only an SQLException from the name
	 * query ends the run early, and jobStatus becomes DONE on both paths.
	 */
	@Override
	public void expObj(Connection conn) {
		try {
			jobStatus = JobStatus.RUNNING;
			info.addInfo("开始导出表索引");
			//先删除sql文件,使之可以多次导出
			if (sqlFile.exists()) {
				FileUtils.deleteQuietly(sqlFile);
			}
			//获取所有索引
			tabIndexNames = getTabIndexNames(conn);
			StringBuffer sb = new StringBuffer();
			for (Map<String, String> tabIndex : tabIndexNames) {
				curIndexName = tabIndex.get("idxname");
				String tabName = tabIndex.get("tabname");
				try {
					//外部传来停止标志
					if (receStop) {
						info.addInfo("手动结束" + curIndexName + "-索引导出");
						break;
					}
					sb.append(getObjCmt(curIndexName));
					List<String> objNames = new ArrayList<>();
					objNames.add(curIndexName);
					// The index object is built for exactly one name, so only the first statement
					// from getCreateSqls is written.
					InformixIndex index = new InformixIndex(conn, schema, tabName, objNames);
					index.setConstainStoreInfo(constainStoreInfo);
					sb.append(index.getCreateSqls().get(0) + ";");
					sb.append("\n/\n");
					//一个索引为一个单元，立即写入文件
					if (sb.length() != 0) {
						FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
						//清空buffer
						sb.setLength(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					info.addErr(e);
					sb.setLength(0);
				}
				// This counts failed indexes too, so getInfo's remaining count means not yet
				// attempted rather than not yet written. A stop breaks out before reaching this
				// line.
				finishedIndexNum++;
			}
			info.addInfo("完成导出表索引");
			jobStatus = JobStatus.DONE;
		} catch (SQLException e) {
			e.printStackTrace();
			info.addErr(e);
			jobStatus = JobStatus.DONE;
		}
		
	}

	@Override
	public LogBean getInfo() {
		//判定是否是屈指可数的机率下线程还在获取，而导出已完成
		if (jobStatus == JobStatus.DONE) {
			if (receStop) {
				curIndexName = "(已手动结束导出......)";
			} else {
				curIndexName = "(已完成导出......)";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("总共要导出的索引个数为：" + tabIndexNames.size() + "\n");
		sb.append("还未导出索引个数为：" + (tabIndexNames.size() - finishedIndexNum) + "\n");
		sb.append("正在导出索引：" + curIndexName);
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	/**
	 * 获取所有索引名
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	private List<Map<String, String>> getTabIndexNames(Connection conn) throws SQLException {
		//排除约束所用的索引
		StringBuffer sql = new StringBuffer();
		// Both %s slots receive the same schema, single-quote escaped by SqlStrUtil and filled in
		// through String.format. tabid > 99 skips the Informix system catalog tables.
		sql.append("select b.tabname, a.idxname from sysindexes a,systables b  where b.tabid=a.tabid and b.owner = %s ");
		sql.append(getFilterIncludeOrExcludeSQLFragment("b.tabname"));
		sql.append("and b.tabid > 99 ");
		// The subquery drops every index that a constraint of the same owner uses, so only indexes
		// created on their own are exported.
		sql.append("and a.idxname not in(");
		sql.append(" select a.idxname from sysconstraints a,systables b where a.tabid=b.tabid and b.owner = %s and idxname is not null )");
		return SqlQueryUtil.selectStrMapList(conn, String.format(sql.toString(), SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, schema), SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, schema)));
	}

	@Override
	public DefaultCase getDefaultCase() {
		return DefaultCase.LOWER;
	}

}
