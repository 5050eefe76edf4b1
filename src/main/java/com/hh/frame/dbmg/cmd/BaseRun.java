/*
 * Turns the command line shared by the import and export launchers into static fields. A subclass
 * registers its own options first, then dealArgs adds the common ones, parses, checks the required
 * -j and -d, and builds the JDBC bean from the -j string and a URL template. The main methods read
 * those fields directly or copy them into a tool through setToolCommonParam. getJobBeanList turns
 * the -t string into one JobBean per data object, and getArgsForLog needs line to already hold a
 * parsed -j value.
 */
package com.hh.frame.dbmg.cmd;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.TemplateUtil;
import com.hh.frame.dbmg.AbsMgTool;
import com.hh.frame.dbmg.job.base.DbObjEnum;
import com.hh.frame.dbmg.job.base.JobBean;
import com.hh.frame.dbmg.job.base.JobEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;

/**
 * 基类命令行用法封装
 */
public class BaseRun {

    /**
     * 命令行参数
     */
    protected static CommandLine line;
    /**
     * 参数值对象
     */
    protected static Options options = new Options();

    /**
     * Title printed by -h; subclasses replace it through setHelpMsg before parsing.
     */
    private static String helpMsg = "Help information";

    /**
     * 包含对象名称
     */
    protected static String include;
    /**
     * 排除对象名称
     */
    protected static String exclude;
    /**
     * 是否清理原数据
     */
    protected static boolean clean = false;
    /**
     * 线程数
     */
    protected static int threadNum = 5;

    /**
     * JDBC连接信息
     */
    protected static JdbcBean jdbcBean = null;
    /**
     * 数据本地目录
     */
    protected static File dirFile;

    /**
     * Raw -t value, null when -t is absent; launchers only build jobs from it when it is not
     * blank.
     */
    protected static String dbObj;

    /**
     * Subclass options must be registered before this runs, because parse only recognises
     * registered options. Passing true makes parsing stop at the first non-option token instead of
     * failing on it. A missing -j or -d, a malformed -j or a nonexistent path prints a message and
     * ends the JVM through System.exit.
     */
    protected void dealArgs(String[] args) throws Exception {
        DefaultParser parser = new DefaultParser();
        addCommonOption();
        line = parser.parse(options, args, true);
        if (line.hasOption('h')) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp(helpMsg, options);
            System.exit(0);
        }
        if (line.hasOption('c')) {
            clean = true;
        }
        if (line.hasOption('j')) {
            String[] jdbcInfo = line.getOptionValue('j').split(":");
            if (jdbcInfo.length != 7) {
                System.out.println("-j参数格式不正确，格式参考(数据库名:主机:端口:数据库名:用户名:密码:模式名)");
                System.exit(0);
            }
            // valueOf is case sensitive and throws IllegalArgumentException for a type name not in
            // DBTypeEnum.
            DBTypeEnum dbTypeEnum = DBTypeEnum.valueOf(jdbcInfo[0]);
            jdbcBean = new JdbcBean();
            jdbcBean.setClazz(DriverUtil.getDriverClass(jdbcInfo[0]));
            String urlModel = getUrlFormatter(dbTypeEnum);
            Map<String, Object> paraMap = new HashMap<>();
            paraMap.put("host", jdbcInfo[1]);
            paraMap.put("port", jdbcInfo[2]);
            paraMap.put("dbname", jdbcInfo[3]);
            // The host, port and dbname keys match the ${...} placeholders in the template from
            // getUrlFormatter.
            jdbcBean.setDbUrl(TemplateUtil.strVm2str(paraMap, urlModel));
            jdbcBean.setUser(jdbcInfo[4]);
            jdbcBean.setPassword(jdbcInfo[5]);
            jdbcBean.setSchema(jdbcInfo[6]);
        } else {
            System.out.println("-j参数必须");
            System.exit(0);
        }
        if (line.hasOption('d')) {
            dirFile = new File(line.getOptionValue('d'));
            if (!dirFile.exists()) {
                System.out.println("数据备份本地目录[" + dirFile.getAbsolutePath() + "]不存在");
                System.exit(0);
            }
        } else {
            System.out.println("-d参数必须");
            System.exit(0);
        }

        if (line.hasOption('n')) {
            // A non-numeric -n throws NumberFormatException out of dealArgs; without -n the
            // default of 5 stays.
            threadNum = Integer.parseInt(line.getOptionValue('n'));
        }

        if (line.hasOption('i')) {
            include = line.getOptionValue('i');
        }

        if (line.hasOption('e')) {
            exclude = line.getOptionValue('e');
        }

