/*
 * Imports the rows of one CSV file into a PostgreSQL table through a single batched prepared
 * insert, and can resume after the row count recorded in a status file. doImp reads that status,
 * moves the CSV reader past the rows already imported, then binds each column of each row by its
 * PgSelType and by the mask tool mapped to its 1-based column index. LOB cells hold an
 * offset_length position into a companion data file, and the content is read from there, or from a
 * masked copy when the column is masked. Rows are committed every commmitLineNum rows; a stop
 * request rolls back instead, and a finished run writes a done status so a rerun returns at once.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.util.db.lob.LobUtil;
import com.hh.frame.common.util.db.lob.PgLobUtil;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.exp.data.seltype.PgSelType;
import com.hh.frame.json.Json;
import com.hh.frame.json.JsonArray;
import com.hh.frame.mask.HHMaskTool;
import com.hh.frame.mask.LobMaskTool;
import com.hh.frame.mask.MaskTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.hhdbsql.util.HHobject;

/**
 * @Description: 插入数据的线程,PostgreSQL数据库调用
 */
public class PgImpCsv extends AbsImpCsv {

    public PgImpCsv(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskMap, String insertSql, File statFile, int cmtLineNum) {
        super(conn, csv, dataTypes, maskMap, insertSql, statFile, cmtLineNum);
    }

