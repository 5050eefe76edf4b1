/*
 * Holds the settings and progress counters of one export on top of the LogBean log, and adds them
 * to the log text in toString.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.base.LogBean;

public class ExpDataInfo extends LogBean {
	/** 每个文件多少行 */
	private int linePerFile;
	/** 查询语句 */
	private String select;
	/** 导出字节数 */
	private long expBytes = 0;
	private long currentRow = 0;

	public int getLinePerFile() {
		return linePerFile;
	}

	public void setLinePerFile(int linePerFile) {
		this.linePerFile = linePerFile;
	}

	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public long getExpBytes() {
		return expBytes;
	}

	public void setExpBytes(long expBytes) {
		this.expBytes = expBytes;
	}

	public long getCurrentRow() {
		return currentRow;
	}

	public void setCurrentRow(long currentRow) {
		this.currentRow = currentRow;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append("查询语句:\n" + select + "\n");
		sb.append("每个文件的行数:" + linePerFile + "\n");
		// Integer division shows whole MiB, e.g. 3,000,000 bytes prints as 2.
		sb.append("导出全部字节数(M):" + (expBytes / 1024 / 1024) + "\n");
		sb.append("正在导出的行号:" + currentRow + "\n");
		return sb.toString();
	}
}
