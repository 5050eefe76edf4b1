/*
 * Exports a MongoDB collection to CSV files, writing each document as one JSON string in a single
 * "document" field while collecting dotted field names and their types for a meta file.
 * expMongoDbData drives the flow: it prepares through the base class and reuses buffered CSV files
 * when there are any. Otherwise it pages a cursor from currentRow, writes rows and moves the temp
 * file every linePerFile rows. Its finally block writes the info or error file, closes the writer,
 * rewrites the meta file and deletes both temp files. When a meta file already exists, names and
 * types are reloaded from it instead of being discovered, so a resumed export keeps the earlier
 * columns.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.csv.reader.CsvParser;
import com.hh.frame.csv.reader.CsvReader;
import com.hh.frame.csv.reader.CsvRow;
import com.hh.frame.csv.writer.CsvAppender;
import com.hh.frame.csv.writer.CsvWriter;
import com.hh.frame.dbmg.exp.data.seltype.MongoSelType;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.types.Code;
import org.bson.types.ObjectId;

/**
 * @Description: mongodb数据导出器
 */
public class MongoDbExpDataTool extends AbsExpData {

    /**
     * Passes an empty select and CSV format to the base class, then loads names and types from an
     * existing meta file so a resumed export starts with them.
     */
    public MongoDbExpDataTool(File dirFile, int linePerFile) throws IOException {
        super("", dirFile, linePerFile, ExpEnum.csv);
        if (this.metaFile.exists()) {
            setColNameAndTypeFromMetaFile();
        }
        this.info.addInfo("初始化完成，等待调用...");
    }

    public MongoDbExpDataTool(String select, File dirFile,
                              int linePerFile, String insertVm) throws IOException {
        super(select, dirFile, linePerFile, insertVm);
        if (this.metaFile.exists()) {
            setColNameAndTypeFromMetaFile();
        }
        this.info.addInfo("初始化完成，等待调用...");
    }

    public MongoDbExpDataTool(String select, File dirFile, int linePerFile, ExpEnum expEnum)
            throws IOException {
        super(select, dirFile, linePerFile, expEnum);
        if (this.metaFile.exists()) {
            setColNameAndTypeFromMetaFile();
        }
        this.info.addInfo("初始化完成，等待调用...");
    }

    @Override
    public List<File> expData(Connection conn, long top) {
        // Always returns null; the Mongo export path is expMongoDbData, which takes a collection
        // instead of a JDBC connection.
        return null;
    }

