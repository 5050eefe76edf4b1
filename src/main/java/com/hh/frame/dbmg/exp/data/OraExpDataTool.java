/*
 * Exports the rows of a select query to CSV files, or to the insert form chosen at construction,
 * starting a new file every linePerFile rows. LONG RAW, BLOB, RAW, CLOB and NCLOB values go to a
 * side data file, and the field holds an "offset_length" token pointing into it. Column names and
 * type tags come from a metadata file when one exists; otherwise they are read from the result set
 * metadata and saved to that file, so a resumed run keeps the same columns. expData runs the
 * query, skips rows an earlier run already exported (currentRow), writes each field through
 * writer, and moves finished files with mvTmpFile. Struct and array values become XML through
 * getStructString, getArrayString and getDatumValue, which call each other recursively and share
 * lobRead and dataPos with the row loop.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.util.db.lob.LobDbRead;
import com.hh.frame.csv.reader.CsvParser;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.csv.writer.CsvAppender;
import com.hh.frame.csv.writer.CsvWriter;
import com.hh.frame.dbmg.exp.data.seltype.OraSelType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.NCLOB;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.apache.commons.io.FileUtils;

/**
 * oracle导出
 */
public class OraExpDataTool extends AbsExpData {
    /**
     * Filled again for every row: LONG and LONG RAW columns are all read in a first pass, keyed by
     * column index, and the second pass writes them in column order.
     */
    private Map<Integer, String> longMap = null; //导出数据long类型字段数据
    /**
     * Computed once per query from queryTypeList, so rows skip the first pass when no LONG or LONG
     * RAW column is present.
     */
    private boolean hasLong = false; //是否有long类型字段，提升效率用
    /**
     * Used for DATE and local time zone timestamps, keeping milliseconds; SimpleDateFormat holds
     * mutable state, so this instance must stay with one exporter and not be shared across
     * threads.
     */
    private SimpleDateFormat longSf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * 导出器
     *
     * @param select      查询条件
     * @param dirFile     导出目录
     * @param linePerFile 每文件行数
     * @throws IOException io异常
     */
    public OraExpDataTool(String select, File dirFile, int linePerFile) throws IOException {
        // Delegates with CSV as the default export form.
        this(select, dirFile, linePerFile, ExpEnum.csv);
    }

    /**
     * 导出器 插入语句
     *
     * @param select      查询条件
     * @param dirFile     导出目录
     * @param linePerFile 每文件行数
     * @param insertVm    insert vm
     * @throws IOException io异常
     */
    public OraExpDataTool(String select, File dirFile, int linePerFile, String insertVm) throws IOException {
        super(select, dirFile, linePerFile, insertVm);
        // A metadata file left by an earlier run fixes the column names and types before expData
        // runs, so a resumed export keeps the same columns.
        if (metaFile.exists()) {
            setColNameAndTypeFromMetaFile();
        }
        info.addInfo("初始化完成，等待调用...");
    }

    /**
     * 导出器
     *
     * @param select      查询条件
     * @param dirFile     导出目录
     * @param linePerFile 每文件行数
     * @param expEnum     导出枚举
     * @throws IOException io异常
     */
    public OraExpDataTool(String select, File dirFile, int linePerFile, ExpEnum expEnum) throws IOException {
        super(select, dirFile, linePerFile, expEnum);
        // Same metadata reuse as the insert constructor, so either constructor yields the same
        // columns for an existing export directory.
        if (metaFile.exists()) {
            setColNameAndTypeFromMetaFile();
        }
        info.addInfo("初始化完成，等待调用...");
    }