        if (line.hasOption('t')) {
            dbObj = line.getOptionValue('t');
        }

    }

    /**
     * The -j and -t help texts are built from the enum values, so new DBTypeEnum or DbObjEnum
     * constants appear in the -h output.
     */
    protected void addCommonOption() {
        options.addOption("h", "help", false, "Help information ");
        StringBuffer jdbcInfo = new StringBuffer();
        jdbcInfo.append("JDBC配置信息,格式如下：").append("\n");
        jdbcInfo.append("数据库名:主机:端口:数据库名:用户名:密码:模式名").append("\n");
        jdbcInfo.append("其中数据名有如下选择：" + StringUtils.join(DBTypeEnum.values(), ",")).append("\n");
        jdbcInfo.append("Oracle数据库JDBC配置示例：").append("\n");
        jdbcInfo.append("oracle:192.168.2.253:1521:orcl:test:123456:test");
        options.addOption("j", "jdbc configuration information,required", true, jdbcInfo.toString());
        options.addOption("d", "directory,required", true, "数据备份本地目录名");
        options.addOption("n", "threan num", true, "数据备份线程数,默认线程数为5");

        StringBuffer dataType = new StringBuffer();
        dataType.append( "备份或恢复数据对象,格式如：数据对象(子对象),没有括号或者括号内为空表示针对当前数据对象内所有子对象").append("\n");
        dataType.append( "有如下可选：").append("\n");
        // First pass lists constant names in the syntax -t accepts, with sub-jobs in brackets; the
        // second pass repeats this with display names.
        for (DbObjEnum dbObjEnum : DbObjEnum.values()) {
            if (dbObjEnum.getSubJobs() == null || dbObjEnum.getSubJobs().length == 0) {
                dataType.append(dbObjEnum.name()).append("\n");
            } else {
                dataType.append(dbObjEnum.name()).append("(").append(StringUtils.join(dbObjEnum.getSubJobs(), ",")).append(")\n");
            }
        }
        dataType.append("对应中文描述：").append("\n");
        for (DbObjEnum dbObjEnum : DbObjEnum.values()) {
            if (dbObjEnum.getSubJobs() == null || dbObjEnum.getSubJobs().length == 0) {
                dataType.append(dbObjEnum.getDisplayName()).append("\n");
            } else {
                dataType.append(dbObjEnum.getDisplayName()).append("(");
                boolean flag = false;
                for (DbObjEnum.DbSubObjEnum dbSubObjEnum : dbObjEnum.getSubJobs()) {
                    if (flag) {
                        dataType.append(",");
                    }
                    dataType.append(dbSubObjEnum.getDisplayName());
                    flag = true;
                }
                dataType.append(")\n");
            }
        }
        dataType.append("示例：TAB(tab,pk),OTHER(trigger,type)").append("\n");
        dataType.append("表示只对表相关对象中表结构相关对象(表结构,表主键),其它非表对象(触发器,类型)导出");
        options.addOption("t", "backup data object", true, dataType.toString());

        options.addOption("i", "include object name", true, "包含的对象名称,多个对象名称以英文逗号分隔");
        options.addOption("e", "exclude object name", true, "排除的对象名称,多个对象名称以英文逗号分隔");
    }

    protected void setHelpMsg(String helpMsg) {
        BaseRun.helpMsg = helpMsg;
    }

    /**
     * Looks for a file named STOP in the current working directory; the launchers poll this once
     * per second.
     */
    protected static boolean stopIt() {
        File stopFile = new File("STOP");
        if (stopFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the parsed thread count, include, exclude and clean values into the tool; a null tool
     * is ignored.
     */
    protected static void setToolCommonParam(AbsMgTool tool) {
        if (tool == null) {
            return;
        }
        tool.setThreadNum(BaseRun.threadNum);
        tool.setInclude(BaseRun.include);
        tool.setExclude(BaseRun.exclude);
        tool.setClean(BaseRun.clean);
    }

    /**
     * 用于日志的运行参数，隐藏-j参数中的密码
     */
    protected static String getArgsForLog(String[] args) {
        // Must run after dealArgs, since line has to hold a seven-field -j value whose index 5 is
        // overwritten.
        String jdbcArg = line.getOptionValue('j');
        String[] jdbcInfo = jdbcArg.split(":");
        jdbcInfo[5] = "******";
        String maskedArg = StringUtils.join(jdbcInfo, ":");
        List<String> logArgs = new ArrayList<>();
        for (String arg : args) {
            // oracle:h:1521:orcl:test:123456:test becomes oracle:h:1521:orcl:test:******:test;
            // arguments not containing the raw -j value pass through unchanged.
            logArgs.add(arg.replace(jdbcArg, maskedArg));
        }
        return StringUtils.join(logArgs, " ");
    }

    /**
     * A new object starts at each run of capital letters, so object names must be upper case and
     * bracketed sub-object names must contain no capitals. For TAB(tab,pk),OTHER(trigger,type) the
     * runs start at 0 and 12, giving TAB(tab,pk), with the comma at 11 cut by the -1, and then the
     * rest from 12, OTHER(trigger,type).
     */
    protected List<JobBean> getJobBeanList(JobEnum jobEnum, String dbObjStr) {
        char[] chars = dbObjStr.toCharArray();
        // 每段连续大写字母的起始位置即一个数据对象的开始
        List<Integer> indexs = new ArrayList<>();
        int i = 0;
        boolean isUppercase = false;
        for (char c : chars) {
            if (c >= 'A' && c <= 'Z' && !isUppercase) {
                isUppercase = true;
                indexs.add(i);
            }
            if (c < 'A' || c > 'Z') {
                isUppercase = false;
            }
            i++;
        }
        List<JobBean> objEnumList = new ArrayList<>();
        for (int j = 0; j < indexs.size() - 1; j++) {
            // 去掉对象之间的分隔逗号
            String objInfo = dbObjStr.substring(indexs.get(j), indexs.get(j + 1) - 1);
            objEnumList.add(getJobBean(jobEnum, objInfo));
        }
        objEnumList.add(getJobBean(jobEnum, dbObjStr.substring(indexs.get(indexs.size() - 1))));
        return objEnumList;
    }

    /**
     * For a segment such as TAB(tab,pk), the text before '(' names the DbObjEnum constant and the
     * bracket contents, if not blank, go into the job's JSON parameters under subs. TAB and TAB()
     * both give a job without subs, meaning every sub-object; an unknown name throws
     * IllegalArgumentException from valueOf.
     */
    private JobBean getJobBean(JobEnum jobEnum, String objInfo) {
        int leftBracketIndex = objInfo.indexOf("(");
        int rightBracketIndex = objInfo.lastIndexOf(")");
        DbObjEnum dbObjEnum = null;
        if (leftBracketIndex != -1 && rightBracketIndex != -1) {
            dbObjEnum = DbObjEnum.valueOf(objInfo.substring(0, leftBracketIndex));
        } else {
            dbObjEnum = DbObjEnum.valueOf(objInfo);
        }
        JobBean dbObjBean = new JobBean(jobEnum, dbObjEnum);
        if (leftBracketIndex != -1 && rightBracketIndex != -1 && StringUtils.isNotBlank(objInfo.substring(leftBracketIndex + 1, rightBracketIndex))) {
            dbObjBean.getJsonParam().set("subs", objInfo.substring(leftBracketIndex + 1, rightBracketIndex));
        }
        return dbObjBean;
    }

    /**
     * A type missing from this map gets null instead of a template.
     */
    private String getUrlFormatter(DBTypeEnum dbTypeEnum) {
        Map<DBTypeEnum, String> dbUrlMap = new HashMap<>();
        dbUrlMap.put(DBTypeEnum.oracle, "jdbc:oracle:thin:@${host}:${port}/${dbname}");
        dbUrlMap.put(DBTypeEnum.hhdb, "jdbc:hhdbsql://${host}:${port}/${dbname}");
        dbUrlMap.put(DBTypeEnum.hsql, "jdbc:hsqldb:hsql://${host}:${port}/${dbname}");
        dbUrlMap.put(DBTypeEnum.mysql, "jdbc:mysql://${host}:${port}/${dbname}?zeroDateTimeBehavior=CONVERT_TO_NULL&rewriteBatchedStatements=true&useCursorFetch=true&serverTimezone=Asia/Shanghai");
        dbUrlMap.put(DBTypeEnum.pgsql, "jdbc:postgresql://${host}:${port}/${dbname}");
        dbUrlMap.put(DBTypeEnum.sqlserver, "jdbc:sqlserver://${host}:${port};DatabaseName=${dbname}");
        dbUrlMap.put(DBTypeEnum.db2, "jdbc:db2://${host}:${port}/${dbname}");
        dbUrlMap.put(DBTypeEnum.mongodb, "mongodb://${host}:${port}/${dbname}");
        dbUrlMap.put(DBTypeEnum.hive, "jdbc:hive2://${host}:${port}/${dbname}");
        dbUrlMap.put(DBTypeEnum.mariadb, "jdbc:mariadb://${host}:${port}/${dbname}");
        dbUrlMap.put(DBTypeEnum.oscar, "jdbc:oscar://${host}:${port}/${dbname}");
        dbUrlMap.put(DBTypeEnum.dm, "jdbc:dm://${host}:${port}/${dbname}");
        dbUrlMap.put(DBTypeEnum.kingbase, "jdbc:kingbase8://${host}:${port}/${dbname}");
        dbUrlMap.put(DBTypeEnum.informix, "jdbc:informix-sqli://${host}:${port}/${dbname}:DELIMIDENT=y");
        return dbUrlMap.get(dbTypeEnum);
    }
}
