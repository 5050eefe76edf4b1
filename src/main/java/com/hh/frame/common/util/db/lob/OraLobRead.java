/*
 * Adds only a constructor, which passes the data file and start offset to LobDbRead.
 */
package com.hh.frame.common.util.db.lob;

import java.io.File;
import java.io.IOException;

/**
 * 非PG系数据库(Kingbase、SqlServer、神通、达梦、Informix、MySQL、DB2)导出LOB用,写法同LobDbRead
 */
public class OraLobRead extends LobDbRead {

    public OraLobRead(File datFile, long startPos) throws IOException {
        super(datFile, startPos);
    }
}
