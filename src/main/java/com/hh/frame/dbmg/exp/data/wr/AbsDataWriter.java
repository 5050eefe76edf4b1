package com.hh.frame.dbmg.exp.data.wr;

import java.io.File;
import java.io.IOException;

/**
 * Writer contract: call initWriterFile first, then appendField for each column and endLine after
 * each row, and close last to finish the output.
 */
public abstract class AbsDataWriter {

    /**
     * 初始化文件（新建或打开）
     * @param file
     * @throws IOException
     */
    public abstract void initWriterFile(File file) throws IOException;

    /**
     * 往已经新建的数据文件添加N行数据
     * @param dataFile
     * @param lines
     * @throws Exception
     */
    public abstract void appendLines(File dataFile,long lines) throws Exception;

    /**
     * 写入一个字段
     * @param fieldName
     * @param fieldType
     * @param fieldVal
     * @throws Exception
     */
    public abstract void appendField(String fieldName,Enum<?> fieldType,String fieldVal) throws Exception;

    /**
     * 换行
     * @throws Exception
     */
    public abstract void endLine() throws Exception;

    /**
     * 关闭文件
     * @throws Exception
     */
    public abstract void close() throws Exception;

}
