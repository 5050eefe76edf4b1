/*
 * Imports one CSV using the PgImpCsv logic unchanged; only the type differs, for the MySQL-to-hhdb
 * path.
 */
package com.hh.frame.dbmg.imp.data;

import java.io.File;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

public class Mysql2HHdbImpCsv extends PgImpCsv {

	public Mysql2HHdbImpCsv(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskMap,
			String insertSql, File statFile, int cmtLineNum) {
		super(conn, csv, dataTypes, maskMap, insertSql, statFile, cmtLineNum);
	}

}
