/*
 * Loads one exported CSV file into a SQL Server table through a batched prepared insert. First it
 * switches identity insert on for the table named by the CSV's parent directory and resumes from
 * the row count saved in the stat file. Each remaining row is then bound column by column,
 * applying mask tools and reading BLOB and CLOB bytes from the companion dat file (or its masked
 * copy) at the position text stored in the CSV cell. Batches are committed every commmitLineNum
 * rows; a stop request rolls back the open batch, and a completed run writes the done status.
 * Identity insert is switched off and resources are closed in the finally block.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.lob.OraLobUtil;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.base.DirNameUtil;
import com.hh.frame.dbmg.exp.data.seltype.SqlserverSelType;
import com.hh.frame.mask.LobMaskTool;
import com.hh.frame.mask.MaskTool;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 导入指定CSV文件数据
 *
 */
public class SqlServerImpCsv extends AbsImpCsv {

    public SqlServerImpCsv(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskMap, String insertSql, File statFile, int cmtLineNum) {
        super(conn, csv, dataTypes, maskMap, insertSql, statFile, cmtLineNum);
    }


    @Override
    protected void doImp() {
        // Identity insert must be on before any row is bound so that exported identity values can
        // be inserted as they are; the finally block switches it off again.
        setIdentityFlag(conn, true);
        CsvRow row = null;
        try {
            // A stat file holding the done marker means this file was finished in an earlier run,
            // so the method reports success without touching the table. Otherwise its text is the
            // number of rows already handled, and text that is not an integer makes
            // Integer.valueOf throw NumberFormatException, which the catch block records.
            if (statFile != null && statFile.exists()) {
                String stat = FileUtils.readFileToString(statFile, "UTF-8");
                if (isDone(stat)) {
                    suc = true;
                    return;
                } else {
                    currentRow = Integer.valueOf(stat);
                }
            }

            ps = conn.prepareStatement(insertSql);
            CsvReader csvReader = new CsvReader();
            csvParser = csvReader.parse(csv, StandardCharsets.UTF_8);
            // Reads currentRow+1 rows, so row ends on the zero-based row currentRow; for example,
            // a stat of 5 reads six rows and the loop below starts from the sixth.
            for (int i = 0; i < currentRow + 1; i++) {
                row = csvParser.nextRow();
            }
            //是否存在lob字段否则，不需要读原始dat文件
            for (Enum<?> dataType : dataTypes
            ) {
                SqlserverSelType type = (SqlserverSelType) dataType;
                if (type == SqlserverSelType.BLOB || type == SqlserverSelType.CLOB) {
                    // The dat file and its masked counterpart are located only when some column is
                    // a BLOB or CLOB, since only LOB cells point into them.
                    datFile = ExpFileUtil.getDat(csv);
                    maskDatFile = getMaskDatFile();
                    break;
                }
            }
            // hasCommit is true while rows have been counted since the last commit, which means a
            // final commit is still needed after the loop.
            boolean hasCommit = false;
            while (row != null && !receStop) {
                // Excluded rows, checked by one-based row number, are not added to the batch but
                // still advance currentRow and count toward the commit interval.
                if (!excludeCsvRowIndexs.contains(currentRow + 1)) {
                    // psParamIndex counts only columns that have a "?" in the insert SQL, so it
                    // falls behind j whenever a column is skipped or replaced by an expression
                    // without a placeholder.
                    int psParamIndex = 0;
                    // TIMESTAMP and COMPUTED columns have no placeholder (DEFAULT, or left out of
                    // the column list), so their cells are dropped without advancing psParamIndex.
                    for (int j = 0; j < dataTypes.size(); j++) {
                        String field = row.getField(j);
                        //逐列开始
                        SqlserverSelType type = (SqlserverSelType) dataTypes.get(j);
                        //默认导入时不管外来的数据, 直接丢弃外来的数据, 超前导入交给用户自己处理
                        if (type == SqlserverSelType.TIMESTAMP || type == SqlserverSelType.COMPUTED) {
                        } else {
                            //脱敏
                            if (maskIndexObjMap != null
                                    && maskIndexObjMap.get(j + 1) != null
                                    && maskIndexObjMap.get(j + 1) instanceof MaskTool) {//常规脱敏
                                MaskTool tool = (MaskTool) maskIndexObjMap.get(j + 1);
                                // An expression mask is written into the SQL text itself.
                                // mask("null") yields that expression, and only if it contains a
                                // "?" is the raw cell bound; after that the column is finished
                                // either way.
                                if (tool.getBuzType() == BuzType.expression) {
                                    String expValue = tool.mask("null");
                                    if(expValue.indexOf("?")!=-1) {
                                        psParamIndex++;
                                        ps.setObject(psParamIndex, field);
                                    }
                                    continue;
                                }else {
                                    psParamIndex++;
                                }
                            } else {
                                psParamIndex++;
                            }
                            //blob字段
                            if (type == SqlserverSelType.BLOB) {
                                // "____null" or a blank cell means SQL NULL. Otherwise the cell is
                                // a position text split on "_", and a second part of "0" binds an
                                // empty BLOB created by the connection instead of reading the dat
                                // file.
                                if ("____null".equals(field.trim()) || StringUtils.isBlank(field)) {
                                    Blob blob = null;
                                    ps.setBlob(psParamIndex, blob);
                                } else {
                                    String[] tmp = field.split("_");
                                    if (tmp[1].equals("0")) {
                                        Blob blob = conn.createBlob();
                                        ps.setBlob(psParamIndex, blob);
                                    } else {
                                        InputStream is = null;
                                        if (maskIndexObjMap.containsKey(j + 1)) {
                                            Object obj = maskIndexObjMap.get(j + 1);
                                            //对于lob列，MaskTool表示其他普通类型列的脱敏
                                            if (obj instanceof LobMaskTool) {
                                                LobMaskTool maskTool = (LobMaskTool) maskIndexObjMap.get(j + 1);
                                                // A LobMaskTool writes the masked bytes into
                                                // maskDatFile and returns their new position text,
                                                // which replaces the original one. A plain MaskTool
                                                // on a LOB column masks the cell text itself and
                                                // binds it as an object.
                                                String posTxt = maskTool.mask(datFile, maskDatFile, field);
                                                tmp = posTxt.split("_");
                                                is = OraLobUtil.setBlob(ps, psParamIndex, maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
                                                // The stream is kept in objNeedClose rather than
                                                // closed here, because JDBC reads stream parameters
                                                // when the batch executes.
                                                objNeedClose.add(is);
                                            } else {
                                                MaskTool maskTool = (MaskTool) maskIndexObjMap.get(j + 1);
                                                field = maskTool.mask(field);
                                                ps.setObject(psParamIndex, field);
                                            }

                                        } else {
                                            is = OraLobUtil.setBlob(ps, psParamIndex, datFile.getAbsolutePath(), Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
                                            objNeedClose.add(is);
                                        }
                                    }
                                }
                            } else if (type == SqlserverSelType.CLOB) {
                                // Follows the same null, zero-length and masking rules as the BLOB
                                // branch, but the position's second part is parsed as an int and
                                // the data is bound through a Reader.
                                if ("____null".equals(field.trim()) || StringUtils.isBlank(field)) {
                                    ps.setObject(psParamIndex, null);
                                } else {
                                    File datFile = ExpFileUtil.getDat(csv);
                                    String[] tmp = field.split("_");
                                    if (tmp[1].equals("0")) {
                                        Clob clob = conn.createClob();
                                        ps.setClob(psParamIndex, clob);
                                    } else {
                                        Reader reader = null;
                                        if (maskIndexObjMap.containsKey(j + 1)) {
                                            Object obj = maskIndexObjMap.get(j + 1);
                                            //对于lob列，MaskTool表示其他普通类型列的脱敏
                                            if (obj instanceof LobMaskTool) {
                                                LobMaskTool maskTool = (LobMaskTool) maskIndexObjMap.get(j + 1);
                                                String posTxt = maskTool.mask(datFile, maskDatFile, field);
                                                tmp = posTxt.split("_");
                                                reader = OraLobUtil.setClob(ps, psParamIndex, maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
                                                objNeedClose.add(reader);
                                            } else {
                                                MaskTool maskTool = (MaskTool) maskIndexObjMap.get(j + 1);
                                                field = maskTool.mask(field);
                                                ps.setObject(psParamIndex, field);
                                            }

                                        } else {
                                            reader = OraLobUtil.setClob(ps, psParamIndex, datFile.getAbsolutePath(), Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
                                            objNeedClose.add(reader);
                                        }
                                    }
                                }
                            } else if (type == SqlserverSelType.NUMERIC) {
                                // NUMERIC values go through BigDecimal so the exported digits keep
                                // their full precision; an empty cell is bound as an empty string
                                // rather than as NULL.
                                if (field == null || field.equals("____null")) {
                                    ps.setObject(psParamIndex, null);
                                } else {
                                    if (field.equals("")) {
                                        ps.setObject(psParamIndex, "");
                                    } else {
                                        ps.setBigDecimal(psParamIndex, new BigDecimal(field));
                                    }
                                }
                            } else {
                                //普通数据脱敏,不需要是lob类型
                                if (maskIndexObjMap.containsKey(j + 1)) {
                                    // Masking is skipped for blank cells and the null marker, so
                                    // NULL and empty values pass through unchanged.
                                    if (StringUtils.isNotBlank(field) && !field.equals("____null")) {
                                        MaskTool maskTool = (MaskTool) maskIndexObjMap.get(j + 1);
                                        field = maskTool.mask(field);
                                    }
                                }
                                if (field == null || field.equals("____null")) {
                                    ps.setObject(psParamIndex, null);
                                } else {
                                    if (field.equals("")) {
                                        ps.setObject(psParamIndex, "");
                                    } else {
                                        ps.setObject(psParamIndex, field);
                                    }
                                }
                            }
                        }
                    }
                    //逐列结束
                    ps.addBatch();
                }

                // The counter advances for every CSV row, excluded or not. For example, with
                // commmitLineNum 1000 and a start of 0, commits happen after rows 1000 and 2000,
                // and a 2500-row file leaves 500 rows for the final commit below.
                currentRow++;
                if (currentRow%commmitLineNum==0) {
                    doCommit();
                    hasCommit = false;
                }else{
                    hasCommit = true;
                }
                row = csvParser.nextRow();
            }

            // On a stop, the uncommitted batch is rolled back and no done status is written, so
            // this file is not marked finished; batches that were already committed stay in the
            // table.
            if (receStop) {
                conn.rollback();
                return;
            } else {
                if (hasCommit) {
                    doCommit();
                }
                // The done status is written only after the last commit, so the file is marked
                // finished only once all of its rows are committed.
                writeDoneStat();
                suc = true;
                return;
            }

        } catch (Exception e) {
            // With a commit interval of 1, each batch holds a single row, so the error can be tied
            // to one line: the SQL, the row number, the row and the full stack trace are recorded.
            // Larger intervals record only the exception, and suc is not set on this path.
            if (commmitLineNum ==1) {
                //详细信息
                StringBuffer sb =  new StringBuffer();
                sb.append("SQL:\n");
                sb.append(insertSql+"\n");
                sb.append("LINE: "+ currentRow+"\n");
                sb.append(row+"\n");
                sb.append(e.getMessage()+"\n");
                for (StackTraceElement s: e.getStackTrace()){
                    sb.append(s.toString()+"\n");
                }
                info.addErr(sb.toString());
            } else {
                //精简
                info.addErr(e);
            }
            e.printStackTrace();
            return;
        } finally {
            // Runs on every return, including the early one for an already finished file, so
            // identity insert is switched back off for this connection.
            setIdentityFlag(conn, false);
            closeAll();
        }
    }

    /**
     * Issues SET IDENTITY_INSERT for the table whose name comes from the CSV's parent directory,
     * doubling each double quote so the name stays one quoted identifier; for example, a"b becomes
     * "a""b". A failure, such as on a table without an identity column, is only logged as info, so
     * the import goes on.
     */
    private void setIdentityFlag(Connection conn, boolean isopen) {
        try {
            String onoff = "ON";
            if (!isopen) onoff = "OFF";
            String tabDirName = csv.getParentFile().getName();
            String tabName = DirNameUtil.toObjName(tabDirName);
            String sql = "set identity_insert \"" + tabName.replaceAll("\"", "\"\"") + "\" " + onoff + " ;";
            SqlExeUtil.executeUpdate(conn, sql);
        } catch (Exception e) {
            info.addInfo(e.getMessage());
        }
    }

}
