/*
 * Exports table rows for one database. It reads options from the job parameters, optionally
 * deletes earlier exported table directories, opens a JDBC or MongoDB connection, lists the
 * matching tables and hands them to a database-specific multi-threaded data tool. The tool runs on
 * its own thread while doJob polls it once a second, replacing logBean with the tool's log and
 * prefixing its runtime text with the log captured before the export started. The connection is
 * closed in finally on every path that opened it.
 */
package com.hh.frame.dbmg.job.exp;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbmg.base.DirNameUtil;
import com.hh.frame.dbmg.exp.data.mdb_mutil.MongoExpMDataTool;
import com.hh.frame.dbmg.exp.data.multi.AbsExpMData;
import com.hh.frame.dbmg.exp.data.multi.CirrExpMDataTool;
import com.hh.frame.dbmg.exp.data.multi.Db2ExpMDataTool;
import com.hh.frame.dbmg.exp.data.multi.DmExpMDataTool;
import com.hh.frame.dbmg.exp.data.multi.HHExpMDataTool;
import com.hh.frame.dbmg.exp.data.multi.HiveExpMDataTool;
import com.hh.frame.dbmg.exp.data.multi.InforExpMDataTool;
import com.hh.frame.dbmg.exp.data.multi.KingbaseExpMDataTool;
import com.hh.frame.dbmg.exp.data.multi.MysqlExpMDataTool;
import com.hh.frame.dbmg.exp.data.multi.OraExpMDataTool;
import com.hh.frame.dbmg.exp.data.multi.OscarExpMDataTool;
import com.hh.frame.dbmg.exp.data.multi.PgExpMDataTool;
import com.hh.frame.dbmg.exp.data.multi.SqlserverExpMDataTool;
import com.hh.frame.dbmg.exp.obj.cirrodata.CirrExpTabTool;
import com.hh.frame.dbmg.exp.obj.db2.Db2ExpTabTool;
import com.hh.frame.dbmg.exp.obj.dm.DmExpTabTool;
import com.hh.frame.dbmg.exp.obj.hhdb.HHdbExpTabTool;
import com.hh.frame.dbmg.exp.obj.hive.HiveExpTabTool;
import com.hh.frame.dbmg.exp.obj.informix.InformixExpTabTool;
import com.hh.frame.dbmg.exp.obj.kingbase.KingbaseExpTabTool;
import com.hh.frame.dbmg.exp.obj.mongodb.MongoDbExpTabTool;
import com.hh.frame.dbmg.exp.obj.mysql.MysqlExpTabTool;
import com.hh.frame.dbmg.exp.obj.ora.OraExpTabTool;
import com.hh.frame.dbmg.exp.obj.oscar.OscarExpTabTool;
import com.hh.frame.dbmg.exp.obj.pg.PgExpTabTool;
import com.hh.frame.dbmg.exp.obj.sqlserver.SqlserverExpTabTool;
import com.hh.frame.dbmg.job.base.DbObjEnum;
import com.mongodb.client.MongoClient;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 导出表数据任务
 */
public class ExpDataJob extends AbsExpJob {

    /**
     * Stays -1 unless the job parameters set exportRows, and is passed unchanged to the data tool.
     */
    private int exportRows = -1;
    /**
     * No parameter overrides this or linePerFile here, so every data tool gets these defaults.
     */
    private int fetchSize = 100;
    private int linePerFile = 100000;
    /**
     * Stays 5 unless the job parameters set threadNum.
     */
    private int threadNum = 5;

    @Override
    public DbObjEnum getDbObjEnum() {
        return DbObjEnum.DATA;
    }

