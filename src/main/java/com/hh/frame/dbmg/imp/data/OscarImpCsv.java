/*
 * Imports one CSV file into an Oscar table through a single prepared insert, and runs as a thread
 * started by the import tool. doImp resumes from a row count kept in a status file, reads the
 * remaining CSV rows and binds each column according to its OscarSelType and mask policy. Each row
 * goes into a JDBC batch, and doCommit is called each time the row count reaches a multiple of
 * commmitLineNum. BLOB, BYTEA and CLOB fields hold an offset_length reference into a dat file
 * beside the CSV, or into the mask dat file when maskValue has rewritten that reference. A stop
 * request rolls back the open transaction, while normal completion commits the remainder and
 * writes the done status.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.util.db.lob.LobUtil;
import com.hh.frame.common.util.db.lob.OscarLobUtil;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.exp.data.seltype.OscarSelType;
import com.hh.frame.mask.HHMaskTool;
import com.hh.frame.mask.LobMaskTool;
import com.hh.frame.mask.MaskTool;
import com.oscar.jdbc.OscarJdbc2Connection;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class OscarImpCsv extends AbsImpCsv {

    /**
     * Returns the value unchanged; doImp and maskValue pass plain field text and CLOB strings
     * through it before binding.
     */
    protected String nullStr(String value) {
        return value;
    }

    public OscarImpCsv(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskMap, String insertSql, File statFile, int cmtLineNum) {
        super(conn, csv, dataTypes, maskMap, insertSql, statFile, cmtLineNum);
    }

    @Override
    protected void doImp() {
        // Declared outside the try so the catch block can include the row being processed in its
        // error report.
        CsvRow row = null;
        try {
            // If isDone accepts the status text, the file counts as already imported and nothing
            // runs; otherwise the text must be the number of data rows already passed, or
            // Integer.valueOf throws into the catch.
            if (statFile != null && statFile.exists()) {
                String stat = FileUtils.readFileToString(statFile, "UTF-8");
                if (isDone(stat)) {
                    suc = true;
                    return;
                }
                currentRow = Integer.valueOf(stat);
            }
            ps = conn.prepareStatement(insertSql);
            CsvReader csvReader = new CsvReader();
            csvParser = csvReader.parse(csv, StandardCharsets.UTF_8);
            // skip the header and the rows already imported
            for (int i = 0; i < (currentRow + 1); i++) {
                row = csvParser.nextRow();
            }
            // The dat and mask dat files are resolved only when at least one column is BLOB, CLOB
            // or BYTEA, and they are shared by all rows of the file.
            for (Enum<?> dataType : dataTypes) {
                OscarSelType type = (OscarSelType) dataType;
                if (type == OscarSelType.BLOB || type == OscarSelType.CLOB|| type==OscarSelType.BYTEA) {
                    // lob values are stored in the dat file beside the csv
                    datFile = ExpFileUtil.getDat(csv);
                    maskDatFile = getMaskDatFile();
                    break;
                }
            }
            // True while rows have been counted since the last commit, so that after the loop only
            // an uncommitted tail triggers one more doCommit.
            boolean hasCommit = false;
            while (row != null && !receStop) {
                // Exclusions use 1-based data-row numbers; currentRow counts rows already passed,
                // so the row in hand is currentRow + 1.
                if (!excludeCsvRowIndexs.contains(currentRow + 1)) {
                    // Counts placeholders bound so far; it falls behind j whenever an expression
                    // mask has no placeholder of its own.
                    int psParamIndex = 0;
                    for (int j = 0; j < dataTypes.size(); j++) {
                        String field = row.getField(j);
                        if (maskIndexObjMap != null && maskIndexObjMap.get(j + 1) != null && maskIndexObjMap.get(j + 1) instanceof MaskTool) {
                            MaskTool tool = (MaskTool) maskIndexObjMap.get(j + 1);
                            if (tool.getBuzType() == BuzType.expression) {
                                // the expression is already part of the insert sql; bind only if it has a placeholder
                                String expValue = tool.mask("null");
                                if (expValue.indexOf("?") != -1) {
                                    psParamIndex++;
                                    ps.setObject(psParamIndex, field);
                                }
                                continue;
                            }
                            psParamIndex++;
                        } else {
                            psParamIndex++;
                        }
                        // A field equal to the ____null marker after trimming binds SQL NULL, and
                        // the pending batch is executed first; field must be non-null here because
                        // trim is called on it.
                        if ("____null".equals(field.trim())) {
                            ps.executeBatch();
                            ps.setObject(psParamIndex, null);
                        } else {
                            boolean isMask = maskIndexObjMap.containsKey(j + 1);
                            String text = "";
                            Object obj = null;
                            // maskValue runs before the type dispatch, so text holds either masked
                            // plain text or, for LOB and HH masks, a new offset_length into the
                            // mask dat file.
                            if (isMask) {
                                obj = maskIndexObjMap.get(j + 1);
                                text = maskValue(obj, field, dataTypes.get(j) == OscarSelType.CLOB);
                            }
                            OscarSelType type = (OscarSelType) dataTypes.get(j);
                            if (type == OscarSelType.BLOB || type ==OscarSelType.BYTEA) {
                                if (!StringUtils.isBlank(field)) {
                                    // lob fields hold "offset_length" into the dat file
                                    String tmp[] = field.split("_");
                                    // A zero length means an empty LOB: "1024_0" binds an empty
                                    // Blob created by the Oscar connection, and its offset is
                                    // ignored.
                                    if (tmp[1].equals("0")) {
                                        Blob blob = ((OscarJdbc2Connection) conn).createBlob();
                                        ps.setBlob(psParamIndex, blob);
                                    } else {
                                        InputStream is = null;
                                        if (isMask) {
                                            if (obj instanceof LobMaskTool) {
                                                // The reference is taken from the masked text, so
                                                // the bytes are streamed from the mask dat file; the
                                                // stream is added to objNeedClose rather than closed
                                                // here.
                                                tmp = text.split("_");
                                                is = OscarLobUtil.setBlob(ps, psParamIndex, maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
                                                objNeedClose.add(is);
                                            } else if (obj instanceof HHMaskTool) {
                                                tmp = text.split("_");
                                                is = OscarLobUtil.setBlob(ps, psParamIndex, maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
                                                objNeedClose.add(is);
                                            } else {
                                                // Any other mask type binds its masked text directly
                                                // in place of the LOB content.
                                                field = text;
                                                ps.setObject(psParamIndex, field);
                                            }
                                        } else {
                                            is = OscarLobUtil.setBlob(ps, psParamIndex, datFile.getAbsolutePath(), Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
                                            objNeedClose.add(is);
                                        }
                                    }
                                } else {
                                    // A blank field binds NULL, which differs from "x_0", which
                                    // binds an empty Blob.
                                    ps.setObject(psParamIndex, null);
                                }
                            } else if (type == OscarSelType.CLOB) {
                                if (!StringUtils.isBlank(field)) {
                                    String[] tmp = field.split("_");
                                    if (tmp[1].equals("0")) {
                                        // A zero-length CLOB binds an empty string rather than
                                        // NULL.
                                        ps.setObject(psParamIndex, "");
                                    } else {
                                        if (isMask) {
                                            if (obj instanceof LobMaskTool) {
                                                tmp = text.split("_");
                                                // CLOB content is read into a String from the mask
                                                // dat file at the masked offset and length before it
                                                // is bound.
                                                String objval = LobUtil.getStringFromFile(maskDatFile, Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
                                                ps.setObject(psParamIndex, nullStr(objval));
                                            } else if (obj instanceof HHMaskTool) {
                                                tmp = text.split("_");
                                                String objval = LobUtil.getStringFromFile(maskDatFile, Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
                                                ps.setObject(psParamIndex, nullStr(objval));
                                            } else {
                                                field = text;
                                                ps.setObject(psParamIndex, field);
                                            }
                                        } else {
                                            // For an unmasked CLOB, "0_300" reads 300 characters'
                                            // worth of the dat file starting at offset 0.
                                            String txt = LobUtil.getStringFromFile(datFile, Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
                                            ps.setObject(psParamIndex, nullStr(txt));
                                        }
                                    }
                                } else {
                                    ps.setObject(psParamIndex, null);
                                }
                            } else {
                                // For non-LOB columns, any mask replaces the field with its masked
                                // text before binding.
                                if (isMask) {
                                    field = text;
                                }
                                // TIME, DATE, INTERVAL and TIMESTAMP values are sent with
                                // setString in their CSV text form; every other type goes through
                                // setObject after nullStr.
                                switch (type) {
                                case TIME:
                                    ps.setString(psParamIndex, field);
                                    break;
                                case DATE:
                                    ps.setString(psParamIndex, field);
                                    break;
                                case INTERVAL:
                                    ps.setString(psParamIndex, field);
                                    break;
                                case TIMESTAMP:
                                    ps.setString(psParamIndex, field);
                                    break;
                                default:
                                    ps.setObject(psParamIndex, nullStr(field));
                                    break;
                                }
                            }
                        }
                    }
                    // The row joins the batch only after all of its columns are bound; excluded
                    // rows never reach this point.
                    ps.addBatch();
                }
                // currentRow advances for every row read, excluded or not. For example, with
                // commmitLineNum 500, doCommit runs after rows 500 and 1000, and a tail of 230
                // rows is committed after the loop.
                currentRow++;
                if (currentRow % commmitLineNum == 0) {
                    doCommit();
                    hasCommit = false;
                } else {
                    hasCommit = true;
                }
                row = csvParser.nextRow();
            }
            // On a stop, rows added since the last commit are rolled back, and neither the done
            // status nor suc is set.
            if (receStop) {
                conn.rollback();
            } else {
                if (hasCommit) {
                    doCommit();
                }
                writeDoneStat();
                suc = true;
            }
        } catch (Exception e) {
            // Any exception, such as a malformed offset_length, a bad status text or a failed
            // insert, ends the import of the whole file; closeAll still runs in the finally block.
            if (commmitLineNum == 1) {
                // committing row by row: report the failing row in detail
                StringBuffer sb = new StringBuffer();
                sb.append("SQL:\n");
                sb.append(insertSql + "\n");
                sb.append("LINE: ").append(currentRow).append("\n");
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
     * Returns the masked text to bind. A LobMaskTool copies from datFile to maskDatFile and
     * returns the new position. An HHMaskTool is first pointed at both files, as CLOB or data
     * files. Any other object is treated as a plain MaskTool applied to the field.
     */
    protected String maskValue(Object obj, String field, boolean clob) throws Exception {
        String posTxt;
        if (obj instanceof LobMaskTool) {
            LobMaskTool maskTool = (LobMaskTool) obj;
            posTxt = maskTool.mask(datFile, maskDatFile, field);
        } else if (obj instanceof HHMaskTool) {
            HHMaskTool maskTool = (HHMaskTool) obj;
            if (clob) {
                maskTool.setClobFile(datFile, maskDatFile);
            } else {
                maskTool.setDataFile(datFile, maskDatFile);
            }
            posTxt = maskTool.mask(field);
        } else {
            MaskTool maskTool = (MaskTool) obj;
            posTxt = maskTool.mask(nullStr(field));
        }
        return posTxt;
    }

}
