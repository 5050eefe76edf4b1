/*
 * Exports the rows of a SQL query into numbered CSV files, with CLOB, BLOB and bytea contents
 * written to a side data file and replaced in the CSV by "start_length" references. Column names
 * and types are fixed once per export. The constructors and setColNameAndType reuse the meta file
 * when it exists; otherwise they read result set metadata and write that file. expData pages the
 * query from currentRow with getScopeSql, writes each row through the shared writer, and rotates
 * the temporary CSV every linePerFile rows. Ref cursor columns are fetched with a follow-up
 * statement and exported into their own subfolder by OscarRefcurDataTool.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.util.db.lob.OraLobRead;
import com.hh.frame.common.util.db.lob.PgLobUtil;
import com.hh.frame.csv.reader.CsvParser;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.csv.writer.CsvAppender;
import com.hh.frame.csv.writer.CsvWriter;
import com.hh.frame.dbmg.exp.data.seltype.OscarSelType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class OscarExpDataTool extends AbsExpData {

    /**
     * Reading the meta file here gives a resumed export its column layout before any query runs;
     * this constructor always uses the csv format.
     */
    public OscarExpDataTool(String select, File dirFile, int linePerFile) throws IOException {
        super(select, dirFile, linePerFile, ExpEnum.csv);
        if (metaFile.exists()) {
            setColNameAndTypeFromMetaFile();
        }
        info.addInfo("初始化完成，等待调用...");
    }

    public OscarExpDataTool(String select, File dirFile, int linePerFile, String insertVm)
        throws IOException {
        super(select, dirFile, linePerFile, insertVm);
        if (metaFile.exists()) {
            setColNameAndTypeFromMetaFile();
        }
        info.addInfo("初始化完成，等待调用...");
    }

    public OscarExpDataTool(String select, File dirFile, int linePerFile, ExpEnum expEnum)
        throws IOException {
        super(select, dirFile, linePerFile, expEnum);
        if (metaFile.exists()) {
            setColNameAndTypeFromMetaFile();
        }
        info.addInfo("初始化完成，等待调用...");
    }

    /**
     * Returns null when expPrepare reports nothing to do, and the buffered files when
     * getCsvFilesFromBuffer yields some; otherwise it runs the export and returns csvFiles. A
     * failure is logged to info and skips setting doSuc, but csvFiles is still returned. A top of
     * -1 means no row limit.
     */
    @Override
    public List<File> expData(Connection conn, long top) {
        ResultSet rs = null;
        boolean topStop = false;
        try {
            if (!expPrepare()) {
                doSuc = true;
                return null;
            }
            List<File> bufCsvFiles = getCsvFilesFromBuffer(top);
            if (bufCsvFiles != null) {
                doSuc = true;
                // Any buffered result is reported to doClose as stopped by the limit whenever a
                // limit was given, the same as a limited live run.
                if (top != -1) {
                    topStop = true;
                }
                return bufCsvFiles;
            }
            if (expEnum == ExpEnum.csv) {
                // Only the csv format stores LOBs in the side file, so for other formats no
                // OraLobRead is opened here.
                lobRead = new OraLobRead(dataTmp, dataPos);
            }
            // Resumes after the rows already exported: with currentRow 2000 and top 500 the query
            // becomes "... LIMIT 500 OFFSET 2000".
            String sel = getScopeSql(select, currentRow, top);
            ps = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // The fetch size is applied only when auto-commit is off; with auto-commit on, the
            // driver's default is kept.
            if (!conn.getAutoCommit()) {
                ps.setFetchSize(fetchSize);
            }
            info.addInfo("正在查询数据库...");
            rs = ps.executeQuery(sel);
            ResultSetMetaData rsMetaData = rs.getMetaData();
            info.addInfo("完成查询数据库");
            setColNameAndType(rsMetaData);
            info.addInfo("正在导出数据..");
            if (isExpTitle) {
                appendColNames(writer, colNames);
            }
            while (rs.next()) {

                // The stop flag is checked once per row, so a stop takes effect only between rows,
                // and currentRow keeps the count of rows fully written.
                if (receStop) {
                    info.addInfo("接收到停止命令...");
                    break;
                }
                // queryTypeList and colNames are parallel lists indexed from 0, while JDBC columns
                // are 1-based, hence i + 1 for every result set access.
                for (int i = 0; i < queryTypeList.size(); i++) {
                    OscarSelType type = (OscarSelType) queryTypeList.get(i);
                    switch (type) {
                        // For non-csv formats, BLOB, CLOB, BYTEA and REFCURSOR contents are not
                        // exported; the literal "____null" marker is written instead.
                        case BLOB:
                            if (expEnum == ExpEnum.csv) {
                                writeBlob(rs, i + 1, colNames.get(i));
                            }else{
                                writer.appendField(colNames.get(i), type, "____null");
                            }
                            break;
                        case CLOB:
                            if (expEnum == ExpEnum.csv) {
                                Clob clob = rs.getClob(i + 1);
                                if (clob == null) {
                                    writer.appendField(colNames.get(i), type, "");
                                } else {
                                    // reader2File returns a negative value when nothing was
                                    // stored. Otherwise the field records the start and the count,
                                    // e.g. dataPos 100 and times 40 give "100_40", and dataPos
                                    // then moves to the reader's new position.
                                    int times = lobRead.reader2File(maskReaderValue(clob.getCharacterStream(),colNames.get(i)));
                                    if (times >= 0) {
                                        writer.appendField(colNames.get(i), type, dataPos + "_" + times);
                                        dataPos = lobRead.getCurPos();
                                    } else {
                                        writer.appendField(colNames.get(i), type, "");
                                    }
                                }
                            }else{
                                writer.appendField(colNames.get(i), type, "____null");
                            }
                            break;
                        case BYTEA:
                            if (expEnum == ExpEnum.csv) {
                                dataPos = writeBytea(rs, i + 1, dataPos);
                            }else{
                                writer.appendField(colNames.get(i), type, "____null");
                            }
                            break;
                        case REFCURSOR:
                            // If exporting the cursor fails, the column's plain value is written
                            // instead, masked like an ordinary value. An error from getObject here
                            // goes to the outer catch.
                            try {
                                if (expEnum == ExpEnum.csv) {
                                    writeRefcur(conn, rs, i);
                                } else {
                                    writer.appendField(colNames.get(i), type, "____null");
                                }
                            } catch (Exception e) {
                                Object obj = rs.getObject(i + 1);
                                if (obj == null) {
                                    writer.appendField(colNames.get(i), type, "____null");
                                } else {
                                    writer.appendField(colNames.get(i), type, maskValue(obj.toString(),colNames.get(i)));
                                }
                            }
                            break;
                        case XML:
                        case DATE:
                        case TIMESTAMP:
                            // These types are read as strings, and blank text, not only SQL NULL,
                            // is written as the null marker.
                            String str = rs.getString(i + 1);
                            if (StringUtils.isBlank(str)) {
                                writer.appendField(colNames.get(i), type, "____null");
                            } else {
                                writer.appendField(colNames.get(i), type, maskValue(str,colNames.get(i)));
                            }
                            break;
                        default:
                            Object obj = rs.getObject(i + 1);
                            if (obj == null) {
                                writer.appendField(colNames.get(i), type, "____null");
                            } else {
                                writer.appendField(colNames.get(i), type, maskValue(obj.toString(),colNames.get(i)));
                            }
                            break;
                    }
                }
                // Rotation after every linePerFile-th row: the LOB reader is closed before
                // mvTmpFile moves the temp CSV. It is then reopened at the current dataPos, so
                // references keep counting from where the previous file stopped.
                writer.endLine();
                currentRow++;
                if (currentRow % linePerFile == 0) {
                    if (lobRead != null) {
                        lobRead.close();
                    }
                    mvTmpFile();
                    if (expEnum == ExpEnum.csv) {
                        lobRead = new OraLobRead(dataTmp, dataPos);
                    }
                }
                // top is compared with the running total currentRow, so reaching it ends the loop
                // and marks the run as stopped by the limit.
                if (currentRow == top) {
                    topStop = true;
                    break;
                }
            }
            info.addInfo("完成导出数据");
            if (lobRead != null) {
                lobRead.close();
                lobRead = null;
            }
            // Moves out the last, partly filled file when rows exist beyond csvFileNum *
            // linePerFile, e.g. 2350 rows with csvFileNum 2 and linePerFile 1000.
            if (currentRow > csvFileNum * linePerFile) {
                mvTmpFile();
            }
            doSuc = true;
        } catch (Exception e) {
            e.printStackTrace();
            info.addErr(e);
        } finally {
            // The temporary CSV and LOB files are deleted in every outcome, after doClose has
            // received topStop.
            doClose(rs, topStop);
            FileUtils.deleteQuietly(csvTmp);
            FileUtils.deleteQuietly(dataTmp);
        }
        return csvFiles;
    }

    /**
     * The meta file keeps the column layout the same across resumed runs. Its first line holds the
     * column names and its second the OscarSelType names, read back by
     * setColNameAndTypeFromMetaFile.
     */
    @Override
    public void setColNameAndType(ResultSetMetaData rsMetaData) throws SQLException, IOException {
        if (metaFile.exists()) {
            setColNameAndTypeFromMetaFile();
        } else {
            // 缓存列名，若文件存在，不用再缓存了
            CsvAppender metaAppender = null;
            try {
                colNames = new ArrayList<String>();
                queryTypeList = new ArrayList<>();
                for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
                    // JDBC type codes decide the common kinds; any other code falls back to the
                    // driver's type name through getTypeName.
                    int type = rsMetaData.getColumnType(i + 1);
                    String typeName = rsMetaData.getColumnTypeName(i + 1);
                    colNames.add(rsMetaData.getColumnName(i + 1));
                    switch (type) {
                        case Types.BIT:
                            queryTypeList.add(OscarSelType.BIT);
                            break;
                        case Types.CLOB:
                            queryTypeList.add(OscarSelType.CLOB);
                            break;
                        case Types.BLOB:
                            queryTypeList.add(OscarSelType.BLOB);
                            break;
                        // BINARY columns are treated as BYTEA, so expData sends them to writeBytea
                        // rather than writeBlob.
                        case Types.BINARY:
                            queryTypeList.add(OscarSelType.BYTEA);
                            break;     
                        case Types.DATE:
                            queryTypeList.add(OscarSelType.DATE);
                            break;
                        case Types.TIME:
                            queryTypeList.add(OscarSelType.TIME);
                            break;
                        case Types.TIMESTAMP:
                            queryTypeList.add(OscarSelType.TIMESTAMP);
                            break;
                        default:
                            queryTypeList.add(getTypeName(typeName));
                            break;
                    }
                }
                // The meta file is created only after both lists are fully built, so an error
                // while reading metadata creates no meta file here.
                metaAppender = new CsvWriter().append(metaFile, StandardCharsets.UTF_8);
                for (String s : colNames) {
                    metaAppender.appendField(s);
                }
                metaAppender.endLine();
                for (Enum<?> e : queryTypeList) {
                    metaAppender.appendField(e.name());
                }
                metaAppender.endLine();
            } finally {
                if (metaAppender != null) {
                    metaAppender.close();
                }
            }
        }

    }

    /**
     * Matching is exact and case-sensitive. Both interval names map to INTERVAL, VARBIT maps to
     * BIT, and any unknown name maps to OTHER, which expData writes through its default branch.
     */
    private OscarSelType getTypeName(String typeName) {
        OscarSelType r;
        switch (typeName) {
            case "REFCURSOR":
                r = OscarSelType.REFCURSOR;
                break;
            case "SYS_REFCURSOR":
                r = OscarSelType.REFCURSOR;
                break;
            case "XML":
                r = OscarSelType.XML;
                break;
            case "INTERVALYTM":
                r = OscarSelType.INTERVAL;
                break;
            case "INTERVALDTS":
                r = OscarSelType.INTERVAL;
                break;
            case "VARBIT":
                r = OscarSelType.BIT;
                break;
            default:
                r = OscarSelType.OTHER;
                break;
        }
        return r;
    }

    /**
     * Uses the same reference format as CLOB: dataPos and the stored length as "start_length", or
     * an empty field when writeStream2File returns a negative length. dataPos then follows
     * lobRead's position.
     */
    private void writeBlob(ResultSet rs, int index, String colName) throws Exception {
        InputStream is = rs.getBinaryStream(index);
        long len = lobRead.writeStream2File(maskInputstreamValue(is,colName));
        if (len >= 0) {
            writer.appendField(colNames.get(index - 1), OscarSelType.BLOB, dataPos + "_" + len);
            dataPos = lobRead.getCurPos();
        } else {
            writer.appendField(colNames.get(index - 1), OscarSelType.BLOB, "");
        }
    }

    /**
     * Wraps the query as a subquery for paging. A negative offset is clamped to 0, and a negative
     * limit means no limit. For example, (0, -1) returns sql unchanged, (500, -1) adds OFFSET 500,
     * and (500, 100) adds LIMIT 100 OFFSET 500.
     */
    @Override
    protected String getScopeSql(String sql, long offset, long limit) {
        if (offset < 0) {
            offset = 0;
        }
        if (offset == 0 && limit < 0) {
            return sql;
        }
        String r = null;
        if (limit < 0) {
            r = String.format("SELECT * FROM (%s) A OFFSET %d", sql, offset);
        } else {
            r = String.format("SELECT * FROM (%s) A LIMIT %d OFFSET %d", sql, limit, offset);
        }
        return r;
    }

    /**
     * The column list is taken directly from the first row. valueOf throws
     * IllegalArgumentException for any second-row name that is not an OscarSelType constant.
     */
    @Override
    protected void setColNameAndTypeFromMetaFile() throws IOException {
        CsvParser csvParser = null;
        try {
            colNames = new ArrayList<String>();
            queryTypeList = new ArrayList<>();
            csvParser = new CsvReader().parse(metaFile, StandardCharsets.UTF_8);
            CsvRow row = csvParser.nextRow();
            colNames = row.getFields();
            row = csvParser.nextRow();
            for (String s : row.getFields()) {
                queryTypeList.add(OscarSelType.valueOf(s));
            }
        } finally {
            if (csvParser != null) {
                csvParser.close();
            }
        }
    }
    
    /**
     * Unlike the LOB paths, the position is passed in and returned instead of being read from
     * lobRead. For example, seek 100 and len 30 write "100_30" and return 130. A length of zero or
     * less writes an empty field and returns seek unchanged.
     */
    protected long writeBytea(ResultSet rs, int index, long seek) throws Exception {
        long len = PgLobUtil.getBytea2File(rs, index, dataTmp, seek);
        if (len > 0) {
            writer.appendField(colNames.get(index - 1), OscarSelType.BYTEA, seek + "_" + len);
            seek = seek + len;
        } else {
            writer.appendField(colNames.get(index - 1), OscarSelType.BYTEA, "");
        }
        return seek;
    }
    
    /**
     * The CSV field holds the name of a new subfolder of dirFile, built from the current time, the
     * row and the column index. The column value is used as the cursor name in a FETCH ALL
     * statement. The nested tool exports the whole cursor inside its constructor and closes its
     * result set, which allows nested cursors to recurse.
     */
    protected void writeRefcur(Connection conn,ResultSet rs, int i) throws Exception{
        File refcurDir = new File(dirFile.getPath() + "/Refcur" + System.currentTimeMillis() + "_" + currentRow + "_" + i); //临时存储ref返回值的文件夹
        Object object = rs.getObject(i + 1);
        String sql = "fetch  all  in " + "\"" + object + "\"";
        try (PreparedStatement refPs = conn.prepareStatement(sql)) {
            ResultSet refcurRs = refPs.executeQuery();
            new OscarRefcurDataTool(conn, refcurRs, refcurDir, linePerFile);//往临时文件存ref返回值
        }
        writer.appendField(colNames.get(i),OscarSelType.REFCURSOR , refcurDir.getName()); //返回临时文件id
    }

}
