/*
 * Detects the SQL Server release by searching the text returned by @@VERSION and maps it to a
 * VERSION constant.
 */
package com.hh.frame.dbmg.exp.obj.sqlserver;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SqlServerUtil {
    public enum VERSION {
        V2005,
        V2008,
        V2010,
        V2012
    }

    public static VERSION getVersion(Connection conn) throws SQLException {
        List<String> versionList = SqlQueryUtil.selectOneColumn(conn, "SELECT @@VERSION as version");
        String version = versionList.get(0);

        // Years are tested in the order 2005, 2008, 2010, 2012 and the first match wins. Blank or
        // unmatched text returns null.
        if (StringUtils.isNoneBlank(version)) {
            if (version.contains("2005")) {
                return VERSION.V2005;
            }
            if (version.contains("2008")) {
                return VERSION.V2008;
            }
            if (version.contains("2010")) {
                return VERSION.V2010;
            }
            if (version.contains("2012")) {
                return VERSION.V2012;
            }
        }
        return null;
    }
}
