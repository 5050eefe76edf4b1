/*
 * Turns each exported row into a SQL statement by filling a template. appendField converts a raw
 * value into a SQL literal stored under its field name. endLine renders the template with those
 * values, adds the statement to a buffer and clears the values for the next row. The buffer is
 * appended to the file set by initWriterFile every 100 rows and on close, so initWriterFile must
 * come first. When the template holds a ${__N} placeholder, each row also gets a running number.
 */
package com.hh.frame.dbmg.exp.data.wr;

import com.hh.frame.common.util.TemplateUtil;
import com.hh.frame.dbmg.exp.data.seltype.DmSelType;
import com.hh.frame.dbmg.exp.data.seltype.KingbaseSelType;
import com.hh.frame.dbmg.exp.data.seltype.MongoSelType;
import com.hh.frame.dbmg.exp.data.seltype.MysqlSelType;
import com.hh.frame.dbmg.exp.data.seltype.OraSelType;
import com.hh.frame.dbmg.exp.data.seltype.OscarSelType;
import com.hh.frame.dbmg.exp.data.seltype.PgSelType;
import com.hh.frame.dbobj2.DataUtil;
import com.hh.frame.parser.AbsStmt;
import com.hh.frame.parser.ParserUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class Data2InsertWriter extends AbsDataWriter {

    private StringBuffer insert=new StringBuffer();
    private int nStart=1;
    private int nStep=1;
    private Integer nCur =1;

    /**
     * Values of the row being built, keyed by field name; a repeated name overwrites the earlier
     * value, and endLine empties the map.
     */
    private LinkedHashMap<String, Object> valMap=new LinkedHashMap<>();
    private long lineIndex=0L;
    private String insertVm;

    private boolean isHas__N=false;
    private File insertFile;

    public Data2InsertWriter(String insertVm) {
        this.insertVm = insertVm;
        String __N_REG="\\$\\{(\\s)*__N(\\s)*}";
        // The placeholder may have spaces inside the braces, as in ${ __N }; more than one piece
        // after splitting means the template contains it.
        String[] __NPointArr = insertVm.split(__N_REG);
        if(__NPointArr.length>1)isHas__N=true;
    }


    public void setnStart(int nStart) {
        this.nStart = nStart;
    }

    public void setnStep(int nStep) {
        this.nStep = nStep;
    }

    @Override
    public void appendField(String fieldName, Enum<?> fieldType, String fieldVal) throws Exception {

        if (fieldVal == null){
            valMap.put(fieldName, "null");
        }else if (fieldVal.equals("____null")){
            valMap.put(fieldName, "null");
        }else{
            try {
                if (fieldType instanceof MysqlSelType) {
                    // One backslash becomes two, so a\b ends up as 'a\\b' once quoted below.
                    fieldVal = fieldVal.replaceAll("\\\\", "\\\\\\\\");
                }
                // Oracle date and time types are wrapped as Timestamp '<value>' and skip the quote
                // escaping below.
                if (fieldType instanceof OraSelType && (fieldType == OraSelType.DATE || fieldType == OraSelType.TIME || fieldType == OraSelType.TIME_ZONE_LOCAL || fieldType == OraSelType.TIME_ZONE)) {

                    valMap.put(fieldName, "Timestamp '" + fieldVal + "'");
                    return;
                }
                if(fieldType ==PgSelType.BIT || fieldType ==OscarSelType.BIT || fieldType ==KingbaseSelType.BIT){
                    valMap.put(fieldName,"b'"+fieldVal+"'");
                    return;
                }
                // For DM types, interval expressions and the word false are written as they are
                // rather than quoted.
                if(fieldType instanceof DmSelType) {
                    if (fieldVal.startsWith("INTERVAL ") || fieldVal.equals("false")) {
                        valMap.put(fieldName, fieldVal);
                        return;
                    }
                }


                if (fieldType instanceof MongoSelType) {
                    valMap.put(fieldName, fieldVal);
                }else {
                    // Values that parse as a BigDecimal, such as 12.5 or 1e3, stay unquoted;
                    // anything else throws and falls to the catch, so O'Brien becomes 'O''Brien'.
                    new BigDecimal(fieldVal);
                    // 如果全部是数字的话
                    valMap.put(fieldName,fieldVal);
                    // 出现下面的异常表示不是数字
                }

            }catch (Exception e) {
                //非数字按字符串处理，单引号需转义
                valMap.put(fieldName, "'" + fieldVal.replaceAll("'", "''") + "'");
                return;
            }
        }
    }

    @Override
    public void endLine() throws Exception {
        String newVm=insertVm;
        if(isHas__N){
            // nCur starts at 1 whatever nStart is, and with nStep 2 rows get 1, 3, 5 and so on;
            // nStart is used only when the counter is reset.
            newVm = DataUtil.setVmNumValue(insertVm, nCur);
            nCur +=nStep;
            if(nCur.compareTo(Integer.MAX_VALUE)>0){
                nCur =nStart;
            }
        }
        String sql = TemplateUtil.strVm2str(valMap,newVm);

        insert.append(sql).append("\n");
        valMap.clear();
        // lineIndex counts every row, so rows 100, 200 and so on trigger a write that appends to
        // the file rather than replacing it.
        if((++lineIndex) %100 ==0){
            //每100条做一次更新
            FileUtils.writeStringToFile(this.insertFile,insert.toString(),"utf-8",true);
            insert.setLength(0);
        }
    }

    @Override
    public void close() throws Exception {
        if(insert.length()>0){
            FileUtils.writeStringToFile(this.insertFile,insert.toString(),"utf-8",true);
            insert.setLength(0);
        }
    }

    @Override
    public void initWriterFile(File file) throws IOException {
        this.insertFile = file;
    }


    @Override
    public void appendLines(File dataFile,long lines) throws Exception {
        // Reads the whole file, splits it into statements and copies the first lines of them, each
        // with a trailing semicolon; the file must hold at least that many statements or get
        // throws. Anything already buffered by endLine is written out in the same call.
        String insertSqlStr = FileUtils.readFileToString(dataFile, "utf-8");
        List<AbsStmt> stmtList=ParserUtil.getOraStmts(insertSqlStr);
        for (int i = 0; i < lines; i++) {
            insert.append(stmtList.get(i).toString()).append(";\n");
        }
        if(insert.length()>0){
            FileUtils.writeStringToFile(this.insertFile,insert.toString(),"utf-8",true);
            insert.setLength(0);
        }
    }
}
