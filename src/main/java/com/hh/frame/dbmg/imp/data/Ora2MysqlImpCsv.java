package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.util.db.lob.OraLobUtil;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.exp.data.seltype.MysqlSelType;
import com.hh.frame.mask.HHMaskTool;
import com.hh.frame.mask.LobMaskTool;
import com.hh.frame.mask.MaskTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class Ora2MysqlImpCsv  extends MysqlImpCsv{

	public Ora2MysqlImpCsv(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskMap,
			String insertSql, File statFile, int cmtLineNum) {
		super(conn, csv, dataTypes, maskMap, insertSql, statFile, cmtLineNum);
	}

	/** 导入单线程执行方法 */
	@Override
	protected void doImp() {

		// csv中的一行
		CsvRow row = null;
		try {

			// 如果状态文件存在, 需要写入currentRow(已执行的行数)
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
			csvParser = csvReader.parse(this.csv,StandardCharsets.UTF_8);

			// 跳过currentRow行
			for (int i = 0; i < this.currentRow + 1; i++) {
				row = csvParser.nextRow();
			}

			for(Enum<?> dataType : dataTypes){
				MysqlSelType type = (MysqlSelType) dataType;
				if (type == MysqlSelType.BLOB || type == MysqlSelType.GEOMETRY) {
					datFile = ExpFileUtil.getDat(csv);
					maskDatFile = getMaskDatFile();
					break;
				}
			}

			String field;// 字段值
			MysqlSelType type;
			boolean hasCommit = false;// 是否有未提交的数据
			while (row != null) {// 循环每行
				if(receStop) break;

				// 排除掉非法的CSV行
				if (excludeCsvRowIndexs.contains(currentRow + 1)) {
					currentRow = currentRow + 1;
					if(currentRow % this.commmitLineNum==0){
						doCommit();
						hasCommit = false;
					}else{
						hasCommit = true;
					}
					row = csvParser.nextRow();
					continue;
				}

				int psParamIndex = 0;// 绑定参数的下标
				for (int j = 0; j < dataTypes.size(); j++) {
					field = row.getField(j);// 获取每个字段

					// 特殊掩码
					if (maskIndexObjMap != null && maskIndexObjMap.get(j + 1) != null && (maskIndexObjMap.get(j + 1) instanceof MaskTool)) {
							MaskTool tool = (MaskTool) maskIndexObjMap.get(j + 1);
							if (tool.getBuzType()== BuzType.expression){
								String expValue = tool.mask("null");
								if(expValue.indexOf("?")!=-1){
									psParamIndex++;
									ps.setObject(psParamIndex, field);
								}
								continue;
							}else{
								psParamIndex++;
							}
						} else {
							psParamIndex++;
						}

					type = (MysqlSelType) dataTypes.get(j);

					if ("____null".equals(field.trim()) || field.equals("")) {
						ps.setObject(psParamIndex, null);
						continue;
					}

					if (type == MysqlSelType.BLOB) {
						String[] tmp = field.split("_");
						if (tmp[1].equals("0")) {// 空的BLOB
							ByteArrayInputStream bis = new ByteArrayInputStream("".getBytes());
							ps.setBinaryStream(psParamIndex, bis, 0);
							objNeedClose.add(bis);
							continue;
						}
						InputStream is = null;
						// 掩码替换
						if (maskIndexObjMap.containsKey(j + 1)) {
							Object obj = maskIndexObjMap.get(j + 1);
							if(obj instanceof LobMaskTool){
								LobMaskTool maskTool = (LobMaskTool) obj;

								String posTxt = maskTool.mask(datFile, maskDatFile, field);
								tmp = posTxt.split("_");

								is = OraLobUtil.setBlob(ps, psParamIndex, maskDatFile.getAbsolutePath(),
										Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
								objNeedClose.add(is);
							}else{
								MaskTool maskTool = (MaskTool) maskIndexObjMap.get(j + 1);
								field = maskTool.mask(field);
								ps.setObject(psParamIndex, field);
							}
						} else {
							is = OraLobUtil.setBlob(ps, psParamIndex, datFile.getAbsolutePath(),
									Long.valueOf(tmp[0]), Long.valueOf(tmp[1]));
							objNeedClose.add(is);
						}
					} else if (type == MysqlSelType.TEXT) {
						String[] tmp = field.split("_");
						if (tmp[1].equals("0")) {// 空的CLOB
							ps.setObject(psParamIndex, "");
							continue;
						}
						// 掩码替换
						Reader reader = null;
						if (maskIndexObjMap.containsKey(j + 1)) {
							Object obj = maskIndexObjMap.get(j + 1);
							if (obj instanceof LobMaskTool) {
								LobMaskTool maskTool = (LobMaskTool) maskIndexObjMap.get(j + 1);
								String posTxt = maskTool.mask(datFile, maskDatFile, field);
								tmp = posTxt.split("_");
								reader = OraLobUtil.setClob(ps, psParamIndex, maskDatFile.getAbsolutePath(),
										Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
								objNeedClose.add(reader);
							} else if (obj instanceof HHMaskTool) {
								HHMaskTool maskTool = (HHMaskTool) maskIndexObjMap.get(j + 1);
								maskTool.setClobFile(datFile, maskDatFile);
								String posTxt = maskTool.mask(field);
								tmp = posTxt.split("_");
								reader = OraLobUtil.setClob(ps, psParamIndex, maskDatFile.getAbsolutePath(),
										Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
								objNeedClose.add(reader);
							} else {
								MaskTool maskTool = (MaskTool) maskIndexObjMap.get(j + 1);
								field = maskTool.mask(field);
								ps.setObject(psParamIndex, field);
							}
						} else {
							reader = OraLobUtil.setClob(ps, psParamIndex, datFile.getAbsolutePath(),
									Long.valueOf(tmp[0]), Integer.valueOf(tmp[1]));
							objNeedClose.add(reader);
						}
					}else if (type == MysqlSelType.GEOMETRY) {
						RandomAccessFile raf = new RandomAccessFile(datFile, "r");
                        try {
                            String[] tmp = field.split("_");
                            long begin = Long.valueOf(tmp[0]);
                            int len = Integer.valueOf(tmp[1]);
                            byte[] bytes = new byte[len];
                            raf.seek(begin);
                            raf.read(bytes);
                            ps.setBytes(psParamIndex,bytes);
                        } finally {
                            raf.close();
                        }
					}else if(type == MysqlSelType.BIT) {
					    ps.setString(psParamIndex, "B'" + field + "'");
					    ps.setBytes(psParamIndex,str2Bytes(field));
					}else {

						// 掩码替换
						if (maskIndexObjMap.containsKey(j + 1)) {
							MaskTool maskTool = (MaskTool) maskIndexObjMap.get(j + 1);
							field = maskTool.mask(field);
						}
						ps.setObject(psParamIndex, nullStr(field));
					}

				}

				ps.addBatch();
				currentRow = currentRow + 1;
				
				if (this.currentRow % this.commmitLineNum == 0) {
					doCommit();
					hasCommit = false;
				}else{
					hasCommit = true;
				}
				
				row = csvParser.nextRow();
			}
			
			if(receStop){
				conn.rollback();
				return;
			}

			// 提交剩余的
			if (hasCommit) {
				doCommit();
			}

			// 写入完成状态文件
			writeDoneStat();

		
			suc = true;
		} catch (Exception e) {

			if (this.commmitLineNum == 1) {
				StringBuffer sb = new StringBuffer();
				sb.append("SQL:\n");
				sb.append(insertSql + "\n");
				sb.append("LINE: ").append(currentRow).append("\n");
				sb.append(String.valueOf(row) + "\n");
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
			closeAll();//关闭链接及流等
		}
	}


    /** 将二进制位字符串按每8位转换为字节数组 */
    private byte[] str2Bytes(String s){
        int len = s.length()/8;
        byte[] bytes = new byte[len];
        for(int i = 0 ;i< len;i++){
            String tmp = s.substring(i * 8, i * 8 + 8);
            int value;
            if(tmp.charAt(0) == '0'){
                value = Integer.parseInt(tmp,2);
            }else{
                value = Integer.parseInt(tmp,2) - 256;
            }
            bytes[i] = (byte)value;
        }
        return bytes;
    }

	@Override
	protected String nullStr(String str){
		if(str.equals("")){
			return null;
		}
		if(str.indexOf(0) != -1){
			str = str.replace('\u0000',' ');
		}
		return str;
	}
}
