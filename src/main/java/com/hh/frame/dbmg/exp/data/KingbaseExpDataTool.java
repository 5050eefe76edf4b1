/*
 * Exports the rows of a select query from a Kingbase connection into CSV files. Large-object
 * columns go to a separate data file, and the CSV holds a "start_length" reference to each one.
 * expData builds a paged query, fixes column names and type tags once through setColNameAndType,
 * and then writes one CSV line per result row. dataPos is shared by the lob writers and holds the
 * next free offset in the data file across rows and file rollovers. The layout is stored in
 * metaFile, so a later run reuses the same columns and types.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.util.db.lob.OraLobRead;
import com.hh.frame.common.util.db.lob.PgLobUtil;
import com.hh.frame.csv.reader.CsvParser;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.csv.writer.CsvAppender;
import com.hh.frame.csv.writer.CsvWriter;
import com.hh.frame.dbmg.exp.data.seltype.KingbaseSelType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class KingbaseExpDataTool extends AbsExpData
{
    /**
     * Each of the three constructors passes different arguments to the superclass, then reloads
     * the column layout from an existing meta file, so a resumed export keeps the types recorded
     * by the earlier run.
     */
    public KingbaseExpDataTool(String select, File dirFile,
                               int linePerFile) throws IOException
    {
        super(select, dirFile, linePerFile, ExpEnum.csv);
        if (metaFile.exists())
        {
            setColNameAndTypeFromMetaFile();
        }
        info.addInfo("初始化完成，等待调用...");
    }

    public KingbaseExpDataTool(String select, File dirFile, int linePerFile,
                               String insertVm) throws IOException
    {
        super(select, dirFile, linePerFile, insertVm);
        if (metaFile.exists())
        {
            setColNameAndTypeFromMetaFile();
        }
        info.addInfo("初始化完成，等待调用...");
    }

    public KingbaseExpDataTool(String select, File dirFile, int linePerFile,
                               ExpEnum expEnum) throws IOException
    {
        super(select, dirFile, linePerFile, expEnum);
        if (metaFile.exists())
        {
            setColNameAndTypeFromMetaFile();
        }
        info.addInfo("初始化完成，等待调用...");
    }

    @Override
    public List<File> expData(Connection conn, long top)
    {
        ResultSet rs = null;
        boolean topStop = false;
        try
        {
            // When expPrepare returns false, the call counts as a success with nothing to do:
            // doSuc is set and null is returned instead of the file list.
            if (!expPrepare())
            {
                doSuc = true;
                return null;
            }
            // A non-null buffer result is returned without querying the database; with a top limit
            // (anything but -1), topStop is set before doClose receives it in the finally block.
            List<File> bufCsvFiles = this.getCsvFilesFromBuffer(top);
            if (null != bufCsvFiles)
            {
                doSuc = true;
                if (top != -1L)
                    topStop = true;
                return bufCsvFiles;
            }
            // A lob reader is opened on the temporary data file at the current offset only for csv
            // output; other formats write the null marker for lob columns.
            if (expEnum == ExpEnum.csv)
                lobRead = new OraLobRead(this.dataTmp, this.dataPos);
            // Paging starts from currentRow, so rows already exported by an earlier run are
            // skipped by the OFFSET clause.
            String sel = getScopeSql(select, currentRow, top);
            ps = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            // The fetch size is applied only when auto-commit is off; otherwise the driver's
            // default fetching is left unchanged.
            if (!conn.getAutoCommit())
                ps.setFetchSize(fetchSize);
            info.addInfo("正在查询数据库...");

            rs = ps.executeQuery(sel);
            info.addInfo("完成查询数据库");

            ResultSetMetaData rsMetaData = rs.getMetaData();
            // This must run before the loop, because element i of queryTypeList describes result
            // set column i + 1.
            setColNameAndType(rsMetaData);

            info.addInfo("正在导出数据..");
            if (isExpTitle)
                appendColNames(writer, colNames);

            while (rs.next())
            {
                // The stop flag is checked at the start of a row, before any of its fields are
                // written, so a stop never leaves a partial line.
                if (receStop)
                {
                    info.addInfo("接收到停止命令...");
                    break;
                }

                for (int i = 0; i < queryTypeList.size(); ++i)
                {
                    KingbaseSelType type = (KingbaseSelType) queryTypeList
                            .get(i);
                    switch (type)
                    {
                        case BLOB:
                            if (expEnum == ExpEnum.csv)
                                writeBlob(rs, i + 1, colNames.get(i));
                            else
                                writer.appendField(colNames.get(i), type,
                                        "____null");
                            break;
                        case CLOB:
                            if (expEnum == ExpEnum.csv)
                            {
                                // A SQL NULL clob is written as an empty field, not as the null
                                // marker that scalar columns use.
                                Clob clob = rs.getClob(i + 1);
                                if (clob == null)
                                    writer.appendField(colNames.get(i), type,
                                            "");
                                else
                                {
                                    // reader2File returns the length it wrote; a negative value
                                    // means nothing was stored, and an empty field is written.
                                    int times = lobRead.reader2File(maskReaderValue(
                                            clob.getCharacterStream(),
                                            colNames.get(i)));

                                    if (times >= 0)
                                    {
                                        // field holds "<start position>_<length>" in the data file
                                        writer.appendField(colNames.get(i),
                                                type,
                                                this.dataPos +
                                                        "_" + times);
                                        // dataPos moves to the reader's current position, so the
                                        // next lob starts where this one ended; a clob written at
                                        // offset 100 with length 40 produces the field "100_40".
                                        this.dataPos = lobRead.getCurPos();
                                    } else
                                    {
                                        writer.appendField(colNames.get(i),
                                                type, "");
                                    }
                                }
                            } else
                                writer.appendField(colNames.get(i), type,
                                        "____null");
                            break;
                        case BYTEA:
                            if (expEnum == ExpEnum.csv)
                            {
                                // writeBytea writes the field itself and returns the advanced
                                // offset, which must be stored back into dataPos.
                                this.dataPos = writeBytea(rs, i + 1, this.dataPos);
                            } else
                                writer.appendField(colNames.get(i), type,
                                        "____null");
                            break;
                        case OID:
                            // The oid is read before the try so the catch block can still write
                            // it.
                            long oid = rs.getLong(i + 1);
                            try
                            {
                                if (expEnum == ExpEnum.csv)
                                {
                                    this.dataPos = writeOid(conn, oid, this.dataPos);
                                } else
                                    writer.appendField(colNames.get(i), type,
                                            "____null");
                            } catch (Exception e)
                            {
                                // When copying the large object fails in csv mode, the raw oid
                                // number is written in place of a position reference.
                                if (expEnum == ExpEnum.csv)
                                {
                                    writer.appendField(colNames.get(i), type,
                                            oid + "");
                                }
                            }
                            break;
                        case XML:
                        case BIT:
                        case MONEY:
                        case TIME:
                        case REFCURSOR:
                            // These types are read through getString rather than getObject, and a
                            // null result becomes the null marker.
                            String str = rs.getString(i + 1);
                            if (str == null)
                                writer.appendField(colNames.get(i), type,
                                        "____null");
                            else
                                writer.appendField(colNames.get(i), type,
                                        maskValue(str, colNames.get(i)));
                            break;
                        default:
                            // All other types use getObject and toString before masking.
                            Object obj = rs.getObject(i + 1);
                            if (obj == null)
                                writer.appendField(colNames.get(i), type,
                                        "____null");
                            else
                                writer.appendField(colNames.get(i), type,
                                        maskValue(obj.toString(),
                                                colNames.get(i)));
                            break;
                    }

                }
                writer.endLine();
                ++currentRow;
                // With linePerFile 1000, a rollover happens after rows 1000, 2000 and so on: the
                // lob reader is closed, mvTmpFile runs, and in csv mode a new reader reopens the
                // data file at the current dataPos.
                if (currentRow % linePerFile == 0L)

                {
                    if (lobRead != null)
                        lobRead.close();
                    this.mvTmpFile();
                    if (expEnum == ExpEnum.csv)
                        this.lobRead = new OraLobRead(this.dataTmp, this.dataPos);
                }
                // top is compared with the running row count; with top -1 this test cannot match
                // while currentRow is non-negative.
                if (currentRow == top)
                {
                    topStop = true;
                    break;
                }
            }
            info.addInfo("完成导出数据");

            // The reader is nulled after closing so the next call starts without a stale reader.
            if (lobRead != null)
            {
                lobRead.close();
                lobRead = null;
            }
            // This moves the last, partly filled file: with csvFileNum 2 and linePerFile 1000,
            // 2500 rows exceed 2000, so the remaining 500 rows are moved.
            if (this.currentRow > this.csvFileNum * this.linePerFile)
                this.mvTmpFile();

            doSuc = true;
        } catch (Exception e)
        {
            // Any exception ends the export with doSuc not set to true here; the error is printed
            // and recorded in info.
            e.printStackTrace();
            info.addErr(e);
        } finally
        {
            // The finally block also runs for the early returns above, so the temporary csv and
            // data files are deleted on every path.
            doClose(rs, topStop);
            FileUtils.deleteQuietly(this.csvTmp);
            FileUtils.deleteQuietly(this.dataTmp);
        }
        // The list of produced files is returned even after an error.
        return this.csvFiles;
    }

    @Override
    protected String getScopeSql(String sql, long currentRow, long top)
    {
        // A negative row count is treated as 0, which means no rows were exported yet.
        if (currentRow < 0L)
            currentRow = 0L;
        // With no offset and no limit, the query runs unchanged.
        if ((currentRow == 0L) && (top < 0L))
            return sql;

        String r = null;
        // For example, sql "select * from t" with currentRow 200 and top 50 becomes "SELECT * FROM
        // (select * from t) A LIMIT 50 OFFSET 200"; with top -1 the query has only "OFFSET 200".
        if (top < 0L)
            r = String.format("SELECT * FROM (%s) A OFFSET %d", sql,
                    currentRow);
        else
            r = String.format("SELECT * FROM (%s) A LIMIT %d OFFSET %d", sql,
                    top, currentRow);
        return r;
    }

    @Override
    public void setColNameAndType(ResultSetMetaData rsMetaData)
            throws SQLException, IOException
    {
        // An existing meta file takes priority over the live metadata, so a resumed export keeps
        // the types it started with.
        if (metaFile.exists())
        {
            setColNameAndTypeFromMetaFile();
        } else
        {
            CsvAppender metaAppender = null;
            try
            {
                // colNames is reset first because getTypeList appends each column name to it.
                colNames = new ArrayList();
                queryTypeList = getTypeList(rsMetaData);
                // The meta file holds two lines, the column names and then the enum names of their
                // types, which is the format setColNameAndTypeFromMetaFile reads back.
                metaAppender = new CsvWriter()
                        .append(this.metaFile, StandardCharsets.UTF_8);
                for (String s : colNames)
                {
                    metaAppender.appendField(s);
                }
                metaAppender.endLine();
                for (Enum<?> e : queryTypeList)
                {
                    metaAppender.appendField(e.name());
                }
                metaAppender.endLine();
            } finally
            {
                if (metaAppender != null)
                    metaAppender.close();
            }
        }
    }

    @Override
    protected void setColNameAndTypeFromMetaFile() throws IOException
    {
        CsvParser csvParser = null;
        try
        {
            colNames = new ArrayList();
            queryTypeList = new ArrayList();
            csvParser = new CsvReader().parse(metaFile,
                    StandardCharsets.UTF_8);
            // The first row holds the column names and the second row holds the type names;
            // valueOf throws IllegalArgumentException on a name that KingbaseSelType lacks.
            CsvRow row = csvParser.nextRow();
            colNames = row.getFields();
            row = csvParser.nextRow();
            for (String s : row.getFields())
            {
                queryTypeList.add(KingbaseSelType.valueOf(s));
            }
        } finally
        {
            if (csvParser != null)
                csvParser.close();
        }
    }

    protected long writeBytea(ResultSet rs, int index, long seek)
            throws Exception
    {
        // seek is the write offset in the data file. With seek 500 and a 20-byte value, the field
        // is "500_20" and 520 is returned; a length of 0 or less writes an empty field and returns
        // seek unchanged.
        long len = PgLobUtil.getBytea2File(rs, index, dataTmp, seek);
        if (len > 0)
        {
            writer.appendField(colNames.get(index - 1), KingbaseSelType.BYTEA,
                    seek + "_" + len);
            seek += len;
        } else
            writer.appendField(colNames.get(index - 1), KingbaseSelType.BYTEA,
                    "");
        return seek;
    }

    protected long writeOid(Connection conn, long oid, long seek)
            throws Exception
    {
        // This works like writeBytea, but the bytes come from the large object named by oid, and
        // no column name is passed to the writer.
        long len = PgLobUtil.getPGOid2File(conn, oid, dataTmp, seek);
        if (len > 0)
        {
            writer.appendField(null, KingbaseSelType.OID,
                    seek + "_" + len);
            seek += len;
        } else
            writer.appendField(null, KingbaseSelType.OID, "");
        return seek;
    }

    protected void writeBlob(ResultSet rs, int index, String colName)
            throws Exception
    {
        InputStream is = rs.getBinaryStream(index);
        // Unlike writeBytea, a zero-length stream still gets a reference such as "300_0", and the
        // method updates dataPos itself rather than returning it.
        long len = lobRead.writeStream2File(maskInputstreamValue(is, colName));
        if (len >= 0)
        {
            writer.appendField(colNames.get(index - 1), KingbaseSelType.BLOB,
                    dataPos + "_" + len);
            dataPos = lobRead.getCurPos();
        } else
        {
            writer.appendField(colNames.get(index - 1), KingbaseSelType.BLOB,
                    "");
        }
    }

    private List<Enum<?>> getTypeList(ResultSetMetaData rsMetaData)
            throws SQLException
    {
        List qTypeList = new ArrayList();
        // Besides building the type list, this loop appends each column name to colNames in the
        // same order.
        for (int i = 0; i < rsMetaData.getColumnCount(); i++)
        {
            int type = rsMetaData.getColumnType(i + 1);
            String typeName = rsMetaData.getColumnTypeName(i + 1);
            colNames.add(rsMetaData.getColumnName(i + 1));
            // The JDBC type code is checked first; only types it does not map are classified by
            // their database type name.
            switch (type)
            {
                case Types.BLOB:
                    qTypeList.add(KingbaseSelType.BLOB);
                    break;
                case Types.CLOB:
                    qTypeList.add(KingbaseSelType.CLOB);
                    break;
                case Types.DATE:
                    qTypeList.add(KingbaseSelType.DATE);
                    break;
                case Types.TIME:
                    qTypeList.add(KingbaseSelType.TIME);
                    break;
                case Types.TIMESTAMP:
                    qTypeList.add(KingbaseSelType.TIMESTAMP);
                    break;
                case Types.BINARY:
                    qTypeList.add(KingbaseSelType.BYTEA);
                    break;
                default:
                    if (StringUtils.equalsAnyIgnoreCase(typeName,
                            new CharSequence[]{"REFCURSOR", "XML", "OID",
                                    "MONEY", "JSON", "INET", "UUID"}))
                    {
                        // The upper-cased type name is used directly as the enum constant name, so
                        // each name listed above needs a matching KingbaseSelType constant.
                        qTypeList.add(KingbaseSelType.valueOf(
                                typeName.toUpperCase(Locale.ROOT)));
                    } else if (StringUtils.equalsAnyIgnoreCase(typeName,
                            new CharSequence[]{"BIT", "VARBIT"}))
                        qTypeList.add(KingbaseSelType.BIT);
                    // type names starting with '_' denote array types
                    else if ("_".equals(typeName.substring(0, 1)))
                        qTypeList.add(KingbaseSelType.ARRAY);
                    else
                        qTypeList.add(KingbaseSelType.OTHER);
            }

        }
        return qTypeList;
    }
}