    //mongo专属方法
    public List<File> expMongoDbData(MongoCollection<Document> documentMongoCollection, long top) {
        // Set when the run ends because of the top limit, which keeps the finally block from
        // writing the perfect or error info file.
        boolean topStop = false;//因为top而停止的标记
        MongoCursor<Document> mongoCursor = null;
        try {
            //准备
            if (!expPrepare()) {
                doSuc = true;
                return null;
            }
            //如果缓存文件中的内容未导出完成,则直接使用缓存中的数据
            List<File> bufCsvFiles;
            // Buffered files end the run; a top other than -1 counts as a top stop so no
            // completion file is written.
            if ((bufCsvFiles = getCsvFilesFromBuffer(top)) != null) {
                doSuc = true;
                if (top != -1L) {
                    topStop = true;
                }
                return bufCsvFiles;
            }

            //获取查询游标
            info.addInfo("正在查询数据库...");
            // The long counters go through string parsing, so values beyond int range throw
            // NumberFormatException and land in the catch. Example: currentRow 200 and top 500
            // give skip 200, limit 500, but the loop breaks after 300 rows when currentRow reaches
            // 500. A top of -1 makes the limit negative and reads the whole collection.
            mongoCursor = getPageMongoCursor(documentMongoCollection, Integer.parseInt(currentRow + ""),
                    Integer.parseInt(top + ""));
            info.addInfo("完成查询数据库");

            info.addInfo("正在导出数据..");

            //遍历mongcursor
            while (mongoCursor.hasNext()) {
                if (receStop) {
                    info.addInfo("接收到停止命令...");
                    break;
                }

                Document rowData = mongoCursor.next();

                // An ObjectId _id is removed before type collection and JSON conversion, so it
                // appears in neither; an _id of any other type is kept.
                if (rowData.get("_id") != null && rowData.get("_id") instanceof ObjectId) {
                    rowData.remove("_id");
                }
                // Runs per row, so the column list grows as new fields show up in later documents.
                setColNameAndType(rowData, null);

                String rowJsonStr = rowData.toJson();

                //整行文档以json写入一个字段
                writer.appendField("document", MongoSelType.OTHER, rowJsonStr);

                writer.endLine();
                currentRow++;

                // With linePerFile 1000, the temp file is moved after rows 1000, 2000 and so on.
                if (currentRow % linePerFile == 0) {
                    //每满linePerFile行挪文件
                    mvTmpFile();
                }
                //行数等于top则停止
                if (currentRow == top) {
                    topStop = true;
                    break;
                }
            }
            info.addInfo("完成导出数据");
            //还有未挪走的行,则挪最后一个文件
            if (currentRow > csvFileNum * linePerFile) {
                mvTmpFile();
            }
            doSuc = true;
            return csvFiles;
        } catch (Exception e) {
            e.printStackTrace();
            info.addErr(e);
            return csvFiles;
        } finally {
            try {
                info.addInfo("正在关闭数据集...");
                if (mongoCursor != null) {
                    mongoCursor.close();
                }
                info.addInfo("完成关闭数据");
                // Info goes to perfectFile when no error message was recorded, else to errFile;
                // nothing is written after a top stop or a stop command.
                if (!topStop && !receStop) {
                    if (StringUtils.isBlank(getErrMsg())) {
                        FileUtils.writeStringToFile(perfectFile, getInfo().toString(),
                                "UTF-8", false);
                    } else {
                        FileUtils.writeStringToFile(errFile, getInfo().toString(),
                                "UTF-8", false);
                    }
                }
                if (writer != null) {
                    writer.close();
                    writer = null;
                }
                // The meta file is written after the writer closes; with no columns found, the
                // whole export directory is deleted instead.
                jobStatus = JobStatus.DONE;
                //记录字段名和字段类型
                writeColNameAndType();
            } catch (Exception e) {
                jobStatus = JobStatus.DONE;
                info.addErr(e);
            }
            //删除所有临时文件(两个临时文件)
            FileUtils.deleteQuietly(csvTmp);
            FileUtils.deleteQuietly(dataTmp);
        }
    }

    /**
     * mongo分页查询,offset或limit为负数时查询全部
     */
    protected MongoCursor<Document> getPageMongoCursor(MongoCollection<Document> documentMongoCollection, int offset, int limit) throws Exception {
        // A negative offset or limit falls through to an unpaged find over the whole collection.
        if (offset >= 0 && limit >= 0) {
            FindIterable<Document> findList = documentMongoCollection.find()
                    .skip(offset)
                    .limit(limit);
            return findList.iterator();
        }
        return documentMongoCollection.find().iterator();
    }



