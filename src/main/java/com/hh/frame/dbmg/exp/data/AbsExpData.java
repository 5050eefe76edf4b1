/*
 * Exports a query's rows into numbered files in one directory (N.csv with N.dat, N.xls, or N.sql
 * of insert statements), starting a new file every linePerFile rows and masking chosen columns on
 * the way. expPrepare restores state from an earlier run, the subclass's expData streams rows
 * through the shared writer into the tmp file, mvTmpFile renames it to the next number and records
 * currentRow in current_line.txt, and doClose releases resources and writes perfect.log or
 * error.log. An existing perfect.log marks the job finished, and current_line.txt lets an
 * interrupted job resume. The masking methods cache one tool per column name in maskToolMap.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.db.lob.LobDbRead;
import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.base.AbsMg;
import com.hh.frame.dbmg.exp.data.wr.AbsDataWriter;
import com.hh.frame.dbmg.exp.data.wr.Data2CsvWriter;
import com.hh.frame.dbmg.exp.data.wr.Data2InsertWriter;
import com.hh.frame.dbmg.exp.data.wr.Data2XlsWriter;
import com.hh.frame.mask.HHMaskTool;
import com.hh.frame.mask.LobMaskTool;
import com.hh.frame.mask.MaskTool;
import com.hh.frame.mask.plugin.Constant;

import java.io.CharArrayReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName: AbsExpData
 * @Description: 导出数据抽象类
 * 
 */
public abstract class AbsExpData extends AbsMg
{

	protected int linePerFile = 10000; // 文件里多少条记录，默认一个文件一万条
	protected String select; // 导出数据的查询语句
	protected long currentRow = 0; // 当前已经导出多少行

	// 因为在写是写到一个tmp.csv里面，如果达到指定的行数再rename为 1.csv
	protected File errFile = null;// 导出的错误日志err.log
	protected File csvTmp = null; // 临时保存当前导出的第几个csv文件
	protected File dataTmp = null; // 和每一个csv对应的由lob字段文件特征串起来的导出文件
	protected File perfectFile = null;// 导出的最终产物输出目录下的perfect.log文件
	protected File metaFile = null;// 导出的最终产物：元数据那个文件
	protected File lineStatusFile = null;// 导出的最终产物：当前导出到第几行了那个文件（主要用于中断恢复）

	protected AbsDataWriter writer; // 公用的数据写到文件里的哪个方法都放到AbsDataWriter的writer里，继承实现它

	protected int csvFileNum = 0; // 导出的文件总数
	protected List<File> csvFiles; // 导出的文件列表

	protected List<Enum<?>> queryTypeList = null; // 查询出来的列集合的java类型
	protected List<String> colNames = null;// 查询出来的列集合的名字

	/**
	 * Reset to 0 each time mvTmpFile rotates the files, so it is counted per data file.
	 */
	protected long dataPos = 0;
	/**
	 * Kept as a field so that cancelPs can cancel and close the running query.
	 */
	protected Statement ps = null;
	protected boolean isExpTitle = false; // 默认不导出标题行

	protected boolean doSuc = false;
	protected int fetchSize = 100;

	/**
	 * Each value is an array: [0] BuzType, [1] the plugin parameter string, and for BuzType.others
	 * also [2] the plugin directory and [3] the plugin class name.
	 */
	protected Map<String, Object[]> maskRule = null; // 对于哪个字段是静态数据还是哪种脱敏方式脱敏
	protected int maskSeed = 100; // 脱敏插件用到的种子参数
	// 尽可能复用Map-->logMaskTool/maskTool，防止每调一次mask方法，都new一下maskTool
	protected Map<String, Object> maskToolMap = new HashMap<String, Object>();

	protected ExpEnum expEnum = ExpEnum.csv;// 导出的数据文件类型，默认CSV

	protected String insertVm; // 对于输出insert语句的特例处理
	
	protected LobDbRead lobRead;