    @Override
    public void doJob() {
        Object conn = null;
        try {
            // Each option is read only when its key is present, so an absent key keeps the field
            // default.
            if (jobJsonParam.contains("exportRows")) {
                exportRows = jobJsonParam.getInt("exportRows");
            }
            if (jobJsonParam.contains("threadNum")) {
                threadNum = jobJsonParam.getInt("threadNum");
            }

            File dir = new File(localDir);
            logBean.addInfo("表数据导出至目录-" + dir.getAbsolutePath());
            if (clean) {
                logBean.addInfo("启动重新导出模式...");
                // Selects only directories, comparing DirNameUtil.toObjName of the directory name
                // case-insensitively. Exclude wins over include, and an empty or null include list
                // accepts every directory that is not excluded. For example, with include [EMP]
                // and exclude [], only a directory whose object name is emp in any case is
                // deleted. Plain files in dir, such as the database type file, are never deleted.
                File[] files = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        if (pathname.isDirectory()) {
                            if ( !(excludeList == null || excludeList.size() == 0)) {
                                for (String exclude : excludeList) {
                                    if (DirNameUtil.toObjName(pathname.getName()).equalsIgnoreCase(exclude)) {
                                        return false;
                                    }
                                }
                            }

                            if (!(includeList == null || includeList.size() == 0)) {
                                for (String include : includeList) {
                                    if (DirNameUtil.toObjName(pathname.getName()).equalsIgnoreCase(include)) {
                                        return true;
                                    }
                                }
                                return false;
                            } else {
                                return true;
                            }
                        } else {
                            return false;
                        }
                    }
                });
                // listFiles returns null when dir does not exist or is not a directory, so a fresh
                // target directory skips the cleanup.
                if (files != null && files.length != 0) {
                    logBean.addInfo("开始清空缓存目录中表数据");
                    for (File file : files) {
                        // forceDelete removes each directory recursively, and a failure throws an
                        // exception that ends the job through the catch below.
                        FileUtils.forceDelete(file);
                    }
                    logBean.addInfo("完成清空表数据");
                }
            } else {
                // Without clean, earlier exported data is left in place.
                logBean.addInfo("启动继续导出模式...");
            }

            AbsExpMData mDataTool = null;
            // MongoDB gets a MongoClient and every other type gets a JDBC Connection; conn is
            // declared as Object so that finally can close either kind.
            if(dbTypeEnum != DBTypeEnum.mongodb) {
                conn = ConnUtil.getConn(jdbcBean);
            } else {
                conn = ConnUtil.getMongoDbConn(jdbcBean);
            }

            // Writes the database type name into DBTYPE_FILE_NAME in dir in UTF-8, overwriting any
            // earlier content, before any tables are listed.
            FileUtils.write(new File(dir,DBTYPE_FILE_NAME), dbTypeEnum.name(), "utf-8" , false);

            // Each branch lists table names with that database's table-export tool, applying the
            // include and exclude lists, and builds the matching data tool from the same list;
            // MongoDB lists collections instead.
            List<String> tabs = new ArrayList<String>();
            if(dbTypeEnum == DBTypeEnum.oracle) {
                OraExpTabTool expTab = new OraExpTabTool(dir, jdbcBean.getSchema(), includeList, excludeList);
                tabs = expTab.getTabNames((Connection) conn);
                mDataTool = new OraExpMDataTool(jdbcBean, dir, tabs, linePerFile, fetchSize, threadNum, exportRows);
            }
            else if(dbTypeEnum == DBTypeEnum.sqlserver ) {
                SqlserverExpTabTool expTab = new SqlserverExpTabTool(dir, jdbcBean.getSchema(), includeList, excludeList);
                tabs= expTab.getTabNames((Connection) conn);
                mDataTool = new SqlserverExpMDataTool(jdbcBean, dir, tabs, linePerFile, fetchSize, threadNum, exportRows);
            }
            else if(dbTypeEnum == DBTypeEnum.mysql) {
                MysqlExpTabTool expTab = new MysqlExpTabTool(dir, jdbcBean.getSchema(), includeList, excludeList);
                tabs = expTab.getTabNames((Connection) conn);
                mDataTool = new MysqlExpMDataTool(jdbcBean, dir, tabs, linePerFile, fetchSize, threadNum, exportRows);
            }
            else if(dbTypeEnum == DBTypeEnum.mongodb) {
                MongoDbExpTabTool expTab = new MongoDbExpTabTool(dir, jdbcBean.getSchema(), includeList, excludeList);
                tabs = expTab.getCollectionNames((MongoClient) conn);
                mDataTool = new MongoExpMDataTool(jdbcBean, dir, tabs, linePerFile, fetchSize, threadNum, exportRows);
            }
            else if(dbTypeEnum == DBTypeEnum.hive) {
                HiveExpTabTool expTab = new HiveExpTabTool(dir, jdbcBean.getSchema(), includeList, excludeList);
                tabs = expTab.getTabNames((Connection) conn);
                mDataTool = new HiveExpMDataTool(jdbcBean, dir, tabs, linePerFile, fetchSize, threadNum, exportRows);
            }
            else if(dbTypeEnum == DBTypeEnum.pgsql) {
                PgExpTabTool expTab = new PgExpTabTool(dir, jdbcBean.getSchema(), includeList, excludeList);
                tabs = expTab.getTabNames((Connection) conn);
                mDataTool = new PgExpMDataTool(jdbcBean, dir, tabs, linePerFile, fetchSize, threadNum, exportRows);
            }
            else if(dbTypeEnum == DBTypeEnum.hhdb) {
                HHdbExpTabTool expTab = new HHdbExpTabTool(dir, jdbcBean.getSchema(), includeList, excludeList);
                tabs = expTab.getTabNames((Connection) conn);
                mDataTool = new HHExpMDataTool(jdbcBean, dir, tabs, linePerFile, fetchSize, threadNum, exportRows);
            }
            else if(dbTypeEnum == DBTypeEnum.db2) {
                Db2ExpTabTool expTab = new Db2ExpTabTool(dir, jdbcBean.getSchema(), includeList, excludeList);
                tabs = expTab.getTabNames((Connection) conn);
                mDataTool = new Db2ExpMDataTool(jdbcBean, dir, tabs, linePerFile, fetchSize, threadNum, exportRows);
            }
            else if(dbTypeEnum == DBTypeEnum.dm) {
                DmExpTabTool expTab = new DmExpTabTool(dir, jdbcBean.getSchema(), includeList, excludeList);
                tabs = expTab.getTabNames((Connection) conn);
                mDataTool = new DmExpMDataTool(jdbcBean, dir, tabs, linePerFile, fetchSize, threadNum, exportRows);
            }
            else if(dbTypeEnum == DBTypeEnum.kingbase) {
                KingbaseExpTabTool expTab = new KingbaseExpTabTool(dir, jdbcBean.getSchema(), includeList, excludeList);
                tabs = expTab.getTabNames((Connection) conn);
                mDataTool = new KingbaseExpMDataTool(jdbcBean, dir, tabs, linePerFile, fetchSize, threadNum, exportRows);
            }
            else if(dbTypeEnum == DBTypeEnum.oscar) {
                OscarExpTabTool expTab = new OscarExpTabTool(dir, jdbcBean.getSchema(), includeList, excludeList);
                tabs = expTab.getTabNames((Connection) conn);
                mDataTool = new OscarExpMDataTool(jdbcBean, dir, tabs, linePerFile, fetchSize, threadNum, exportRows);
            }
            else if(dbTypeEnum == DBTypeEnum.informix) {
                InformixExpTabTool expTab = new InformixExpTabTool(dir, jdbcBean.getSchema(), includeList, excludeList);
                tabs = expTab.getTabNames((Connection) conn);
                mDataTool = new InforExpMDataTool(jdbcBean, dir, tabs, linePerFile, fetchSize, threadNum, exportRows);
            }
            else if(dbTypeEnum == DBTypeEnum.cirrodata) {
                CirrExpTabTool expTab = new CirrExpTabTool(dir, jdbcBean.getSchema(), includeList, excludeList);
                tabs = expTab.getTabNames((Connection) conn);
                mDataTool = new CirrExpMDataTool(jdbcBean, dir, tabs, linePerFile, fetchSize, threadNum, exportRows);
            }

            // A final copy is needed so that the anonymous Thread can capture the tool.
            final AbsExpMData mData = mDataTool;
            // Null here means dbTypeEnum matched no branch; by then the connection is open and the
            // type file is written, and finally still closes the connection.
            if (mData == null) {
                logBean.addInfo(dbTypeEnum + "数据库不支持该对象导出");
                return;
            }

            new Thread() {
                public void run() {
                    mData.expData();
                }
            }.start();

            // Waits until the worker moves the tool out of PREPARE, so that the RUNNING loop is
            // not skipped too early.
            while (mData.getStatus() == JobStatus.PREPARE) {
                SleepUtil.sleep(1);
            }

            // Snapshots the job log before the export starts, because logBean is replaced by the
            // tool's log inside the loop.
            String log = logBean.toString();
            while (mData.getStatus() == JobStatus.RUNNING) {
                // On stop, the tool is told to stop and polling ends at once without waiting for
                // the tool to finish; the block after the loop still reads its log once.
                if(receStop) {
                    mData.stop();
                    break;
                }
                // logBean becomes the tool's info object, and its runtime text is set to the
                // pre-export log followed by the tool's current runtime text.
                logBean = mData.getInfo();
                String currInfo = logBean.getRuntimeInfo();
                logBean.setRunTimeInfo(log + currInfo);
                SleepUtil.sleep1000();
            }

            // One more read after the loop captures the tool's final state.
            logBean = mData.getInfo();
            String currInfo = logBean.getRuntimeInfo();
            logBean.setRunTimeInfo(log + currInfo);
        } catch (Exception e) {
            // The error is added to logBean, which by this point may already be the tool's log
            // object.
            logBean.addErr(e);
            e.printStackTrace();
            return;
        } finally {
            // Closes the connection by its actual type; a failure while closing is logged and not
            // rethrown.
            try {
                if(conn != null) {
                    if(conn instanceof Connection) {
                        ConnUtil.close((Connection) conn);
                    } else {
                        ((MongoClient) conn).close();
                    }
                }
            } catch (Exception e) {
                logBean.addErr(e);
            }
        }
    }
}