    /**
     * 设置字段名和字段类型的List
     *
     * @param rowData
     * @throws IOException
     */
    private void setColNameAndType(Document rowData, String parentKey) throws IOException {
        // With a meta file present, the stored columns replace discovery, and this row's fields
        // are not merged in.
        if (this.metaFile.exists()) {
            setColNameAndTypeFromMetaFile();
        } else {
            // Lists are created once and then shared across rows and recursion, so columns
            // accumulate.
            if (colNames == null || queryTypeList == null) {
                colNames = new ArrayList<>();
                this.queryTypeList = new ArrayList<>();
            }

            Iterator<String> it = rowData.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                Object value = rowData.get(key);
                searchDataObject(key, value, parentKey);
            }
        }
    }

    /**
     * Names are built as a dotted path: {a:{b:1}} adds "a" as DOCUMENT and then "a.b" as OTHER. A
     * repeated name keeps its first-seen type. Documents inside an array add under the array's
     * key, so {tags:[{x:1}]} yields "tags" ARRAYLIST and "tags.x". Nested arrays recurse with the
     * same key.
     */
    private void searchDataObject(String key, Object value, String parentKey) throws IOException {
        MongoSelType mongoType = getTypeName(value);

        String parentKeyPrefix = "";
        if (StringUtils.isNotBlank(parentKey)) {
            parentKeyPrefix = parentKey + ".";
        }

        if (!colNames.contains(parentKeyPrefix + key)) {
            colNames.add(parentKeyPrefix + key);
            queryTypeList.add(mongoType);
        }

        if (mongoType == MongoSelType.ARRAYLIST) {
            List<?> list = (List<?>) value;
            for (Object o : list) {
                MongoSelType mType = getTypeName(o);
                if (mType == MongoSelType.ARRAYLIST) {
                    searchDataObject(key, o, parentKey);
                } else if (mType == MongoSelType.DOCUMENT) {
                    setColNameAndType((Document) o, parentKeyPrefix + key);
                }
            }
        } else if (mongoType == MongoSelType.DOCUMENT) {
            setColNameAndType((Document) value, parentKeyPrefix + key);
        }
    }


    /**
     * 将字段名和字段类型写入metaFile,没有字段时删除导出目录
     */
    private void writeColNameAndType() throws IOException {
        // The old meta file is deleted first so the rewrite holds only the current lists.
        if (metaFile != null && metaFile.exists()) {
            FileUtils.deleteQuietly(metaFile);
        }
        if (colNames == null || colNames.size() == 0) {
            FileUtils.forceDelete(dirFile);
        } else {
            CsvAppender metaAppender = null;
            try {
                // Layout is two lines: field names, then MongoSelType names in the same order;
                // setColNameAndTypeFromMetaFile reads exactly this.
                metaAppender = new CsvWriter().append(metaFile,
                        StandardCharsets.UTF_8);
                for (String s : colNames) {
                    metaAppender.appendField(s);
                }
                metaAppender.endLine();
                for (Enum<?> e : queryTypeList) {
                    metaAppender.appendField(e.name());
                }
                metaAppender.endLine();
            } finally {
                if (metaAppender != null) {
                    metaAppender.close();
                }
            }
        }
    }

    /**
     * 当我们不是第一次执行该导出过程，而是恢复数据的时候，再从 {导出文件夹} -> {meta-file} 获得字段名和总字段类型
     *
     * @throws IOException 读取meta文件时的异常
     */
    @Override
    protected void setColNameAndTypeFromMetaFile() throws IOException {
        CsvParser csvParser = null;
        try {
            this.colNames = new ArrayList<>();
            this.queryTypeList = new ArrayList<>();
            csvParser = new CsvReader().parse(this.metaFile,
                    StandardCharsets.UTF_8);
            // Reads just the first two rows; the names row replaces the list, and valueOf throws
            // for a type name not in MongoSelType.
            CsvRow row = csvParser.nextRow();
            this.colNames = row.getFields();
            row = csvParser.nextRow();
            for (String s : row.getFields()) {
                queryTypeList.add(MongoSelType.valueOf(s));
            }
        } finally {
            if (csvParser != null) {
                csvParser.close();
            }
        }
    }

    /**
     * 根据值区分自定义的Type
     *
     * @param value 值
     * @return 类型
     */
    private MongoSelType getTypeName(Object value) {
        // Order matters only for exact types; the ArrayList check matches ArrayList instances
        // alone, so other List kinds become OTHER.
        if (value == null) {
            return MongoSelType.NULL;
        }
        if (value instanceof BsonTimestamp) {
            return MongoSelType.TIMESTAMP;
        } else if (value instanceof ArrayList) {
            return MongoSelType.ARRAYLIST;
        } else if (value instanceof Document) {
            return MongoSelType.DOCUMENT;
        } else if (value instanceof Date) {
            return MongoSelType.DATE;
        } else if (value instanceof Code) {
            return MongoSelType.CODE;
        } else {
            return MongoSelType.OTHER;
        }
    }

    /**
     * Left empty; JDBC result metadata does not apply, and column discovery happens per document
     * in expMongoDbData.
     */
    @Override
    public void setColNameAndType(ResultSetMetaData rsMetaData) throws SQLException, IOException {
        //mongo使用专用方法处理...
    }

    @Override
    protected String getScopeSql(String sql, long offset, long limit) throws Exception {
        // Always throws, because paging is done by getPageMongoCursor with skip and limit instead
        // of SQL.
        throw new Exception("mongodb不支持调用这个方法");
    }
}
