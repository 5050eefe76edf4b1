/*
 * CSV import task created by Pg2OraImpDataTool; it adds no behaviour of its own and runs exactly
 * as OraImpCsv with the same constructor arguments.
 */
package com.hh.frame.dbmg.imp.data;

import java.io.File;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

public class Pg2OraImpCsv extends OraImpCsv {

	public Pg2OraImpCsv(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskMap, String insertSql, File statFile, int cmtLineNum) {
		super(conn, csv, dataTypes, maskMap, insertSql, statFile, cmtLineNum);
	}
	
}
