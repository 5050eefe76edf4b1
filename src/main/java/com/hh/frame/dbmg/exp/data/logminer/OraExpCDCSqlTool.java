/*
 * Exports Oracle LogMiner change data as SQL statements into numbered files under the output
 * directory. expCDCSql opens a LogminerConnection, checks privileges and starts mining from the
 * SCN that connection reports. It then runs a select built from the schema and the include and
 * exclude lists, and appends each row's sqlLog value to files of objNumPerSqlFile statements. The
 * count field carries the sequence number through the loop and decides when a new file starts. The
 * inherited receStop flag ends the loop early, and getInfo reports the final state the export
 * sets.
 */
package com.hh.frame.dbmg.exp.data.logminer;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.dbmg.base.AbsMg;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * @Description 基于logminer的导出实现类
*/
public class OraExpCDCSqlTool extends AbsMg {

	/** 要导出的用户 */
	private String schema;
	/** 要导出的表或视图 */
	private List<String> includeList;
	/** 要排除导出的表或视图 */
	private List<String> excludeList;
	
	/** 每个文件中要写入的最大sql数，默认1w*/
	private Integer objNumPerSqlFile = 10000;
	/**下一条要写入的sql序号，从1开始*/
	private int count = 1;
	/**当前写入的sql文件*/
	public File sqlFile;
	
	/**
	 * 整库导出基于logminer的cdc
	 * @param dirFile 存放导出结果的文件夹 
	 * @param schema 要导出cdc的用户名 
	 * @param includeList 要导出cdc的表和视图
	 * @param excludeList 要导出cdc的排除表和视图
	 * @throws Exception
	 */
	public OraExpCDCSqlTool(File dirFile,String schema,List<String> includeList,List<String> excludeList) throws Exception {
		super(dirFile);
		this.schema = schema;
		this.includeList = includeList;
		this.excludeList = excludeList;
	}
	
	/**
	 * Errors are caught and logged into info instead of being thrown, so jobStatus becomes DONE
	 * only on the success path. The connection is disconnected in every case.
	 */
	public void expCDCSql(JdbcBean jb,LogMinerConfig logMinerConfig) {
		// lm相关连接在同一个会话一起进行,jdbc连接使用自己的jdbc
		LogminerConnection logMinerConnection = new LogminerConnection(jb, logMinerConfig);
		try {
			// 1:建立连接，并初始化连接
			logMinerConnection.connect();
			logMinerConnection.checkPrivileges();
			// 2:确定挖掘起点scn并启动logminer
			Long startScn = logMinerConnection.getStartScn();
			logMinerConnection.startLogMiner(startScn);
			// 3: 构建Selectsql
			String logMinerSelectSql = LogminerSqlUtil.buildSelectSql(logMinerConfig.getCat(),schema, includeList, excludeList);
			// 4:执行查询
			logMinerConnection.queryData(startScn,logMinerSelectSql);
			info.addInfo("开始导出logminer...");
			// 5:输出结果
			while (true) {
				if(receStop) {
					info.addInfo("接收到停止命令...");
					break;
				}
				//循环读取查询结果，每objNumPerSqlFile条写入一个新文件
				if(logMinerConnection.hasNext()){
					QueueData nextData = logMinerConnection.next();
					Map<String, Object> data = nextData.getData();
					String sql = data.get("sqlLog") + ";\n";
					// With the default size a new file starts at count 1, 10001, 20001 and so on,
					// named logminer_1_10000.sql, logminer_10001_20000.sql and so on. The delete
					// removes an earlier file of that name, because the writes below append.
					if(count % objNumPerSqlFile == 1) {
						sqlFile = new File(dirFile.getAbsoluteFile() + File.separator + "logminer_"+count+"_"+(count+objNumPerSqlFile-1) + ".sql");
						sqlFile.delete();
					}
					FileUtils.writeStringToFile(sqlFile,sql,"UTF-8",true);
					count = count + 1;
				}else {
					break;
				}
			}
			// count holds the next sequence number, so the number written is one less.
			info.addInfo(String.format("共导出：%s 条sql。", count - 1));
			info.addInfo("完成logminer sql语句导出。");
			jobStatus = JobStatus.DONE;
		}catch(Exception e){
			e.printStackTrace();
			info.addErr(e);
		}finally {
			logMinerConnection.disConnect();
		}
	}

	@Override
	public LogBean getInfo() {
		if (jobStatus == JobStatus.DONE) {
			if(receStop) {
				info.setRunTimeInfo("(已手动结束导出......)");
			}else {
				info.setRunTimeInfo("(已完成导出......)");
			}
		}
		return info;
	}

}
