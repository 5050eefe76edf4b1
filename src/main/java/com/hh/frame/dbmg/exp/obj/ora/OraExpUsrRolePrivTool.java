/*
 * Exports Oracle users, roles or grants as SQL script files, and each instance handles only the
 * kind chosen at construction. The constructor picks the target file and adds built-in account and
 * role names to the inherited exclusion list. expObj then deletes the old file and queries the
 * dba_* dictionary views through the private getters. Each row becomes a parser statement object,
 * and the rendered statements are appended to the file. Grants run in three phases: role grants
 * and system privileges go to privilege.sql, and object and column grants go to obj_privilege.sql,
 * with a stop check between phases.
 */
package com.hh.frame.dbmg.exp.obj.ora;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbmg.exp.obj.base.AbsExpObj;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import com.hh.frame.parser.base.cmmn.Argument;
import com.hh.frame.parser.ora.create.OraCreateRole;
import com.hh.frame.parser.ora.create.OraCreateUser;
import com.hh.frame.parser.ora.exp.OraFunExp;
import com.hh.frame.parser.ora.exp.OraVarExp;
import com.hh.frame.parser.ora.stmt.GrantStmt;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 用于导出用户,角色,系统权限，角色授予用户，名，角色关联系统权限，以及用户/角色关联表/视图权限
 *
 */
public class OraExpUsrRolePrivTool extends AbsExpObj {
    /**
     * 对象类型
     */
    protected OraSessionEnum oraObj;
    /**
     * 默认密码设置，用户
     */
    protected String defaultPassword = "dba$123";
    /**
     * 是否包含存储信息，用户默认表空间、用户默认临时表空间
     */
    protected boolean constainStoreInfo;
    //解析的默认用户,需要排除掉
    private String[] defaultUser = new String[]{
            "PUBLIC", "ANONYMOUS", "APEX_030200", "APEX_PUBLIC_USER", "APPQOSSYS", "AURORA$JIS$UTILITY$",
            "AURORA$ORB$UNAUTHENTICATED", "BI", "CTXSYS", "DBSNMP", "DIP", "DMSYS", "DVF", "DVSYS", "EXFSYS",
            "FLOWS_040100", "FLOWS_FILES", "HR", "IX", "LBACSYS", "MDDATA", "MDSYS", "MGMT_VIEW",
            "OAS_PUBLIC", "ODM", "ODM_MTR", "OE", "OLAPSYS", "ORACLE_OCM", "ORDDATA", "ORDPLUGINS", "ORDSYS",
            "OSE$HTTP$ADMIN", "OUTLN", "OWBSYS", "OWBSYS_AUDIT", "PERFSTAT", "PM", "QS", "QS_ADM", "QS_CB",
            "QS_CBADM", "QS_CS", "QS_ES", "QS_OS", "QS_WS", "REPADMIN", "RMAN", "SCOTT", "SH", "SI_INFORMTN_SCHEMA",
            "SPATIAL_CSW_ADMIN_USR", "SPATIAL_WFS_ADMIN_USR", "SYS", "SYSMAN", "SYSTEM", "TRACESVR", "TSMSYS",
            "WEBSYS", "WKPROXY", "WKSYS", "WKUSER", "WK_TEST", "WMSYS", "XDB", "XS$NULL"
    };
    //解析的默认角色,需要忽略掉
    private String[] defaultRole = new String[]{
            "CONNECT", "PUBLIC", "RESOURCE", "DBA", "SELECT_CATALOG_ROLE", "EXECUTE_CATALOG_ROLE",
            "DELETE_CATALOG_ROLE", "EXP_FULL_DATABASE", "IMP_FULL_DATABASE", "LOGSTDBY_ADMINISTRATOR",
            "DBFS_ROLE", "AQ_ADMINISTRATOR_ROLE", "AQ_USER_ROLE", "DATAPUMP_EXP_FULL_DATABASE",
            "DATAPUMP_IMP_FULL_DATABASE", "ADM_PARALLEL_EXECUTE_TASK", "GATHER_SYSTEM_STATISTICS",
            "JAVA_DEPLOY", "RECOVERY_CATALOG_OWNER", "SCHEDULER_ADMIN", "HS_ADMIN_SELECT_ROLE",
            "HS_ADMIN_EXECUTE_ROLE", "HS_ADMIN_ROLE", "GLOBAL_AQ_USER_ROLE", "OEM_ADVISOR", "OEM_MONITOR",
            "WM_ADMIN_ROLE", "JAVAUSERPRIV", "JAVAIDPRIV", "JAVASYSPRIV", "JAVADEBUGPRIV", "EJBCLIENT",
            "JMXSERVER", "JAVA_ADMIN", "CTXAPP", "XDBADMIN", "XDB_SET_INVOKER", "AUTHENTICATEDUSER",
            "XDB_WEBSERVICES", "XDB_WEBSERVICES_WITH_PUBLIC", "XDB_WEBSERVICES_OVER_HTTP", "ORDADMIN",
            "OLAPI_TRACE_USER", "OLAP_XS_ADMIN", "OWB_USER", "OLAP_DBA", "CWM_USER", "OLAP_USER",
            "SPATIAL_WFS_ADMIN", "WFS_USR_ROLE", "SPATIAL_CSW_ADMIN", "CSW_USR_ROLE", "MGMT_USER",
            "APEX_ADMINISTRATOR_ROLE", "OWB$CLIENT", "OWB_DESIGNCENTER_VIEW"
    };