    @Override
    public List<File> expData(Connection conn, long top) {
        // Returns null when expPrepare declines, the buffered files on a buffer hit, and csvFiles
        // otherwise; after an exception it still returns csvFiles, with the error in info and
        // doSuc left false.
        ResultSet rs = null;
        boolean topStop = false;
        try {
            if (!expPrepare()) {
                // Nothing to export counts as success, so doSuc is set before the early return.
                doSuc = true;
                return null;
            }

            //先读数据缓存
            List<File> bufCsvFiles = getCsvFilesFromBuffer(top);
            if (bufCsvFiles != null) {
                doSuc = true;
                // topStop is set before returning, so the finally block passes it to doClose even
                // on this path.
                if (top != -1) topStop = true;
                return bufCsvFiles;
            }

            // Only CSV output gets a LOB side file; for other forms every LOB branch below writes
            // a null marker.
            if (expEnum == ExpEnum.csv) lobRead = new LobDbRead(dataTmp, dataPos);
            ps = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

            //非自动提交时按批获取
            if (!conn.getAutoCommit()) ps.setFetchSize(fetchSize);
            info.addInfo("正在查询数据库...");

            rs = ps.executeQuery(select);
            ResultSetMetaData rsMetaData = rs.getMetaData();
            info.addInfo("完成查询数据库");

            //根据查询结果控制表头
            setColNameAndType(rsMetaData);
            info.addInfo("正在导出数据..");
            if (isExpTitle) appendColNames(writer, colNames);
            // Counts rows read from the result set, skipped ones included; currentRow counts rows
            // exported by this and earlier runs.
            int count = 0;

            //判断是否有long类型
            hasLong = queryTypeList.contains(OraSelType.LONG_RAW) || queryTypeList.contains(OraSelType.LONG);
            while (rs.next()) {
                // Checked before each row, so a stop leaves the current row unwritten and the rows
                // written so far are still moved after the loop.
                if (receStop) {
                    info.addInfo("接收到停止命令...");
                    break;
                }

                //跳过已导出的行
                if (count < currentRow) {
                    count++;
                    continue;
                }

                // First pass: LONG and LONG RAW values are fetched here, before any other column
                // of the row is read.
                if (hasLong) {
                    longMap = new HashMap<>();
                    for (int i = 0; i < queryTypeList.size(); i++) {
                        OraSelType type = (OraSelType) queryTypeList.get(i);
                        if (type == OraSelType.LONG) {
                            String s = rs.getString(i + 1);
                            //掩码
                            s = maskValue(s, colNames.get(i));
                            if (s == null) {
                                // "____null" is the marker written for SQL NULL and for values
                                // that could not be stored.
                                longMap.put(i, "____null");
                            } else {
                                longMap.put(i, s);
                            }
                        }

                        if (type == OraSelType.LONG_RAW) {
                            if (expEnum == ExpEnum.csv) {
                                InputStream is = rs.getBinaryStream(i + 1);
                                if (is == null) {
                                    longMap.put(i, "____null");
                                } else {
                                    // The token records the start offset and the length from
                                    // writeStream2File; e.g. dataPos 1000 and 300 bytes give
                                    // "1000_300", and dataPos then moves to lobRead's current
                                    // position for the next LOB.
                                    long len = lobRead.writeStream2File(maskInputstreamValue(is, colNames.get(i)));
                                    if (len >= 0) {
                                        longMap.put(i, dataPos + "_" + len);
                                        dataPos = lobRead.getCurPos();
                                    } else {
                                        longMap.put(i, "____null");
                                    }
                                }
                            } else {
                                // LONG RAW data is only kept in CSV output; other forms get the
                                // null marker.
                                longMap.put(i, "____null");
                            }
                        }
                    }
                }

                // Second pass in column order; LONG columns take their value from longMap and are
                // not fetched again.
                for (int i = 0; i < queryTypeList.size(); i++) {
                    OraSelType type = (OraSelType) queryTypeList.get(i);
                    if (type == OraSelType.LONG || type == OraSelType.LONG_RAW) {
                        writer.appendField(colNames.get(i), type, longMap.get(i));
                    } else {
                        // getObject here only detects NULL and the struct or array class; most
                        // branches fetch the value again with a typed getter.
                        Object obj = rs.getObject(i + 1);
                        if (obj == null) {
                            writer.appendField(colNames.get(i), type, "____null");
                            continue;
                        }

                        switch (type) {
                            case BLOB:
                            case RAW: {
                                if (expEnum == ExpEnum.csv) {
                                    // writeBlob writes the field itself, including its own token.
                                    writeBlob(rs, i + 1, colNames.get(i));
                                } else {
                                    writer.appendField(colNames.get(i), type, "____null");
                                }
                                break;
                            }
                            case CLOB:
                            case NCLOB: {
                                if (expEnum == ExpEnum.csv) {
                                    Clob clob = rs.getClob(i + 1);
                                    if (clob == null) {
                                        writer.appendField(colNames.get(i), type, "____null");
                                        // continue moves to the next column, the same effect as
                                        // break here, since nothing follows the switch in the
                                        // loop.
                                        continue;
                                    }
                                    // The count returned by reader2File is the second half of the
                                    // token, and a negative count becomes the null marker.
                                    int times = lobRead.reader2File(maskReaderValue(clob.getCharacterStream(), colNames.get(i)));
                                    if (times >= 0) {
                                        writer.appendField(colNames.get(i), type, dataPos + "_" + times);
                                        dataPos = lobRead.getCurPos();
                                    } else {
                                        writer.appendField(colNames.get(i), type, "____null");
                                    }
                                } else {
                                    writer.appendField(colNames.get(i), type, "____null");
                                }
                                break;
                            }
                            case TIME:
                            case TIME_ZONE: {
                                // TIME and TIME_ZONE are exported as the driver's string form,
                                // which keeps the zone text.
                                writer.appendField(colNames.get(i), type, maskValue(rs.getString(i + 1), colNames.get(i)));
                                break;
                            }
                            case DATE:
                            case TIME_ZONE_LOCAL: {
                                // DATE and local time zone timestamps go through getTimestamp and
                                // longSf, so values follow the pattern yyyy-MM-dd HH:mm:ss.SSS.
                                Timestamp ts = rs.getTimestamp(i + 1);
                                writer.appendField(colNames.get(i), type, maskValue(longSf.format(ts), colNames.get(i)));
                                break;
                            }
                            case ROWID: {
                                // The cast to the driver's ROWID gives stringValue, the text form
                                // of the row address.
                                ROWID rowid = (ROWID) rs.getRowId(i + 1);
                                writer.appendField(colNames.get(i), type, maskValue(rowid.stringValue(), colNames.get(i)));
                                break;
                            }

                            default: {
                                // Exact class checks: STRUCT and ARRAY objects become XML with a
                                // declaration prepended; non-CSV output writes a Java null here,
                                // not the marker.
                                if (obj.getClass() == STRUCT.class) {
                                    if (expEnum == ExpEnum.csv) {
                                        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                                        String structXml = getStructString(conn, (STRUCT) rs.getObject(i + 1));
                                        sb.append(structXml);
                                        writer.appendField(colNames.get(i), type, maskValue(sb.toString(), colNames.get(i)));
                                    } else {
                                        writer.appendField(colNames.get(i), type, null);
                                    }
                                    break;
                                }

                                if (obj.getClass() == ARRAY.class) {
                                    if (expEnum == ExpEnum.csv) {
                                        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                                        String arrayXml = getArrayString(conn, (ARRAY) rs.getObject(i + 1));
                                        sb.append(arrayXml);
                                        writer.appendField(colNames.get(i), type, maskValue(sb.toString(), colNames.get(i)));
                                    } else {
                                        writer.appendField(colNames.get(i), type, null);
                                    }
                                    break;
                                }

                                // Any other type falls back to the masked toString of the driver
                                // object.
                                writer.appendField(colNames.get(i), type, maskValue(obj.toString(), colNames.get(i)));
                                break;
                            }
                        }
                    }
                }

                writer.endLine();
                currentRow++;
                count++;
                // Rolls the output: with linePerFile 1000, after rows 1000, 2000 and so on the
                // side file is closed, temp files are moved, and a new side file continues from
                // the current dataPos.
                if (currentRow % linePerFile == 0) {
                    if (lobRead != null) lobRead.close();
                    mvTmpFile();
                    if (expEnum == ExpEnum.csv) lobRead = new LobDbRead(dataTmp, dataPos);
                }

                // top limits currentRow, which includes rows from earlier runs, so top is a total;
                // with top -1 this never matches, because currentRow is at least 1 here.
                if (currentRow == top) {
                    topStop = true;
                    break;
                }
            }
            info.addInfo("完成导出数据");

            // Closing lobRead before the final move ensures the side data belongs to the moved
            // files.
            if (lobRead != null) {
                lobRead.close();
                lobRead = null;
            }
            // Only a partly filled last file is moved here; e.g. linePerFile 1000 and csvFileNum 2
            // move it at currentRow 2300, but not at 2000.
            if (currentRow > csvFileNum * linePerFile) mvTmpFile();
            doSuc = true;
        } catch (Exception e) {
            // Errors are recorded in info, not thrown, and doSuc stays false.
            info.addErr(e);
        } finally {
            // Temp files are deleted on every path, after a successful move as well as after an
            // error.
            doClose(rs, topStop);
            FileUtils.deleteQuietly(csvTmp);
            FileUtils.deleteQuietly(dataTmp);
        }
        return csvFiles;
    }

