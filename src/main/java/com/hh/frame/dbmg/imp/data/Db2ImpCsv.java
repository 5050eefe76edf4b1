/*
 * Imports one CSV data file into a DB2 table through a batched prepared insert and runs as the
 * body of an import thread. It resumes from a row count saved in the status file. Each CSV field
 * is bound to the next placeholder, and BLOB and CLOB values are read by position from a companion
 * data file, optionally through a masking tool. doCommit is called every commmitLineNum rows. A
 * stop request rolls back; a finished run commits the remainder, writes a done status and sets
 * suc.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.util.db.lob.OraLobUtil;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.exp.data.seltype.Db2SelType;
import com.hh.frame.mask.HHMaskTool;
import com.hh.frame.mask.LobMaskTool;
import com.hh.frame.mask.MaskTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class Db2ImpCsv extends AbsImpCsv{
	
	public Db2ImpCsv(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskMap, String insertSql, File statFile, int cmtLineNum) {
		super(conn, csv, dataTypes, maskMap, insertSql, statFile, cmtLineNum);
	}
	@Override
	protected void doImp() {
		CsvRow row = null;
		try {
			// An existing status file holds either a done marker or the number of rows already
			// imported, so a rerun either ends at once or resumes from that count.
			if(statFile!=null && statFile.exists()){
				String stat = FileUtils.readFileToString(statFile, "UTF-8");
				if(isDone(stat)){
					suc = true;
					return;
				}else{
					currentRow = Integer.valueOf(stat);
				}
			}
			ps = conn.prepareStatement(insertSql);
			CsvReader csvReader = new CsvReader();
			csvParser = csvReader.parse(csv, StandardCharsets.UTF_8);	
			
			// Reads currentRow+1 rows so that row ends on the first row not yet imported: with a
			// saved count of 5, nextRow runs six times and lands on row index 5.
			for(int i=0;i<currentRow+1;i++){
				row = csvParser.nextRow();
			}
			// The LOB data file and its masked counterpart are resolved only when some column is
			// BLOB or CLOB.
			for(Enum<?> dataType : dataTypes){
				Db2SelType type = (Db2SelType)dataType;
				if(type == Db2SelType.BLOB || type == Db2SelType.CLOB){
					datFile = ExpFileUtil.getDat(csv);
					maskDatFile = getMaskDatFile();
					break;
				}
			}
			boolean hasCommit = false;
			while(row!=null && !receStop){
				// excludeCsvRowIndexs is 1-based, hence currentRow+1; an excluded row is neither
				// bound nor batched but still advances currentRow and the commit count.
				if(!excludeCsvRowIndexs.contains(currentRow+1)){
					// psParamIndex counts placeholders, not columns: GENERATED columns become
					// DEFAULT in the insert and take no parameter, so the two indexes can differ.
					int psParamIndex = 0;
					for(int j=0;j<dataTypes.size();j++){
						String field = row.getField(j);
						Db2SelType type = (Db2SelType)dataTypes.get(j);
						if(type==Db2SelType.GENERATED){
							continue;
						}
						// Mask keys are 1-based column numbers. An expression mask puts its own
						// SQL text in place of the placeholder, and mask("null") renders that text
						// only to check whether it still holds a ? that needs the raw field.
						if(maskIndexObjMap!=null && maskIndexObjMap.get(j+1)!=null && maskIndexObjMap.get(j+1) instanceof MaskTool){
							MaskTool tool = (MaskTool) maskIndexObjMap.get(j+1);
							if(tool.getBuzType() == BuzType.expression){
								String expValue = tool.mask("null");
								if(expValue.indexOf("?")!=-1){
									psParamIndex++;
									ps.setObject(psParamIndex, field);
								}
								continue;
							}else{
								psParamIndex++;
							}
						}else{
							psParamIndex++;
						}
						
						// "____null" marks SQL NULL, kept apart from an empty field, which binds
						// an empty string.
						if(field.equals("____null")){
							ps.setObject(psParamIndex, null);
						}else if(field.equals("")){
							ps.setObject(psParamIndex, "");
						}else if(type == Db2SelType.BLOB){
							// A BLOB field is an offset_length position in the data file; a length
							// of 0, as in "120_0", binds an empty stream without reading the file.
							String [] tmp = field.split("_");
							if(tmp[1].equals("0")){
								ByteArrayInputStream bis = new ByteArrayInputStream("".getBytes());
								ps.setBinaryStream(psParamIndex,bis,0);
								objNeedClose.add(bis);
							}else{
								InputStream is = null;
								if(maskIndexObjMap.containsKey(j+1)){
									Object obj = maskIndexObjMap.get(j+1);
									if(obj instanceof LobMaskTool){	//脱敏
										LobMaskTool maskTool = (LobMaskTool)obj;
										// The LOB mask writes masked bytes into maskDatFile and
										// returns their new offset_length, which replaces the
										// original position.
										String posTxt = maskTool.mask(datFile,maskDatFile,field);
										tmp = posTxt.split("_");
										is = OraLobUtil.setBlob(ps, psParamIndex,maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
										// Bound streams must stay open until the batch runs, so
										// they are kept for closeAll.
										objNeedClose.add(is);
									}else{
										MaskTool maskTool = (MaskTool)maskIndexObjMap.get(j+1);
										field = maskTool.mask(field);
										ps.setObject(psParamIndex, field);
									}
								}else{ //不脱敏
									is = OraLobUtil.setBlob(ps, psParamIndex,  datFile.getAbsolutePath(), Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
									objNeedClose.add(is);
								}
							}
						}else if(type == Db2SelType.CLOB){
							if(StringUtils.isBlank(field)){
								ps.setObject(psParamIndex, null);
								continue;
							}
							String [] tmp = field.split("_");
							if(tmp[1].equals("0")){
								Clob clob = conn.createClob();
								ps.setClob(psParamIndex, clob);
							}else{
								Reader reader = null;
								if(maskIndexObjMap.containsKey(j+1)){
									Object obj = maskIndexObjMap.get(j+1);
									if(obj instanceof LobMaskTool){	//脱敏
										LobMaskTool maskTool = (LobMaskTool)maskIndexObjMap.get(j+1);
										String posTxt = maskTool.mask(datFile,maskDatFile,field);
										tmp = posTxt.split("_");
										reader = OraLobUtil.setClob(ps, psParamIndex,maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
										objNeedClose.add(reader);
									}else if(obj instanceof HHMaskTool){
										@SuppressWarnings("resource")
										HHMaskTool maskTool = (HHMaskTool)maskIndexObjMap.get(j+1);
										// Both files must be set before mask so the masked text
										// lands in maskDatFile and its position comes back.
										maskTool.setClobFile(datFile, maskDatFile);
										String posTxt = maskTool.mask(field);
										tmp = posTxt.split("_");
										reader = OraLobUtil.setClob(ps, psParamIndex,maskDatFile.getAbsolutePath(), Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
										objNeedClose.add(reader);
									}else{
										MaskTool maskTool = (MaskTool)maskIndexObjMap.get(j+1);
										field = maskTool.mask(field);
										ps.setObject(psParamIndex, field);
									}
								}else{ //不脱敏
									reader = OraLobUtil.setClob(ps, psParamIndex, datFile.getAbsolutePath(), Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
									objNeedClose.add(reader);
								}
							}
						}else{
							if(maskIndexObjMap.containsKey(j+1)){
								MaskTool maskTool = (MaskTool)maskIndexObjMap.get(j+1);
								field = maskTool.mask(field);
							}
							ps.setString(psParamIndex, nullStr(field));
						}
					}
					ps.addBatch();
				}
				currentRow++;
				// hasCommit stays true while rows since the last doCommit are pending; with
				// commmitLineNum 100, rows 101 to 150 leave it true, so the tail is committed
				// after the loop.
				if(currentRow%commmitLineNum==0){
					doCommit();
					hasCommit = false;
				}else{
					hasCommit = true;
				}
				row = csvParser.nextRow();
			}
			
			// A stop rolls back the uncommitted rows and skips writeDoneStat, so the status file
			// is not marked done.
			if(receStop){
				conn.rollback();
				return;
			}
			if(hasCommit){
				doCommit();
			}
			writeDoneStat();
			suc = true;
			
		} catch (Exception e) {
			// With one row per commit the failing row is exact, so the SQL, row number, row
			// content and stack trace are recorded; otherwise only the exception is.
			if(commmitLineNum==1){
				StringBuffer sb = new StringBuffer();
				sb.append("SQL:\n");
				sb.append(insertSql+"\n");
				sb.append("LINE: ").append(currentRow).append("\n");
				sb.append(row+"\n");
				sb.append(e.getMessage()+"\n");
				for(StackTraceElement s : e.getStackTrace()){
					sb.append(s.toString()+"\n");
				}
				info.addErr(sb.toString());
			}else{
				info.addErr(e);
			}
			e.printStackTrace();
		}finally{
			closeAll();
		}
	}
	/**
	 * Hook applied to plain column values before setString; here it returns them unchanged.
	 */
	protected String nullStr(String value){
		return value;
	}
	

}