    /**
     * Errors from any step are caught below and reported through info, so a failure ends only this
     * file's import, and closeAll runs in every case.
     */
    @Override
    protected void doImp() {
        CsvRow row = null;
        try {
            //读状态日志
            if (statFile != null && statFile.exists()) {
                // The status file holds either a done marker, recognised by isDone, or the number
                // of rows already imported, which is parsed into currentRow; text that is neither
                // throws NumberFormatException and is reported as an error.
                String stat = FileUtils.readFileToString(statFile, "UTF-8");
                if (isDone(stat)) {
                    suc = true;
                    return;
                } else currentRow = Integer.valueOf(stat);
            }
            ps = conn.prepareStatement(insertSql);

            CsvReader csvReader = new CsvReader();
            csvParser = csvReader.parse(csv, StandardCharsets.UTF_8);

            //跳过已导入到数据库的行
            for (int i = 0; i < currentRow + 1; i++) {//currentRow是从0开始,0角标的是列头
                // Reads currentRow + 1 rows, and the last one read stays in row as the first row
                // the main loop binds; if the file runs out here, row is null and nothing is
                // inserted.
                row = csvParser.nextRow();
            }

            // The data file is located only if at least one column is a LOB type, since only LOB
            // cells point into it; the break stops the search after the first such column.
            for (Enum<?> dataType : dataTypes) {
                PgSelType type = (PgSelType) dataType;
                if (type == PgSelType.CLOB || type == PgSelType.RAW || type == PgSelType.BYTEA || type == PgSelType.BYTEA) {
                    datFile = ExpFileUtil.getDat(csv);
                    maskDatFile = getMaskDatFile();
                    break;
                }
            }

            // True while rows have been counted since the last doCommit, so the tail after the
            // final full batch still gets committed.
            boolean hasCommit = false;
            while (row != null && !receStop) {//循环读数据插入数据库
                // Excluded rows are skipped for binding but still counted in currentRow below, so
                // they still advance the commit count and the resume position.
                if (!excludeCsvRowIndexs.contains(currentRow + 1)) {//currentRow比原始数据的行号少1(原始数据有表头)
                    // Kept apart from j because an expression-masked column may have no
                    // placeholder, so later columns shift to lower parameter numbers.
                    int psParamIndex = 0;
                    for (int j = 0; j < dataTypes.size(); j++) {
                        String field = row.getField(j);
                        if (maskIndexObjMap != null && maskIndexObjMap.get(j + 1) != null && maskIndexObjMap.get(j + 1) instanceof MaskTool) {
                            MaskTool tool = (MaskTool) maskIndexObjMap.get(j + 1);
                            // The expression is probed by masking a dummy value: if the result
                            // contains a '?', that column still takes one parameter, bound with
                            // the raw field; either way the type handling below is skipped for
                            // this column.
                            if (tool.getBuzType() == BuzType.expression) {//表达式脱敏
                                String expValue = tool.mask("null");
                                if (expValue.indexOf("?") != -1) {
                                    psParamIndex++;
                                    ps.setObject(psParamIndex, field);
                                }
                                continue;
                            }
                            //若脱敏,列值使用脱敏后的值,否则默认使用原始字段值
                            psParamIndex++;
                        } else {
                            psParamIndex++;
                        }
                        // The cell text ____null, after trimming, binds SQL NULL for every column
                        // type, before any masking or parsing.
                        if ("____null".equals(field.trim())) {//空值为____null
                            ps.setObject(psParamIndex, null);
                        } else {
                            PgSelType type = (PgSelType) dataTypes.get(j);
                            if (type == PgSelType.CLOB || type == PgSelType.RAW || type == PgSelType.BYTEA) {//若为lob字段
                                if (StringUtils.isBlank(field)) {
                                    ps.setObject(psParamIndex, null);
                                    continue;
                                }
                                // tmp[0] is the offset and tmp[1] the length handed to LobUtil and
                                // PgLobUtil; for example "1024_300" reads 300 from offset 1024.
                                String[] tmp = field.split("_");
                                // A zero length needs no read: BYTEA gets an empty stream, CLOB an
                                // empty string and RAW a null.
                                if (tmp[1].equals("0")) {//长度为0，不用读
                                    if (type == PgSelType.BYTEA) {
										ByteArrayInputStream bis = new ByteArrayInputStream("".getBytes());
                                        ps.setBinaryStream(psParamIndex, bis, 0);
										// The stream is kept in objNeedClose rather than closed
										// here, since the statement may read it only when the
										// batch runs.
										objNeedClose.add(bis);
                                    } else if (type == PgSelType.CLOB) ps.setObject(psParamIndex, "");
                                    else ps.setObject(psParamIndex, null);
                                } else if (maskIndexObjMap.containsKey(j + 1)) {//脱敏
                                    Object obj = maskIndexObjMap.get(j + 1);
                                    if (obj instanceof LobMaskTool) {
                                        LobMaskTool maskTool = (LobMaskTool) obj;
                                        // The LOB mask tool writes masked content into maskDatFile
                                        // and returns a new offset_length for it, so the reads
                                        // below use maskDatFile rather than datFile.
                                        String posTxt = maskTool.mask(datFile, maskDatFile, field);
                                        tmp = posTxt.split("_");
                                        if (type == PgSelType.CLOB) {//若为CLOB
                                            String objval = LobUtil.getStringFromFile(maskDatFile, Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
                                            ps.setObject(psParamIndex, nullStr(objval));
                                        } else if (type == PgSelType.RAW) {
											InputStream objval = PgLobUtil.setRAW(ps, psParamIndex, maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
											objNeedClose.add(objval);
                                        } else if (type == PgSelType.BYTEA) {
                                            InputStream objval = PgLobUtil.setBlob(ps, psParamIndex, maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
											objNeedClose.add(objval);
                                        }
                                    } else if (obj instanceof HHMaskTool) {
                                        HHMaskTool maskTool = (HHMaskTool) obj;
                                        if (type == PgSelType.CLOB) {
                                            // The tool must know its source and target files
                                            // before mask is called; CLOB columns use the text
                                            // variant.
                                            maskTool.setClobFile(datFile, maskDatFile);
                                        } else {
                                            maskTool.setDataFile(datFile, maskDatFile);
                                        }
                                        String posTxt = maskTool.mask(field);
                                        tmp = posTxt.split("_");
                                        if (type == PgSelType.CLOB) {
                                            String objval = LobUtil.getStringFromFile(maskDatFile, Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
                                            ps.setObject(psParamIndex, nullStr(objval));
                                        } else if (type == PgSelType.RAW) {
											InputStream objval = PgLobUtil.setRAW(ps, psParamIndex, maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
											objNeedClose.add(objval);
                                        } else if (type == PgSelType.BYTEA) {
                                            InputStream objval = PgLobUtil.setBlob(ps, psParamIndex, maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
											objNeedClose.add(objval);
                                        }
                                    } else {
                                        // Any other tool masks the position text itself and binds
                                        // the result directly, without reading the data file.
                                        MaskTool maskTool = (MaskTool) obj;
                                        field = maskTool.mask(nullStr(field));
                                        ps.setObject(psParamIndex, field);
                                    }
                                } else {//不脱敏
                                    if (type == PgSelType.CLOB) {
                                        String txt = LobUtil.getStringFromFile(datFile, Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
                                        ps.setObject(psParamIndex, nullStr(txt));
                                    } else if (type == PgSelType.RAW) {
                                        InputStream is = PgLobUtil.setRAW(ps, psParamIndex, datFile.getAbsolutePath(), Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
										objNeedClose.add(is);
                                    } else if (type == PgSelType.BYTEA) {
                                        InputStream objval = PgLobUtil.setBlob(ps, psParamIndex, datFile.getAbsolutePath(), Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
										objNeedClose.add(objval);
                                    }
                                }
                            } else {
                                // An empty cell skips masking and type conversion and is bound as
                                // text through nullStr.
                                if (!StringUtils.isEmpty(field)) {
                                    //字段值脱敏,脱敏和哈希脱敏
                                    if (maskIndexObjMap.containsKey(j + 1)) {
                                        if (maskIndexObjMap.get(j + 1) instanceof HHMaskTool) {
                                            HHMaskTool maskTool = (HHMaskTool) maskIndexObjMap.get(j + 1);
                                            field = maskTool.mask(nullStr(field)) + "";
                                        } else {
                                            MaskTool maskTool = (MaskTool) maskIndexObjMap.get(j + 1);
                                            field = maskTool.mask(nullStr(field));
                                        }
                                    }
                                    // The HHobject carries a PostgreSQL type name so that the
                                    // value is sent as varbit, inet, uuid or json rather than as
                                    // plain text.
                                    HHobject hHobject = new HHobject();
                                    if (type == PgSelType.BIT) {
                                        hHobject.setType("varbit");
                                        hHobject.setValue(field);
                                        ps.setObject(psParamIndex, hHobject);
                                    } else if (type == PgSelType.INET) {
                                        hHobject.setType("inet");
                                        hHobject.setValue(field);
                                        ps.setObject(psParamIndex, hHobject);
                                    } else if (type == PgSelType.UUID) {
                                        hHobject.setType("uuid");
                                        hHobject.setValue(field);
                                        ps.setObject(psParamIndex, hHobject);
                                    } else if (type == PgSelType.ENUM) {//连接设了stringtype=unspecified,由数据库按列的枚举类型转换
                                        ps.setObject(psParamIndex, field);
                                    } else if (type == PgSelType.JSON) {
                                        hHobject.setType("json");
                                        hHobject.setValue(field);
                                        ps.setObject(psParamIndex, hHobject);
                                    } else if (type == PgSelType.MONEY) {
                                        ps.setObject(psParamIndex, field);
                                    } else if (type == PgSelType.ARRAY) {//暂时只支持INTEGER
                                        // For example "{1,2,3}" becomes Integer[]{1,2,3} and is
                                        // sent as an INTEGER array.
                                        Array array = conn.createArrayOf("INTEGER", resolveArray(field));
                                        ps.setArray(psParamIndex, array);
                                    } else if (type == PgSelType.NUMERIC) {
                                        // Text that does not parse as a number throws
                                        // NumberFormatException here, which ends this file's
                                        // import through the catch below.
                                        ps.setObject(psParamIndex, new BigDecimal(field));
                                    } else if (type == PgSelType.DOUBLE) {
                                        ps.setObject(psParamIndex, (Double.valueOf(field)));
                                    } else if (type == PgSelType.DATE || type == PgSelType.TIME || type == PgSelType.TIMESTAMP) {
                                    	// Dates and times are bound as text, because getInsertSQL
                                    	// wraps these placeholders in TO_TIMESTAMP with a fixed
                                    	// format.
                                    	ps.setObject(psParamIndex,field);
                                    } else if (type == PgSelType.NUMBER || type == PgSelType.INT8) {
                                        ps.setObject(psParamIndex, Long.valueOf(field));
                                    } else {
                                        ps.setObject(psParamIndex, nullStr(field));//null是"null"字符串
                                    }
                                } else {//null是"null"字符串
                                    ps.setObject(psParamIndex, nullStr(field));
                                }
                            }
                        }
                    }
                    ps.addBatch();
                }


                // With commmitLineNum 500 and 1203 rows, commits happen at rows 500 and 1000, and
                // the remaining 203 are committed after the loop because hasCommit is still true.
                currentRow++;
                if (currentRow % commmitLineNum == 0) {//批提交
                    doCommit();
                    hasCommit = false;
                } else {
                    hasCommit = true;
                }
                row = csvParser.nextRow();
            }
            if (receStop) {//接收到停止命令,不用提交,直接回滚
                conn.rollback();
                return;
            }
            if (hasCommit) {//若没有提交
                doCommit();
            }
            // The done marker makes the isDone check at the top return early if this file is
            // imported again.
            writeDoneStat();
            suc = true;
        } catch (Exception e) {
            if (commmitLineNum == 1) {//为1时打印出问题的csv文件行数
                StringBuffer sb = new StringBuffer();
                sb.append("SQL:\n");
                sb.append(insertSql + "\n");
                sb.append("LINE: ").append(currentRow).append("\n");
                // The row added here is the one that failed, since with one line per commit it is
                // also the only row in the batch.
                sb.append(row + "\n");
                sb.append(e.getMessage() + "\n");
                for (StackTraceElement s : e.getStackTrace()) {
                    sb.append(s.toString() + "\n");
                }
                info.addErr(sb.toString());
            } else {
                info.addErr(e);
            }
            e.printStackTrace();
        } finally {
            closeAll();
        }
    }

    /**
     * Swaps braces for brackets so PostgreSQL array text parses as JSON; "{1,2}" gives an Integer
     * array, while "{{1,2},{3}}" gives an Integer[][] of rows with their own lengths. An empty
     * "{}" takes the two-dimensional path and returns an empty Integer[0][].
     */
    private Object[] resolveArray(String field) {
        String arrStr = field.replace("{", "[").replace("}", "]");
        JsonArray jsonArray = Json.parse(arrStr).asArray();
        if (jsonArray.size() > 0 && !jsonArray.get(0).isArray()) {//一维数组
            Integer[] arr = new Integer[jsonArray.size()];
            for (int i = 0; i < jsonArray.size(); i++) {
                arr[i] = jsonArray.get(i).asInt();
            }
            return arr;
        }
        Integer[][] objArr = new Integer[jsonArray.size()][];
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonArray childArr = jsonArray.get(i).asArray();
            Integer[] tmpArr = new Integer[childArr.size()];
            for (int j = 0; j < childArr.size(); j++) {
                tmpArr[j] = childArr.get(j).asInt();
            }
            objArr[i] = tmpArr;
        }
        return objArr;
    }

    /**
     * null值字符串可能不同，预留一个方法
     *
     * @param str
     * @return
     */
    protected String nullStr(String str) {
        return str;
    }

}