    /**
     * Convenience form that passes no include or exclude list to the full constructor.
     */
    public OraExpUsrRolePrivTool(File dirFile, String schema, OraSessionEnum oraObj) throws Exception {
        this(dirFile, schema, oraObj, null, null);
    }

    public OraExpUsrRolePrivTool(File dirFile, String schema, OraSessionEnum oraObj, List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile, schema, includeList, excludeList);
        // Only the user, role and privilege kinds are accepted, compared by enum name ignoring
        // case; any other kind fails construction with an exception before oraObj or sqlFile is
        // set.
        if (!StringUtils.equalsAnyIgnoreCase(oraObj.name(), OraSessionEnum.user.name(), OraSessionEnum.role.name(), OraSessionEnum.privilege.name())) {
            throw new Exception("oraObj只能是OraSessionEnum.user,OraSessionEnum.role,OraSessionEnum.privilege任意一个");
        }
        this.oraObj = oraObj;
        if (oraObj == OraSessionEnum.user) {
            // Built-in accounts are added to the inherited exclusion list, so they are handled
            // like caller-supplied exclusions.
            this.excludeList.addAll(Arrays.asList(defaultUser));
            // Each kind writes to its own file under dirFile: user.sql, role.sql or privilege.sql.
            sqlFile = new File(dirFile.getAbsoluteFile() + File.separator + "user.sql");
        }
        if (oraObj == OraSessionEnum.role) {
            this.excludeList.addAll(Arrays.asList(defaultRole));
            sqlFile = new File(dirFile.getAbsoluteFile() + File.separator + "role.sql");
        }
        if (oraObj == OraSessionEnum.privilege) {
            //权限需要过滤掉默认的角色和用户
            this.excludeList.addAll(Arrays.asList(defaultRole));
            this.excludeList.addAll(Arrays.asList(defaultUser));
            sqlFile = new File(dirFile.getAbsoluteFile() + File.separator + "privilege.sql");
        }
    }

    /**
     * This value becomes the password on every exported user statement, since the user query
     * selects no password column.
     */
    public void setDefaultPassword(String defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    public boolean isConstainStoreInfo() {
        return constainStoreInfo;
    }

    /**
     * When false, getUserList leaves the default and temporary tablespace unset on each
     * OraCreateUser, and only the name is carried over.
     */
    public void setConstainStoreInfo(boolean constainStoreInfo) {
        this.constainStoreInfo = constainStoreInfo;
    }

    @Override
    public void expObj(Connection conn) {
        // The finally block sets DONE on every exit path, including the early returns after a stop
        // request and any caught exception.
        jobStatus = JobStatus.RUNNING;
        info.addInfo("开始导出:" + oraObj.getDesc());
        // Old output is removed first because every write below appends to the file.
        if (sqlFile.exists()) {//文件存在就删除
            FileUtils.deleteQuietly(sqlFile);
        }
        try {
            StringBuffer sb = new StringBuffer();
            if (oraObj == OraSessionEnum.user) {
                List<OraCreateUser> oraCreateUserList = getUserList(conn);
                info.addInfo(oraObj.getDesc() + "共" + oraCreateUserList.size() + " 个");
                for (OraCreateUser createUser : oraCreateUserList) {
                    // Each user gets the configured password before rendering.
                    createUser.setPassword(defaultPassword);
                    // Each statement is preceded by getObjCmt output for its name and followed by
                    // ';' and a line holding '/'. The user, role and grant paths all use this
                    // layout.
                    sb.append(getObjCmt(createUser.getName()));
                    sb.append(createUser.toString() + ";");
                    sb.append("\n/\n");
                }
                if (sb.length() != 0) {
                    // The whole batch is written in one append, and only when at least one user
                    // was found, so an empty result creates no file.
                    FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
                    sb.setLength(0);//清空,下次使用
                }

            } else if (oraObj == OraSessionEnum.role) {
                List<OraCreateRole> oraCreateRoleList = getRoleList(conn);
                // The role path mirrors the user path, with no password or storage settings.
                info.addInfo(oraObj.getDesc() + "共" + oraCreateRoleList.size() + " 个");
                for (OraCreateRole createRole : oraCreateRoleList) {
                    sb.append(getObjCmt(createRole.getName()));
                    sb.append(createRole.toString() + ";");
                    sb.append("\n/\n");
                }
                if (sb.length() != 0) {
                    FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
                    sb.setLength(0);//清空,下次使用
                }
            } else if (oraObj == OraSessionEnum.privilege) {
                info.addInfo("正在导出用户/角色关联权限");
                // Phase one: role grants, written to privilege.sql.
                List<GrantStmt> grantStmtList = getUserRoleList(conn);//用户关联角色权限
                info.addInfo("用户关联角色权限共" + grantStmtList.size() + " 个");
                writeGrantStmtList(grantStmtList, sqlFile, true);
                // Stop requests are checked only between phases, so a phase already under way runs
                // to completion; the finally block still logs completion and sets DONE.
                if (receStop) {//接收到停止信号
                    info.addInfo("手动结束" + oraObj.getDesc() + "导出");
                    return;//直接返回
                }

                info.addInfo("正在导出用户/角色关联系统权限");
                // Phase two: system privileges, appended to the same privilege.sql.
                grantStmtList = getUserOraRoleSysPrivList(conn);//用户角色关联系统权限
                info.addInfo("用户/角色关联系统权限共" + grantStmtList.size() + " 个");
                writeGrantStmtList(grantStmtList, sqlFile, true);
                if (receStop) {//接收到停止信号
                    info.addInfo("手动结束" + oraObj.getDesc() + "导出");
                    return;//直接返回
                }
                info.addInfo("正在导出用户/角色关联表/视图对象权限");
                grantStmtList = getUserOrRoleObjPrivList(conn);
                info.addInfo("用户/角色关联表/视图对象权限共" + grantStmtList.size() + " 个");
                // Object grants get their own file, which is created only when there is at least
                // one such grant.
                if (grantStmtList.size() != 0) {
                    // This reassigns the sqlFile field, so from here on this instance refers to
                    // obj_privilege.sql rather than privilege.sql.
                    sqlFile = new File(dirFile.getAbsoluteFile() + File.separator + "obj_privilege.sql");
                    if (sqlFile.exists()) {//文件存在就删除
                        // The old file is removed because writeGrantStmtList appends.
                        sqlFile.delete();
                    }
                    writeGrantStmtList(grantStmtList, sqlFile, true);
                }
            }
        } catch (Exception e) {
            // Any query or write failure is logged and ends the export; statements already
            // appended stay in the file.
            info.addErr(e);
        } finally {
            info.addInfo("完成导出:" + oraObj.getDesc());
            jobStatus = JobStatus.DONE;
        }
    }

    /**
     * 把对应的权限授予列表写入文件
     *
     * @param grantStmtList
     * @param sqlFile
     * @param append
     * @throws IOException
     */
    private void writeGrantStmtList(List<GrantStmt> grantStmtList, File sqlFile, boolean append) throws IOException {
        // Buffers all statements and appends them in one write, and nothing is written for an
        // empty list. Each statement is labelled with the name built by getFileObjName.
        StringBuffer sb = new StringBuffer();
        for (GrantStmt grantStmt : grantStmtList) {
            sb.append(getObjCmt(getFileObjName(grantStmt)));
            sb.append(grantStmt.toString() + ";");
            sb.append("\n/\n");
        }
        if (sb.length() != 0) {
            FileUtils.write(sqlFile, sb.toString(), "UTF-8", true);
            sb.setLength(0);//清空,下次使用
        }
    }

    private String getFileObjName(GrantStmt grantStmt) {
        // Builds a label in this order: privilege expressions joined by '_', then the object name
        // for object grants, then the grantees joined by '_'. Spaces in privileges and grantees
        // become '_', and all parts are upper-cased. For example, a privilege rendering as 'create
        // session' granted to APP gives CREATE_SESSION_APP, and SELECT on hr.emp for APP gives
        // SELECT_HR.EMP_APP.
        String fileObjName = StringUtils.join(grantStmt.getPrivExps(), "_").replaceAll(" ", "_").toUpperCase();
        if (grantStmt.getObjName() != null) {//对象权限附加对象名
            fileObjName += "_" + grantStmt.getObjName().toUpperCase();
        }
        fileObjName += "_" + StringUtils.join(grantStmt.getGrantees(), "_").replaceAll(" ", "_").toUpperCase();
        return fileObjName;
    }

    /**
     * 获取用户列表
     *
     * @param conn
     * @throws SQLException
     */
    private List<OraCreateUser> getUserList(Connection conn) throws SQLException {
        // The 'where 1=1' base gives the appended username filter fragment a WHERE clause to
        // extend.
        String sql = "select username,default_tablespace,temporary_tablespace from dba_users where 1=1\n ";
        sql += getFilterIncludeOrExcludeSQLFragment("username");
        List<Map<String, String>> userMapList = SqlQueryUtil.selectStrMapList(conn, sql);
        List<OraCreateUser> oraCreateUserList = new ArrayList<OraCreateUser>();
        for (Map<String, String> map : userMapList) {
            OraCreateUser oraCreateUser = new OraCreateUser();
            // Tablespaces are copied only when constainStoreInfo is set.
            if (constainStoreInfo) {
                oraCreateUser.setDefaultTabSpace(map.get("default_tablespace"));
                oraCreateUser.setTempTabSpace(map.get("temporary_tablespace"));
            }
            oraCreateUser.setName(map.get("username"));
            oraCreateUserList.add(oraCreateUser);
        }
        return oraCreateUserList;
    }

    private List<OraCreateRole> getRoleList(Connection conn) throws SQLException {
        // Same pattern as the user query, filtered on the role column; only the role name is
        // carried into each OraCreateRole.
        String sql = "select role from dba_roles where 1=1 \n";
        sql += getFilterIncludeOrExcludeSQLFragment("role");
        List<Map<String, String>> roleMapList = SqlQueryUtil.selectStrMapList(conn, sql);
        List<OraCreateRole> oraCreateRoleList = new ArrayList<OraCreateRole>();
        for (Map<String, String> map : roleMapList) {
            OraCreateRole oraCreateRole = new OraCreateRole();
            oraCreateRole.setName(map.get("role"));
            oraCreateRoleList.add(oraCreateRole);
        }
        return oraCreateRoleList;
    }

    /**
     * 获取用户关联角色
     *
     * @param conn
     * @return
     * @throws SQLException
     */
    private List<GrantStmt> getUserRoleList(Connection conn) throws SQLException {
        // Each dba_role_privs row, filtered by grantee, becomes one grant of a single role to a
        // single grantee.
        String sql = "select grantee,granted_role,admin_option,default_role from dba_role_privs where 1=1 \n";
        sql += getFilterIncludeOrExcludeSQLFragment("grantee");
        List<Map<String, String>> rolePrivMapList = SqlQueryUtil.selectStrMapList(conn, sql);
        List<GrantStmt> grantStmtList = new ArrayList<GrantStmt>();
        for (Map<String, String> map : rolePrivMapList) {
            GrantStmt grantStmt = new GrantStmt();
            grantStmt.addGrantee(map.get("grantee"));
            // The granted role name is stored as the statement's privilege expression.
            grantStmt.addPrivExp(new OraVarExp(map.get("granted_role")));
            // The admin flag is set only when the column equals YES ignoring case; any other value
            // leaves the grant without it.
            if (map.get("admin_option").equalsIgnoreCase("YES")) {//赋予with admin
                grantStmt.setAdmin(true);
            }
            grantStmtList.add(grantStmt);
        }
        return grantStmtList;
    }

    /**
     * 获取用户/角色关联系统权限
     *
     * @param conn
     * @return
     */
    private List<GrantStmt> getUserOraRoleSysPrivList(Connection conn) throws SQLException {
        // System privileges are mapped the same way as role grants, with the privilege name as the
        // granted expression.
        String sql = "select grantee,privilege,admin_option from dba_sys_privs  where 1=1 \n";
        sql += getFilterIncludeOrExcludeSQLFragment("grantee");
        List<Map<String, String>> sysPrivMapList = SqlQueryUtil.selectStrMapList(conn, sql);
        List<GrantStmt> grantStmtList = new ArrayList<GrantStmt>();
        for (Map<String, String> map : sysPrivMapList) {
            GrantStmt grantStmt = new GrantStmt();
            grantStmt.addGrantee(map.get("grantee"));
            grantStmt.addPrivExp(new OraVarExp(map.get("privilege")));
            if (map.get("admin_option").equalsIgnoreCase("YES")) {//赋予with admin
                grantStmt.setAdmin(true);
            }
            grantStmtList.add(grantStmt);
        }
        return grantStmtList;
    }

    /**
     * 获取用户/角色关联表及字段权限
     *
     * @param conn
     * @return
     * @throws SQLException
     */
    private List<GrantStmt> getUserOrRoleObjPrivList(Connection conn) throws SQLException {
        // Table-level object grants: each row becomes one grant of one privilege on
        // owner.table_name to one grantee.
        String sql = "select grantee,owner,table_name,privilege,grantable,hierarchy from dba_tab_privs where 1=1\n";
        sql += getFilterIncludeOrExcludeSQLFragment("grantee");
        List<GrantStmt> grantStmtList = new ArrayList<GrantStmt>();
        List<Map<String, String>> tabMapList = SqlQueryUtil.selectStrMapList(conn, sql);
        for (Map<String, String> map : tabMapList) {
            GrantStmt grantStmt = new GrantStmt();
            // setHasOn marks this as an object grant, and the object name is qualified by its
            // owner.
            grantStmt.setHasOn(true);
            grantStmt.setObjName(map.get("owner") + "." + map.get("table_name"));
            grantStmt.addGrantee(map.get("grantee"));
            grantStmt.addPrivExp(new OraVarExp(map.get("privilege")));
            if (map.get("grantable").equalsIgnoreCase("YES")) {//授予已被授予权限的用户
                grantStmt.setGrantable(true);
            }
            // Hierarchy comes only from dba_tab_privs; column grants below never set it.
            if (map.get("hierarchy").equalsIgnoreCase("YES")) {//with hierarchy option
                grantStmt.setHierarchy(true);
            }
            grantStmtList.add(grantStmt);
        }
        // Column grants are grouped so that one statement covers all columns a grantee holds for
        // the same privilege, table, grantor and grantable flag. listagg joins the column names
        // with commas in descending order.
        sql = "select grantee,grantor,owner,table_name,listagg(column_name,',') within group(order by column_name desc) as all_column_name,privilege,grantable from dba_col_privs where 1=1\n ";
        sql += getFilterIncludeOrExcludeSQLFragment("grantee");
        // The filter fragment must stay ahead of GROUP BY because it extends the WHERE clause.
        sql += "  group by  grantee,grantor,owner,table_name,privilege,grantable";
        List<Map<String, String>> tabColMapList = SqlQueryUtil.selectStrMapList(conn, sql);
        for (Map<String, String> map : tabColMapList) {
            GrantStmt grantStmt = new GrantStmt();
            grantStmt.setHasOn(true);
            grantStmt.setObjName(map.get("owner") + "." + map.get("table_name"));
            grantStmt.addGrantee(map.get("grantee"));
            //privilge (column_name.....)
            if (map.get("all_column_name") != null) {//字段对象权限
                // The privilege is built as a function-style expression whose arguments are the
                // columns. For example, UPDATE on columns A and B gives all_column_name 'B,A', so
                // the expression is named UPDATE with arguments B then A.
                OraFunExp oraFunExp = new OraFunExp();
                oraFunExp.setName(map.get("privilege"));
                String[] colNames = map.get("all_column_name").split(",");
                for (String colName : colNames) {
                    Argument argument = new Argument();
                    argument.setExp(new OraVarExp(colName));
                    oraFunExp.addArgument(argument);
                }
                grantStmt.addPrivExp(oraFunExp);
            } else {
                // Without a column list, the plain privilege name is used instead.
                grantStmt.addPrivExp(new OraVarExp(map.get("privilege")));
            }
            // Column grants carry only the grantable flag, read with the same YES test as table
            // grants.
            if (map.get("grantable").equalsIgnoreCase("YES")) {//授予已被授予权限的用户
                grantStmt.setGrantable(true);
            }
            grantStmtList.add(grantStmt);
        }
        return grantStmtList;
    }

    @Override
    public LogBean getInfo() {
        return info;
    }

    @Override
    public DefaultCase getDefaultCase() {
        // Reports upper case as the default case, in line with the upper-case names in both
        // exclusion lists.
        return DefaultCase.UPPER;
    }
}
