/*
 * Exports the rows of one MySQL query into numbered output files of linePerFile rows each, and can
 * resume from a saved row count. The constructors reload column names and types from an existing
 * meta file. expData runs the query and, if no meta file exists, writes one through
 * setColNameAndType, which classifies columns with getTypeList. It then writes each value with
 * handling chosen by its MysqlSelType. In CSV mode, binary and geometry values go to a separate
 * data file through OraLobRead, and the row field holds a position_length reference to them. The
 * methods share inherited state such as colNames, queryTypeList, currentRow, dataPos and writer.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.util.db.lob.OraLobRead;
import com.hh.frame.csv.reader.CsvParser;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.csv.writer.CsvAppender;
import com.hh.frame.csv.writer.CsvWriter;
import com.hh.frame.dbmg.exp.data.seltype.MysqlSelType;
import com.mysql.cj.MysqlType;
import com.mysql.cj.result.Field;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Mysql数据导出工具集
 */
public class MysqlExpDataTool extends AbsExpData {




    /**
     * 多余套sql的别名
     */
    private static final String ALIAS = "sub_select_alias";







    /*******************************************************构造方法****************************************************************************/

    public MysqlExpDataTool(final String select, final File dirFile, final int linePerFile) throws IOException {
        super(select, dirFile, linePerFile, ExpEnum.csv);
        // When a meta file is already present, a restarted export takes its column names and types
        // from it instead of from query metadata.
        if (this.metaFile.exists()) {
            this.setColNameAndTypeFromMetaFile();
        }
        this.info.addInfo("初始化完成，等待调用...");
    }

    public MysqlExpDataTool(final String select, final File dirFile, final int linePerFile, final String insertVm) throws IOException {
        super(select, dirFile, linePerFile, insertVm);
        if (this.metaFile.exists()) {
            this.setColNameAndTypeFromMetaFile();
        }
        this.info.addInfo("初始化完成，等待调用...");
    }

    public MysqlExpDataTool(final String select, final File dirFile, final int linePerFile, final ExpEnum expEnum) throws IOException {
        super(select, dirFile, linePerFile, expEnum);
        if (this.metaFile.exists()) {
            this.setColNameAndTypeFromMetaFile();
        }
        this.info.addInfo("初始化完成，等待调用...");
    }



    /*******************************************************公共方法****************************************************************************/