    @Override
    protected String getScopeSql(String sql, long offset, long limit) throws Exception {
        // Always throws, so callers must not use offset or limit paging with this exporter.
        throw new Exception("Oracle分页有局限，不支持调用这个方法");
    }

    /**
     * 根据表的meta数据设置列名和类型
     *
     * @param rsMetaData rs meta 数据
     * @throws SQLException sql异常
     * @throws IOException  io异常
     */
    @Override
    public void setColNameAndType(ResultSetMetaData rsMetaData) throws SQLException, IOException {
        // Once the metadata file exists, the result set metadata is ignored completely.
        if (metaFile.exists()) {
            setColNameAndTypeFromMetaFile();
            return;
        }

        CsvAppender metaAppender = null;
        try {
            colNames = new ArrayList<>();
            // JDBC columns are numbered from 1, hence i + 1.
            for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
                colNames.add(rsMetaData.getColumnName(i + 1));
            }

            queryTypeList = getTypeList(rsMetaData);
            // The metadata file holds two UTF-8 CSV rows: the column names, then the OraSelType
            // constant names in the same order.
            metaAppender = new CsvWriter().append(metaFile, StandardCharsets.UTF_8);
            for (String s : colNames) metaAppender.appendField(s);
            metaAppender.endLine();
            for (Enum<?> e : queryTypeList) metaAppender.appendField(e.name());
            metaAppender.endLine();
        } finally {
            if (metaAppender != null) metaAppender.close();
        }
    }

    /**
     * 从meta文件读取列名和类型
     */
    @Override
    protected void setColNameAndTypeFromMetaFile() throws IOException {
        CsvParser csvParser = null;
        try {
            colNames = new ArrayList<>();
            queryTypeList = new ArrayList<>();
            csvParser = new CsvReader().parse(metaFile, StandardCharsets.UTF_8);
            CsvRow row = csvParser.nextRow();
            // The first row's field list replaces the empty list made above.
            colNames = row.getFields();

            row = csvParser.nextRow();
            // Each tag must match an OraSelType constant, or valueOf throws
            // IllegalArgumentException and loading fails.
            for (String s : row.getFields()) queryTypeList.add(OraSelType.valueOf(s));
        } finally {
            if (csvParser != null) csvParser.close();
        }
    }

    /**
     * 获取查询类型list
     *
     * @param rsMetaData rs meta 数据
     * @return 查询类型list
     * @throws SQLException sql异常
     */
    private List<Enum<?>> getTypeList(ResultSetMetaData rsMetaData) throws SQLException {
        List<Enum<?>> qTypeList = new ArrayList<>();
        // JDBC type codes decide BLOB, CLOB, ARRAY, STRUCT and OTHER; every other column, LONG and
        // NCLOB among them, is mapped by its type name.
        for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
            int type = rsMetaData.getColumnType(i + 1);
            String typeName = rsMetaData.getColumnTypeName(i + 1);
            if (type == Types.BLOB) {
                qTypeList.add(OraSelType.BLOB);
            } else if (type == Types.CLOB) {
                qTypeList.add(OraSelType.CLOB);
            } else if (type == Types.ARRAY) {
                qTypeList.add(OraSelType.ARRAY);
            } else if (type == Types.STRUCT) {
                qTypeList.add(OraSelType.STRUCT);
            } else if (type == Types.OTHER) {
                qTypeList.add(OraSelType.OTHER);
            } else {
                qTypeList.add(getTypeName(typeName));
            }
        }
        return qTypeList;
    }

    /**
     * 通过oracle内部类型获取类型枚举
     *
     * @param typeName The name of the column type
     * @return 类型枚举
     */
    private OraSelType getTypeName(String typeName) {
        // Exact names first; the TIMESTAMP checks that follow depend on their order.
        if (typeName.equals("BLOB")) {
            return OraSelType.BLOB;
        } else if (typeName.equals("CLOB")) {
            return OraSelType.CLOB;
        } else if (typeName.equals("LONG")) {
            return OraSelType.LONG;
        } else if (typeName.equals("NCLOB")) {
            return OraSelType.NCLOB;
        } else if (typeName.equals("LONG RAW")) {
            return OraSelType.LONG_RAW;
        } else if (typeName.startsWith("TIMESTAMP") && typeName.indexOf("LOCAL") > 0 && typeName.endsWith("ZONE")) {
            return OraSelType.TIME_ZONE_LOCAL;
        } else if (typeName.startsWith("TIMESTAMP") && typeName.endsWith("ZONE")) {
            return OraSelType.TIME_ZONE;
        } else if (typeName.startsWith("TIMESTAMP") && !typeName.endsWith("ZONE")) {
            return OraSelType.TIME;
        } else if (typeName.equals("DATE")) {
            return OraSelType.DATE; // 这个请参照oracle定义
        } else if (typeName.equals("RAW")) {
            return OraSelType.RAW;
        } else if (typeName.equals("ROWID")) {
            return OraSelType.ROWID;
        } else {
            // Unrecognised names map to OTHER, whose values are exported through toString.
            return OraSelType.OTHER; // 其他类型不再支持
        }
    }

    private void writeBlob(ResultSet rs, int index, String colName) throws Exception {
        InputStream is = rs.getBinaryStream(index);
        // Called only for non-null values; the stream is masked before it is written to the side
        // file.
        long len = lobRead.writeStream2File(maskInputstreamValue(is, colName));
        if (len >= 0) {
            writer.appendField(colName, OraSelType.BLOB, dataPos + "_" + len);
            dataPos = lobRead.getCurPos();
        } else {
            // A failed write leaves an empty field, not the null marker used elsewhere.
            writer.appendField(colName, OraSelType.BLOB, "");
        }
    }

    /**
     * 获取结构体数据
     *
     * @param conn   db连接
     * @param struct struct 对象
     * @return 结构体字符串
     * @throws SQLException sql异常
     * @throws IOException  io异常
     */
    private String getStructString(Connection conn, STRUCT struct) throws SQLException, IOException {
        StringBuffer sb = new StringBuffer();
        String structName = struct.getSQLTypeName();
        // Drops everything up to the first dot, e.g. "A.B" becomes "B"; a name with no dot, or
        // with a dot at index 0, is kept whole.
        int firstDot = structName.indexOf(".");
        if (firstDot > 0) structName = structName.substring(firstDot + 1);
        sb.append("<STRUCT><name><![CDATA[").append(structName).append("]]></name>");

        StructDescriptor structDescriptor = struct.getDescriptor();
        ResultSetMetaData rsMetaData = structDescriptor.getMetaData();
        // Type tags come from the struct descriptor's metadata, and index i matches attribute i.
        List<Enum<?>> typelist = getTypeList(rsMetaData);
        Datum[] ds = struct.getOracleAttributes();
        for (int i = 0; i < ds.length; i++) {
            Datum d = ds[i];
            if (d == null) {
                // A null attribute becomes an empty CDATA element named by its type tag.
                sb.append("<" + typelist.get(i).name() + "><![CDATA[").append("]]></" + typelist.get(i) + ">");
            } else {
                if (d.getClass() != STRUCT.class && d.getClass() != ARRAY.class) {
                    String value = getDatumValue(d, conn, typelist.get(i).name());
                    sb.append("<" + typelist.get(i) + "><![CDATA[").append(value).append("]]></" + typelist.get(i) + ">");
                } else {
                    // A nested struct or array is appended as its own XML element, without a
                    // wrapper.
                    sb.append(getDatumValue(d, conn, typelist.get(i).name()));
                }
            }
        }
        sb.append("</STRUCT>");
        return sb.toString();
    }

    /**
     * 获取datum值
     *
     * @param d        数据
     * @param conn     db连接
     * @param typeName 类型名称
     * @return datum值
     * @throws SQLException sql异常
     * @throws IOException  io异常
     */
    private String getDatumValue(Datum d, Connection conn, String typeName) throws SQLException, IOException {
        String value = "";
        // Recurses for nested structs and arrays, so depth follows the type nesting.
        if (d != null && d.getClass() == STRUCT.class) { // struct中套struct
            value = getStructString(conn, (STRUCT) d);
        } else if (d != null && d.getClass() == ARRAY.class) {
            value = getArrayString(conn, (ARRAY) d);
        } else if (d instanceof BLOB) {
            BLOB blob = (BLOB) d;
            // LOB attributes go to the same side file and advance the same dataPos as top-level
            // columns, using the same token format.
            Long len = lobRead.writeStream2File(blob.getBinaryStream()); // 这里不用进行掩码
            if (len >= 0) {
                value = dataPos + "_" + len;
                dataPos = lobRead.getCurPos();
            }
        } else if (d instanceof CLOB || d instanceof NCLOB) {
            int times = lobRead.reader2File(d.characterStreamValue()); // 这里不用进行掩码
            if (times >= 0) {
                value = dataPos + "_" + times;
                dataPos = lobRead.getCurPos();
            }
        } else {
            if (d != null) {
                // Matched by enum name, so DATE and local time zone values inside structs use the
                // same millisecond format as top-level columns.
                if (typeName.equalsIgnoreCase(OraSelType.DATE.name()) || typeName.equalsIgnoreCase(OraSelType.TIME_ZONE_LOCAL.name())) {
                    Timestamp ts = d.timestampValue();
                    return longSf.format(ts);
                } else {
                    // Other scalars use the string form of their JDBC Java value.
                    value = d.toJdbc().toString();
                }
            }
        }
        // Stays empty when a LOB write reports a negative length.
        return value;
    }

    /**
     * 获取数组数据
     * @param conn db连接
     * @param array array对象
     * @return 数组的xml字符串
     * @throws SQLException sql异常
     * @throws IOException io异常
     */
    private String getArrayString(Connection conn, ARRAY array) throws SQLException, IOException {
        StringBuffer sb = new StringBuffer();
        // Same prefix stripping as the struct name: text up to the first dot is dropped.
        String arrayName = array.getDescriptor().getTypeName();
        int firstDot = arrayName.indexOf(".");
        if (firstDot > 0) arrayName = arrayName.substring(firstDot + 1);
        sb.append("<ARRAY><name><![CDATA[").append(arrayName).append("]]></name>");

        Datum[] arrObj = array.getOracleArray();
        // indexOf returns -1 when there is no dot, so substring(0) keeps the whole base type name.
        String baseTypeName = array.getBaseTypeName().substring(array.getBaseTypeName().indexOf(".") + 1);
        for (Datum d : arrObj) {
            if (d == null) {
                // A null element is written as an empty OTHER element.
                sb.append("<OTHER><![CDATA[]]></OTHER>");
            } else if (d.getClass() != STRUCT.class && d.getClass() != ARRAY.class) {
                // Every element shares the array's base type, so the tag is derived from its name
                // and not from each element.
                OraSelType type = getTypeName(baseTypeName);
                String value = getDatumValue(d, conn, baseTypeName);
                sb.append("<" + type + "><![CDATA[").append(value).append("]]></" + type + ">");
            } else {
                sb.append(getDatumValue(d, conn, baseTypeName));
            }
        }
        sb.append("</ARRAY>");
        return sb.toString();
    }

}