	/*
	 * 构造器，入参: String select, //查询语句 File dir,//导出结果将要放到的目录 int
	 * linePerFile, //一个csv文件里多少行数据 Enum expEnum //输出的文件类型
	 */
	public AbsExpData(String select, File dir, int linePerFile, ExpEnum expEnum)
	{
		super(dir);
		if (expEnum != null)
			this.expEnum = expEnum;
		// Strips every trailing semicolon, e.g. "select 1;;" becomes "select 1".
		while (StringUtils.endsWith(select, ";"))
		{
			select = select.substring(0, select.length() - 1);
		}
		this.select = select;
		this.linePerFile = linePerFile;
		// Only csv uses tmp.dat for lob data; for xls and sql dataTmp stays null. The sql branch
		// creates no writer, because the insert constructor must set insertVm first.
		if (this.expEnum == ExpEnum.csv)
		{
			dataTmp = new File(dir.getAbsolutePath() + "/" + "tmp.dat");
			csvTmp = new File(dir.getAbsolutePath() + "/" + "tmp.csv");
			writer = getWriter();
		} else if (this.expEnum == ExpEnum.xls)
		{
			csvTmp = new File(dir.getAbsolutePath() + "/" + "tmp.xls");
			writer = getWriter();
		} else if (this.expEnum == ExpEnum.sql)
			csvTmp = new File(dir.getAbsolutePath() + "/" + "tmp.sql");
		perfectFile = new File(dir.getAbsolutePath() + "/" + "perfect.log");
		errFile = new File(dir.getAbsolutePath() + "/" + "error.log");
		metaFile = new File(dir.getAbsolutePath() + "/" + "meta.txt");
		lineStatusFile = new File(dir.getAbsolutePath() + "/" + "current_line.txt"); // 目前是扫到第几行了

		info = new ExpDataInfo();
	}

	/**
	 * 此构造器用于insert导出
	 * 
	 * @param select
	 *            --查询的sql <br/>
	 * @param dir
	 *            --导出产物的存放位置 <br/>
	 * @param linePerFile --指定多少行数据一个文件 <br/>
	 * @param insertVm --指定输出insert语句的特定velocity模板 <br/>
	 */
	public AbsExpData(String select, File dir, int linePerFile, String insertVm)
	{
		this(select, dir, linePerFile, ExpEnum.sql);
		this.insertVm = insertVm;
		// Created only after insertVm is assigned, because Data2InsertWriter is built from that
		// template.
		writer = getWriter();
	}

	/**
	 * Has an effect only for the insert writer; for other formats the value is ignored.
	 */
	public void setnStart(int nStart)
	{
		if (writer instanceof Data2InsertWriter)
		{
			Data2InsertWriter d2i = (Data2InsertWriter) writer;
			d2i.setnStart(nStart);
		}
	}

	public void setnStep(int nStep)
	{
		if (writer instanceof Data2InsertWriter)
		{
			Data2InsertWriter d2i = (Data2InsertWriter) writer;
			d2i.setnStep(nStep);
		}
	}

	public void setExpTitle()
	{
		isExpTitle = true;
	}

	public File getPerfectFile()
	{
		return perfectFile;
	}

	public boolean getDoSuc()
	{
		return doSuc;
	}

	public File getLineStatusFile()
	{
		return lineStatusFile;
	}

	public int getFetchSize()
	{
		return fetchSize;
	}

	public void setFetchSize(int fetchSize)
	{
		this.fetchSize = fetchSize;
	}

	public File getMetaFile()
	{
		return metaFile;
	}

	public abstract List<File> expData(Connection con, long times); // 此抽象方法由各子类自己实现

	protected abstract String getScopeSql(String subSel, long start, long total) throws Exception;// 此抽象方法由各子类自己实现

	public abstract void setColNameAndType(ResultSetMetaData rsmd) throws SQLException, IOException;// 此抽象方法由各子类自己实现

	protected abstract void setColNameAndTypeFromMetaFile() throws IOException;// 此抽象方法由各子类自己实现

	public List<Enum<?>> getSelTypes()
	{
		return queryTypeList;
	}

	public List<String> getColNames()
	{
		return colNames;
	}

	/**
	 * @Description: 取消并关闭当前导出的Statement
	 * 
	 */
	public void cancelPs() throws SQLException
	{
		// A failed cancel is only printed, so close still runs.
		if (ps != null && !ps.isClosed())
		{
			try
			{
				ps.cancel();
			} catch (SQLException e)
			{
				e.printStackTrace();
			}
			ps.close();
		}
	}