    /**
     * 从游标中导出数据，存放文件数据
     *
     */
    @Override
    public List<File> expData(final Connection conn, final long top) {
        // Records whether the export stopped because the top row count was reached; doClose
        // receives it in the finally block.
        boolean topStop = false;
        ResultSet rs = null;

        try {
            //从缓存中获取未上传的文件数据
            if (!this.expPrepare()) {
                // A false result from expPrepare ends the export as successful but returns null,
                // so callers must accept a null list.
                this.doSuc = true;
                return null;
            }

            final List<File> bufCsvFiles = this.getCsvFilesFromBuffer(top);
            if (bufCsvFiles != null) {
                this.doSuc = true;
                // Buffered files count as a finished export; topStop is set only when a row limit
                // was requested, where -1 means no limit.
                if (top != -1) topStop = true;
                return bufCsvFiles;
            }

            //mysql数据库特有控制，导出时别名都为小写
            if (this.maskRule != null && this.maskRule.size() != 0){
                final Set<String> colNameSet = this.maskRule.keySet();
                final Map<String,Object[]> resultMap = new HashMap<>();
                for (final String key : colNameSet) {
                    final String newKey = key.toLowerCase();
                    resultMap.put(newKey,this.maskRule.get(key));
                }
                this.maskRule = resultMap;
            }

            // The LOB reader exists only for CSV; other formats write the null marker for BLOB and
            // GEOMETRY values instead.
            if (this.expEnum == ExpEnum.csv) this.lobRead = new OraLobRead(this.dataTmp, this.dataPos);


            // The statement is forward-only and read-only, with fetchSize passed to the driver as
            // a hint for large result sets.
            this.ps =  conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
            this.ps.setFetchSize(this.fetchSize);

            this.info.addInfo("正在查询数据库...");
            rs = this.ps.executeQuery(this.select);

            this.info.addInfo("完成查询数据库");

            final ResultSetMetaData rsMetaData = rs.getMetaData();

            //根据分析元数据，生成元数据文件
            this.setColNameAndType(rsMetaData);



            this.info.addInfo("正在导出数据..");

            if (this.isExpTitle) {
                this.appendColNames(this.writer, this.colNames);
            }


            int count = 0;
            while (rs.next()) {
                if (this.receStop) {
                    this.info.addInfo("接收到停止命令...");
                    break;
                }
                //跳过已导出的行
                if(count < this.currentRow){
                    count++;
                    continue;
                }


                for (int i = 0; i < this.queryTypeList.size(); i++) {
                    final MysqlSelType type = (MysqlSelType) this.queryTypeList.get(i);
                    final Object obj = rs.getObject(i + 1);
                    // SQL NULL is written as the marker string so it can be told apart from an
                    // empty value.
                    if (obj == null) {
                        this.writer.appendField(this.colNames.get(i), type, "____null");
                    }else {

                        switch (type){
                            case BLOB:
                            case GEOMETRY:
                                if (this.expEnum == ExpEnum.csv){
                                    this.writeBlob(rs,i+1,this.colNames.get(i).toLowerCase());
                                }else{
                                    this.writer.appendField(this.colNames.get(i), type, "____null");
                                }
                                break;
                            case YEAR:
                                // Keeps the text before the first hyphen, so a YEAR returned as a
                                // full date yields only its year digits before masking.
                                this.writer.appendField(this.colNames.get(i), type, this.maskValue(StringUtils.substringBefore(obj.toString(),"-"),this.colNames.get(i).toLowerCase()));
                                break;
                            case BIT:
                                final byte[] bytes = rs.getBytes(i + 1);
                                // The column precision trims the binary string to the declared bit
                                // width; see getBit.
                                this.writer.appendField(this.colNames.get(i), type, getBit(bytes,rsMetaData.getPrecision(i + 1)));
                                break;
                            case TINYINT:
                                // getShort writes the numeric value rather than whatever object
                                // type getObject returned for this column.
                                this.writer.appendField(this.colNames.get(i), type, this.maskValue((rs.getShort(i + 1) + ""),this.colNames.get(i).toLowerCase()));
                                break;
                            default:
                                this.writer.appendField(this.colNames.get(i), type, this.maskValue(obj.toString(),this.colNames.get(i).toLowerCase()));
                                break;
                        }
                    }
                }

                this.writer.endLine();
                // The row counter drives file rotation. With linePerFile 1000, after rows 1000 and
                // 2000 the LOB file is closed, the temp file is moved into a numbered file, and a
                // new LOB reader is opened.
                this.currentRow += 1;
                count++;
                if (this.currentRow % this.linePerFile == 0) {
                    if(this.lobRead != null) this.lobRead.close();
                    this.mvTmpFile();
                    if (this.expEnum == ExpEnum.csv) this.lobRead = new OraLobRead(this.dataTmp, this.dataPos);
                }
                if (this.currentRow == top) {
                    topStop = true;
                    break;
                }
            }

            this.info.addInfo("完成导出数据");
            //流关闭
            if (this.lobRead != null) {
                this.lobRead.close();
                this.lobRead = null;
            }
            //剩余未满一个文件的数据也移入文件
            if (this.currentRow > this.csvFileNum * this.linePerFile) this.mvTmpFile();

            this.doSuc = true;
        } catch (final Exception e) {
            this.info.addErr(e);
        } finally {
            // Runs on success and failure alike, and the temp files are always deleted.
            this.doClose(rs, topStop);
            FileUtils.deleteQuietly(this.csvTmp);
            FileUtils.deleteQuietly(this.dataTmp);
        }
        // Returns whatever files were moved so far, even after an exception.
        return this.csvFiles;
    }



    @Override
    public void setColNameAndType(final ResultSetMetaData rsMetaData) throws SQLException, IOException {
        // Without a meta file, one is written with two rows: the column names, then the
        // MysqlSelType names in the same order.
        if (this.metaFile.exists()) {
            //从元数文件中读取，而不是sql
            this.setColNameAndTypeFromMetaFile();
        } else {
            CsvAppender metaAppender = null;
            try {
                this.colNames = new ArrayList<>();
                // Uses getColumnName rather than the column label, so these names come from
                // metadata, not from select aliases.
                for (int i = 0; i < rsMetaData.getColumnCount(); i++) this.colNames.add(rsMetaData.getColumnName(i + 1));
                this.queryTypeList = this.getTypeList(rsMetaData);
                metaAppender = new CsvWriter().append(this.metaFile, StandardCharsets.UTF_8);
                for(String s : this.colNames) metaAppender.appendField(s);
                metaAppender.endLine();
                for (Enum<?> e : this.queryTypeList) metaAppender.appendField(e.name());
                metaAppender.endLine();
            } finally {
                if(metaAppender != null) metaAppender.close();
            }
        }
    }






    /*******************************************************私有方法****************************************************************************/

    /**
     * 获取查询字符串
     *
     */
    @Deprecated
    @Override
    protected String getScopeSql(final String sql, long offset, final long top) {
        // Worked example: offset 100 and top 300 give limit 200. That produces "select * from
        // (sql) sub_select_alias limit 200 OFFSET 100". With top ≤ 0 and offset > 0, the limit
        // becomes Long.MAX_VALUE. With offset 0 and top ≤ 0, the SQL is returned unchanged.
        if (offset < 0) offset = 0;
        long limit = -1l;
        if (top > 0) limit = top - offset;
        if (offset == 0l && limit < 0l) return sql;
        else {
            //show语句不做分页包装
            if (!sql.trim().toLowerCase().startsWith("show ")) return String.format("select * from (%s) " + ALIAS + " limit %d OFFSET %d", sql, limit < 0l ? Long.MAX_VALUE : limit, offset);
            else return sql;
        }
    }




