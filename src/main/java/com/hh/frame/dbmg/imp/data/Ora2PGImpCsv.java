package com.hh.frame.dbmg.imp.data;

import java.io.File;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

public class Ora2PGImpCsv extends PgImpCsv {

	public Ora2PGImpCsv(Connection conn, File csv, List<Enum<?>> dataTypes, Map<Integer, Object> maskMap,
						String insertSql, File statFile, int cmtLineNum) {
		super(conn, csv, dataTypes, maskMap, insertSql, statFile, cmtLineNum);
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