	/**
	 * 导出前的准备，支持从上次中断处继续
	 * 
	 * @return true/false
	 */
	protected boolean expPrepare()
	{
		// perfect.log exists only after a run completed without stop or error, so the existing
		// files are returned and nothing is redone.
		if (perfectFile.exists())
		{
			if (dirFile.exists())
			{
				csvFiles = ExpFileUtil.getFiles(dirFile, expEnum);
			} else
				csvFiles = new ArrayList<File>();
			return true;
		} else
			jobStatus = JobStatus.RUNNING;
		try
		{
			if (dirFile.exists() == false)
				FileUtils.forceMkdir(dirFile);
			// Read before current_line.txt is deleted below; with no file the in-memory currentRow
			// is kept.
			currentRow = readCurrentLine();
			// 删除tmp.csv，万一上次进程是发生异常导出中断了
			FileUtils.deleteQuietly(csvTmp);
			// 删除tmp.dat，万一上次进程是发生异常导出中断了
			FileUtils.deleteQuietly(dataTmp);
			// 删除进程错误文件
			FileUtils.deleteQuietly(errFile);
			// 删除完美日志
			FileUtils.deleteQuietly(perfectFile);
			File lastCsv = ExpFileUtil.getLastFile(dirFile, expEnum);
			// 删除扫过的第多少行状态
			FileUtils.deleteQuietly(lineStatusFile);
			if (lastCsv != null)
			{
				// The number before the last dot is the file count, e.g. "12.csv" gives 12.
				csvFileNum = Integer.valueOf(StringUtils.substringBeforeLast(lastCsv.getName(), "."));
			}
			// A last file holding more rows than the recorded count was not fully committed. E.g.
			// linePerFile 10000, last file 3.csv, recorded 25000: 30000 > 25000, so 3.csv and
			// 3.dat are deleted, csvFileNum becomes 2 and currentRow 20000. With 30000 recorded,
			// nothing is deleted.
			if (csvFileNum * Long.valueOf(linePerFile) > currentRow)
			{
				FileUtils.forceDelete(lastCsv);
				// 删除导出的lob数据文件
				File lastDatFile = new File(lastCsv.getParent() + File.separator + csvFileNum + ".dat");
				if (lastDatFile.exists())
				{
					FileUtils.forceDelete(lastDatFile);
				}
				csvFileNum--;
				currentRow = csvFileNum * Long.valueOf(linePerFile);
				FileUtils.writeStringToFile(lineStatusFile, currentRow + "", "UTF-8", false);
			}
			csvFiles = ExpFileUtil.getFiles(dirFile, expEnum);
			// The writer needs a fresh tmp file before any row is written.
			writer.initWriterFile(csvTmp);
		} catch (Exception e)
		{
			info.addErr(e);
			e.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * Returns null while the export still has rows to write; times <= 0 means no row limit.
	 */
	protected List<File> getCsvFilesFromBuffer(long times)
	{

		// 如果是完成状态的job 再次调用的时候 直接返回导出文件列表
		if (perfectFile.exists())
		{
			return csvFiles;
		}
		// 如果当前导出行数已经超过了设定导出行数 也直接返回导出文件列表
		if (currentRow >= times && times > 0)
		{
			List<File> csvFiles = new ArrayList<>();
			int i = 1;
			long flag = 0;
			for (; linePerFile * i <= times; i++)
			{
				csvFiles.add(new File(dirFile, i + "." + expEnum.name()));
				flag = linePerFile * i;//更新标志位
			}
			if (flag < times)// 最后需要将剩余部分行数写入文件
			{
				File next = new File(dirFile, i + "." + expEnum.name());
				try
				{
					writer.appendLines(next, times - flag);
				} catch (Exception e)
				{
					info.addErr(e);
					e.printStackTrace();
				} finally
				{
					try
					{
						if (writer != null)
							writer.close();
					} catch (Exception e)
					{
						info.addErr(e);
						e.printStackTrace();
					}
				}
				csvFiles.add(csvTmp);
			}
			jobStatus = JobStatus.DONE;
			return csvFiles;
		} else
			return null;
	}

	/**
	 * 
	 * @Description: 临时导出文件转完成导出文件
	 * @throws Exception
	 *             --
	 */
	protected void mvTmpFile() throws Exception
	{
		// The writer must be closed before its file is moved.
		writer.close();
		// rename当前tmp.csv-->1.csv这样
		csvFileNum++;
		File newCsv = new File(dirFile.getAbsolutePath() + "/" + csvFileNum + "." + expEnum.name());
		FileUtils.moveFile(csvTmp, newCsv);
		csvFiles.add(newCsv);
		// 处理数据特征串Map，如果有tmp目录或者Map,movefile把tmp.dat改名成1.dat,2.dat这样。
		if (dataTmp != null && dataTmp.exists())
		{
			// An empty tmp.dat means no lob data for this file, so it is deleted instead of
			// renamed to N.dat.
			if (dataTmp.length() != 0)
			{
				File newData = new File(dirFile.getAbsolutePath() + "/" + csvFileNum + ".dat");
				FileUtils.moveFile(dataTmp, newData);
			} else
				FileUtils.forceDelete(dataTmp);
		}
		dataPos = 0;
		writer.initWriterFile(csvTmp);
		// current_line.txt is written only after the file is renamed, so expPrepare can trust the
		// count up to the last renamed file.
		FileUtils.writeStringToFile(lineStatusFile, currentRow + "", "UTF-8");
		// Each new file repeats the title row.
		if (isExpTitle)
		{
			appendColNames(writer, colNames);
		}
	}

	/**
	 * The status file holds one decimal row count.
	 */
	protected long readCurrentLine() throws IOException
	{
		if (lineStatusFile.exists())
		{
			return Long.parseLong(FileUtils.readFileToString(lineStatusFile, "UTF-8"));
		} else
			return currentRow;
	}

	/**
	 * Refreshes the shared info with the current row count, query, lines per file and the total
	 * byte size of the output directory.
	 */
	@Override
	public ExpDataInfo getInfo()
	{
		((ExpDataInfo) info).setCurrentRow(currentRow);
		((ExpDataInfo) info).setSelect(select);
		((ExpDataInfo) info).setLinePerFile(linePerFile);
		((ExpDataInfo) info).setExpBytes(dirFile.exists() ? FileUtils.sizeOf(dirFile) : 0l);
		return ((ExpDataInfo) info);
	}

	public void setMaskRule(Map<String, Object[]> maskRule, int maskSeed)
	{
		this.maskRule = maskRule;
		this.maskSeed = maskSeed;
	}

	/**
	 * topStop and receStop mark a stopped job; no perfect.log or error.log is written then, so a
	 * later run resumes instead of treating the job as finished.
	 */
	protected void doClose(ResultSet rs, boolean topStop)
	{
		try
		{
			info.addInfo("正在关闭数据集...");
			if (rs != null)
				rs.close();
			cancelPs();
			info.addInfo("完成关闭数据");
			if (!topStop && !receStop)
			{
				// Any recorded error message sends the summary to error.log instead of
				// perfect.log.
				if (StringUtils.isBlank(this.getErrMsg()))
				{
					FileUtils.writeStringToFile(perfectFile, this.getInfo().toString(), "UTF-8", false);
				} else
				{
					FileUtils.writeStringToFile(errFile, this.getInfo().toString(), "UTF-8", false);
				}
			}
			if (writer != null)
				writer.close();
			if (lobRead != null){
				lobRead.close();
				lobRead = null;
			}
			jobStatus = JobStatus.DONE;
		} catch (Exception e)
		{
			jobStatus = JobStatus.DONE;
			info.addErr(e);
		}
		// Cleared outside the try, so it is reset even when closing fails.
		ps = null;
	}

	/**
	 * The sql format gets no title row; each name is written as a plain field with no type or
	 * column.
	 */
	protected void appendColNames(AbsDataWriter writer, List<String> values) throws Exception
	{
		if (expEnum != ExpEnum.sql)
		{
			for (String s : values)
			{
				writer.appendField(null, null, s);
			}
			writer.endLine();
		}
	}

	/**
	 * Returns the value unchanged when no rule covers colName. A tool is built once per column and
	 * reused from maskToolMap. On any error the error is recorded and null is returned.
	 */
	protected String maskValue(String value, String colName)
	{
		if (maskRule == null || maskRule.size() == 0)
		{
			return value;
		} else if (maskRule.keySet().contains(colName))
		{
			Object[] objs = maskRule.get(colName);
			BuzType type = (BuzType) objs[0];
			final String param = (String) objs[1];
			try
			{
				if (type == BuzType.others)
				{
					String otherPluginDir = (String) objs[2];
					String otherPluginClassName = (String) objs[3];
					HHMaskTool mt = null;
					if (maskToolMap.containsKey(colName))
						mt = (HHMaskTool) maskToolMap.get(colName);
					else
					{
						mt = new HHMaskTool(otherPluginDir, otherPluginClassName, param);
						maskToolMap.put(colName, mt);
					}
					Object v = mt.mask(value);
					if (v != null)
						return v.toString();
					else
						return null;
				} else
				{
					MaskTool mt = null;
					if (maskToolMap.containsKey(colName))
						mt = (MaskTool) maskToolMap.get(colName);
					else
					{
						mt = new MaskTool(type, maskSeed, param);
						maskToolMap.put(colName, mt);
					}
					return mt.mask(value);
				}

			} catch (Exception e)
			{
				System.out.println(colName + "        " + type);
				e.printStackTrace();
				info.addErr(e);
				return null;
			}
		} else
		{
			return value;
		}
	}

	/**
	 * Character lob data: a clob rule masks the stream with a LobMaskTool, a blob rule yields a
	 * fixed message text, a constant rule yields the constant's value, and any other rule reads
	 * the whole reader into a string and passes it to maskValue.
	 */
	protected Reader maskReaderValue(Reader value, String colName)
	{
		if (maskRule == null || maskRule.size() == 0)
		{
			return value;
		} else if (maskRule.keySet().contains(colName))
		{
			Object[] objs = maskRule.get(colName);
			BuzType type = (BuzType) objs[0];
			final String param = (String) objs[1];
			try
			{
				// The false flag builds the tool for character data, as opposed to the true flag
				// used for binary data in maskInputstreamValue.
				if (type == BuzType.clob)
				{
					if (maskToolMap.containsKey(colName))
					{
						LobMaskTool mt = (LobMaskTool) maskToolMap.get(colName);
						maskToolMap.put(colName, mt);
						return mt.expReaderMask(value);
					} else
					{
						LobMaskTool mt = new LobMaskTool(param, false, maskSeed);
						maskToolMap.put(colName, mt);
						return mt.expReaderMask(value);
					}
				} else if (type == BuzType.blob)
				{
					String str = "clob类型数据不支持blob脱敏插件";
					return new CharArrayReader(str.toCharArray());
				} else
				{
					String v = null;
					if (type == BuzType.constant)
					{
						Constant c = new Constant();
						// The constant comes only from param; the input value is ignored.
						c.init(param);
						v = c.mask("");
					} else
					{
						v = maskValue(IOUtils.toString(value), colName);
					}
					if (v == null)
						return null;
					else
						return new CharArrayReader(v.toCharArray());
				}
			} catch (Exception e)
			{
				System.out.println(colName + "        " + type);
				e.printStackTrace();
				info.addErr(e);
				return null;
			}
		} else
		{
			return value;
		}
	}

	/**
	 * Binary lob data, handled like maskReaderValue but with byte streams; the chosen charset
	 * decodes the bytes to text and encodes the result back.
	 */
	protected InputStream maskInputstreamValue(InputStream value, String colName)
	{
		if (maskRule == null || maskRule.size() == 0)
		{
			return value;
		} else
		{
			String charset = "utf-8";
			// OraExpDataTool uses gbk; every other subclass uses utf-8.
			if (this instanceof OraExpDataTool)
				charset = "gbk";
			if (maskRule.keySet().contains(colName))
			{
				Object[] objs = maskRule.get(colName);
				BuzType type = (BuzType) objs[0];
				final String param = (String) objs[1];
				try
				{
					if (type == BuzType.blob)
					{
						if (maskToolMap.containsKey(colName))
						{
							LobMaskTool mt = (LobMaskTool) maskToolMap.get(colName);
							maskToolMap.put(colName, mt);
							return mt.expInputStreamMask(value);
						} else
						{
							LobMaskTool mt = new LobMaskTool(param, true, maskSeed);
							maskToolMap.put(colName, mt);
							return mt.expInputStreamMask(value);
						}
					} else if (type == BuzType.clob)
					{
						String str = "blob类型数据不支持clob脱敏插件";
						return IOUtils.toInputStream(str,charset);
					} else
					{
						String v = null;
						if (type == BuzType.constant)
						{
							Constant c = new Constant();
							c.init(param);
							v = c.mask("");
						} else
						{
							v = maskValue(IOUtils.toString(value, charset), colName);
						}
						if (v == null)
							return null;
						else
							return IOUtils.toInputStream(v, charset);
					}
				} catch (Exception e)
				{
					System.out.println(colName + "        " + type);
					e.printStackTrace();
					info.addErr(e);
					return null;
				}
			} else
			{
				return value;
			}
		}
	}

	/**
	 * Picks the writer for expEnum; for any format other than csv, sql or xls it returns null.
	 */
	private AbsDataWriter getWriter()
	{
		if (expEnum == ExpEnum.csv)
		{
			return new Data2CsvWriter();
		} else if (expEnum == ExpEnum.sql)
		{
			return new Data2InsertWriter(insertVm);
		} else if (expEnum == ExpEnum.xls)
		{
			return new Data2XlsWriter();
		} else
		{
			return null;
		}
	}

}