    /**
     * 从游标中写入大字段
     *
     */
    private void writeBlob(final ResultSet rs, final int index,String colName) throws Exception {
        // The stream passes through masking and is appended to the LOB data file. The CSV field
        // records the start position and byte count, and dataPos then advances to the reader's
        // current position. A negative length writes an empty field.
        final InputStream is = rs.getBinaryStream(index);
        final long len = this.lobRead.writeStream2File(this.maskInputstreamValue(is,colName));
        if (len >= 0) {
            this.writer.appendField(this.colNames.get(index - 1), null, this.dataPos + "_" + len);
            this.dataPos = this.lobRead.getCurPos();
        } else this.writer.appendField(this.colNames.get(index - 1), null, "");

    }


    @Override
    protected void setColNameAndTypeFromMetaFile() throws IOException {
        CsvParser csvParser = null;
        try {
            // Row one of the meta file holds names and row two holds type names. An unknown type
            // name makes MysqlSelType.valueOf throw IllegalArgumentException.
            this.colNames = new ArrayList<String>();
            this.queryTypeList = new ArrayList<Enum<?>>();
            csvParser = new CsvReader().parse(this.metaFile, StandardCharsets.UTF_8);
            CsvRow row = csvParser.nextRow();
            this.colNames = row.getFields();
            row = csvParser.nextRow();
            for (final String s : row.getFields()) this.queryTypeList.add(MysqlSelType.valueOf(s));
        } finally {
            if(csvParser != null) csvParser.close();

        }
    }

    /**
     * 获取类型列表
     *
     * @param rsMetaData 元数据
     * @return 类型列表
     * @throws SQLException 异常
     */

    private List<Enum<?>> getTypeList(final ResultSetMetaData rsMetaData) throws SQLException {
        // Maps each column type name to a MysqlSelType. The binary family is matched ignoring
        // case; GEOMETRY, YEAR, BIT and TINYINT need exact uppercase; everything else becomes
        // OTHER.
        final List<Enum<?>> qTypeList = new ArrayList<>();
        for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
            final String typeName = rsMetaData.getColumnTypeName(i + 1);
            if(StringUtils.equalsAnyIgnoreCase(typeName,"TINYBLOB", "BLOB", "MEDIUMBLOB", "LONGBLOB", "BINARY", "VARBINARY")){
                qTypeList.add(MysqlSelType.BLOB);
            }else if (typeName.equals("GEOMETRY")){
                qTypeList.add(MysqlSelType.GEOMETRY);
            }else if (typeName.equals("YEAR")){
                qTypeList.add(MysqlSelType.YEAR);
            }else if (typeName.equals("BIT")){
                boolean isRealBit = true;
                Long bitLen = 0l;
                // With Connector/J metadata, a column reported as BIT but without the BIT type id
                // is exported as TINYINT. Otherwise the field length becomes the bit width. Field
                // index i matches column i+1. Non-Connector/J metadata yields BIT with length 0.
                if (rsMetaData instanceof com.mysql.cj.jdbc.result.ResultSetMetaData) {
                    final com.mysql.cj.jdbc.result.ResultSetMetaData mysqlMetaData = (com.mysql.cj.jdbc.result.ResultSetMetaData) rsMetaData;
                    final Field[] fields = mysqlMetaData.getFields();
                    if(fields[i].getMysqlTypeId() != MysqlType.FIELD_TYPE_BIT) {
                        isRealBit = false;
                    }else {
                        bitLen = fields[i].getLength();
                    }
                }

                if(isRealBit){
                    final MysqlSelType bitType =  MysqlSelType.BIT;
                    // The length is stored on the BIT enum constant itself.
                    bitType.setLen(bitLen.intValue());
                    qTypeList.add(bitType);
                }else {
                    qTypeList.add(MysqlSelType.TINYINT);
                }
            }else if (typeName.equals("TINYINT")){
                qTypeList.add(MysqlSelType.TINYINT);
            }else {
                qTypeList.add(MysqlSelType.OTHER);
            }

        }
        return qTypeList;
    }

    /**
     * Each byte becomes eight characters, most significant bit first. If bitLen is not a multiple
     * of 8, only the last bitLen characters are kept; for example, BIT(3) with byte 0x05 gives
     * "00000101", then "101".
     */
    private static String getBit(byte[] bytes,int bitLen){
        final StringBuffer sb = new StringBuffer();
        for (final byte by : bytes) {
            sb.append((by >> 7) & 0x1).append((by >> 6) & 0x1)
                    .append((by >> 5) & 0x1).append((by >> 4) & 0x1)
                    .append((by >> 3) & 0x1).append((by >> 2) & 0x1)
                    .append((by >> 1) & 0x1).append((by >> 0) & 0x1);
        }
        if (bitLen % 8 != 0) {
            return sb.toString().substring(sb.length() - bitLen);
        }

        return sb.toString();

    }



}
