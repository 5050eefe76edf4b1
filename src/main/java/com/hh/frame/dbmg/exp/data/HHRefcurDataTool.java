/*
 * Exports one ref cursor result set: the constructor sets up the PostgreSQL-style refcur export
 * and at once runs expData on the given result set. Large objects are read by OID into the data
 * file, and cursors nested inside the cursor recurse into further HHRefcurDataTool instances, each
 * in its own subdirectory.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.util.db.lob.PgLobUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;

public class HHRefcurDataTool extends PgRefcurDataTool {

	public HHRefcurDataTool(Connection conn,ResultSet rs, File dirFile, int linePerFile) throws IOException {
		super(conn, rs,dirFile, linePerFile);
		expData(conn, rs);
	}

	@Override
	protected long writeOid(Connection conn, long oid, long seek) throws Exception {
		// 文件OID不为空，将文件写入对应
		long len = PgLobUtil.getHHOid2File(conn, oid, dataTmp, seek);
		// Same rule as the main export: a positive length writes "seek_len" and advances the
		// offset; otherwise an empty field is written.
		if (len > 0) {// 正常导出
			writer.appendField(null, null, seek + "_" + len);
			seek += len;
		} else {
			writer.appendField(null, null, "");
		}
		return seek;
	}

	@Override
	protected void writeRefcur(Connection conn, ResultSet rs, int i) throws Exception {
		File refcurDir = new File(dirFile.getPath() + "/Refcur" + System.currentTimeMillis() + "_" + currentRow + "_" + i);
		try {
			ResultSet refcurRs = (ResultSet) rs.getObject(i + 1);
			new HHRefcurDataTool(conn, refcurRs, refcurDir, linePerFile);
			writer.appendField(colNames.get(i), null, refcurDir.getName());
		} catch (Exception ex) {
			// The error is recorded in this export's log, and the field falls back to the text
			// "null".
			info.addErr(ex);
			writer.appendField(colNames.get(i), null, "null");
		}

	}

}
