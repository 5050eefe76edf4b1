/*
 * Base for a resumable job that loads CSV rows into a table through a prepared insert statement,
 * batching rows and committing as it goes. run marks the job RUNNING, hands all work to the
 * subclass's doImp, then marks it DONE. doCommit flushes a batch, commits and records currentRow
 * in statFile; writeDoneStat replaces that with the DONE marker; closeAll releases the statement,
 * parser, registered streams and temporary mask file.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.csv.reader.CsvParser;
import com.hh.frame.dbmg.base.AbsMg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * 数据导入---抽象类 （支持重启后从断点开始继续运行）
 */
public abstract class AbsImpCsv extends AbsMg implements Runnable {

    protected Connection conn;
    protected File csv;
    protected List<Enum<?>> dataTypes;
    //存放索引与面板出现的对应关系: 例如 key=1,value= abc；表示"abc"的在csv中的索引为1
    protected Map<Integer, Object> maskIndexObjMap;
    protected String insertSql;

    protected File maskDatFile = null;
    protected File datFile = null;

    protected boolean suc = false;
    protected PreparedStatement ps = null;
    protected CsvParser csvParser = null;

    /**
     * 打开流后,需要操作完成(失败或成功)后需要手动关闭。在调用closeAll()时，会自动清理所有的文件流
     */
    protected List<Object> objNeedClose = new ArrayList<>();

    //用于记录导入的状态。
    protected File statFile = null;
    // 提交行记录数
    protected int commmitLineNum;
    /**
     * Row position written to statFile by each doCommit.
     */
    protected int currentRow = 0;

    /**
     * Marker written by writeDoneStat and matched exactly by isDone.
     */
    private final String DONE = "DONE";

    //如果需要排除某些行，则需从0开始排列
    protected List<Integer> excludeCsvRowIndexs = new ArrayList<>();

    /**
     * @param conn             连接
     * @param csv              csv文件
     * @param dataTypes        数据类型
     * @param maskIndexObjMap
     * @param insertSql
     * @param statFile         状态文件
     * @param commmitLineNum   提交行记录数
     */
    public AbsImpCsv(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskIndexObjMap,
                     String insertSql, File statFile, int commmitLineNum) {
        // statFile must not be null: its parent directory becomes the base directory passed to
        // AbsMg.
        super(statFile.getParentFile());
        this.conn = conn;
        this.csv = csv;
        this.dataTypes = dataTypes;
        this.maskIndexObjMap = maskIndexObjMap;
        this.insertSql = insertSql;
        this.statFile = statFile;
        this.commmitLineNum = commmitLineNum;
    }

    public void setExcludeCsvRowIndexs(List<Integer> excludeCsvRowIndexs) {
        if (excludeCsvRowIndexs == null || excludeCsvRowIndexs.size() == 0)
            return;
        // Null or empty lists are ignored; otherwise indexes accumulate across calls, duplicates
        // included.
        this.excludeCsvRowIndexs.addAll(excludeCsvRowIndexs);
    }

    /**
     * 真正的实现导入
     */
    protected abstract void doImp();

    /**
     * 清理关闭所有相关的流
     */
    private void closeStream() {
        // Only Readers and InputStreams are closed; other objects are skipped. A failed close is
        // recorded and the loop carries on with the rest.
        for (Object obj : objNeedClose) {
            if (obj != null) {
                if (obj instanceof Reader) {
                    Reader r = (Reader) obj;
                    try {
                        r.close();
                    } catch (IOException e) {
                        info.addErr(e);
                        e.printStackTrace();
                    }
                }
                if (obj instanceof InputStream) {
                    InputStream r = (InputStream) obj;
                    try {
                        r.close();
                    } catch (IOException e) {
                        info.addErr(e);
                        e.printStackTrace();
                    }
                }
            }
        }
        // Emptying the list lets doCommit call this after every batch without closing the same
        // stream twice.
        objNeedClose.clear();
    }

    /**
     * 用于清理全部的操作
     */
    protected void closeAll() {
        // Releases streams first, then deletes the mask file, closes the parser and the statement;
        // the connection is left open for the caller.
        closeStream();
        if (maskDatFile != null) {
            FileUtils.deleteQuietly(maskDatFile);
        }
        if (csvParser != null) {
            try {
                csvParser.close();
            } catch (IOException e) {
                info.addErr(e);
                e.printStackTrace();
            }
        }
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
                info.addErr(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * 导入是否成功
     *
     * @return true 成功；false 失败
     */
    public boolean isSuc() {
        return suc;
    }

    @Override
    public void run() {
        // If doImp throws, the status stays RUNNING because the next assignment is skipped.
        jobStatus = JobStatus.RUNNING;
        doImp();
        jobStatus = JobStatus.DONE;
    }

    /**
     * 执行提交操作+在状态表中记录当前进度
     *
     * @throws SQLException
     * @throws IOException
     */
    protected void doCommit() throws SQLException, IOException {
        // Order matters: the batch runs and is committed before progress is saved, so statFile
        // never counts rows that were not committed.
        ps.executeBatch();
        conn.commit();
        closeStream();
        FileUtils.writeStringToFile(statFile, String.valueOf(currentRow), "UTF-8");
    }

    /**
     * 导入正常完成，在文件计录标识
     *
     * @throws IOException
     */
    protected void writeDoneStat() throws IOException {
        FileUtils.writeStringToFile(statFile, DONE, "UTF-8");
    }

    /**
     * 判断导入任务是否已经完成
     *
     * @param stat 状态
     * @return true 完成，false 没有完成
     * @throws SQLException
     * @throws IOException
     */
    protected boolean isDone(String stat) throws SQLException, IOException {
        // Exact, case-sensitive comparison with no trimming; a null stat throws
        // NullPointerException.
        if (stat.equals(DONE))
            return true;
        else
            return false;
    }

    /**
     * Creates a fresh empty file named <millis>_<uuid>.dat under .hh_mask in the system temp
     * directory, making the directory if needed. The static lock serialises callers across all
     * instances; a leftover file with the same name is deleted and recreated.
     */
    protected static synchronized File getMaskDatFile() throws IOException {
        StringBuilder path = new StringBuilder();
        path.append(System.getProperty("java.io.tmpdir"));
        path.append("/.hh_mask/");
        path.append(System.currentTimeMillis());
        path.append("_").append(UUID.randomUUID());
        path.append(".dat");
        File file = new File(path.toString());
        if (file.exists()) {
            file.delete();
        }
        FileUtils.forceMkdirParent(file);
        file.createNewFile();
        return file;
    }
}
