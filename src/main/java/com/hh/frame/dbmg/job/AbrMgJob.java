/*
 * Adds options read from a JSON parameter object to the job base: a clean flag, comma-separated
 * include and exclude lists, and a required local directory. initData(JdbcBean, JsonObject) must
 * run before the job reads these fields. It throws when the parameter object or its dir key is
 * missing. getExecSubJobArr cuts the subclass's category of sub-object kinds down to those valid
 * for the database type and, if the caller asks, to the ones it names. Two helpers map names
 * between object form and directory form through DirNameUtil.
 */
package com.hh.frame.dbmg.job;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.dbmg.base.DirNameUtil;
import com.hh.frame.dbmg.job.base.DbObjEnum;
import com.hh.frame.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class AbrMgJob extends AbrJob {

    protected final String DBTYPE_FILE_NAME = "DBTYPE";

    protected final String JOB_LOG_DELIMITER = "- - - - - - - - - - - - - - - - - - "; // 任务日志存储的分割符

    protected String localDir;

    protected JsonObject jobJsonParam;

    /**
     * initData appends to both lists and never clears them, so calling it twice adds the entries a
     * second time.
     */
    protected List<String> excludeList = new ArrayList<String>();

    protected List<String> includeList = new ArrayList<String>();


    /**
     * clean, include and exclude are read before dir is checked. When dir is absent, the exception
     * is thrown after the lists have already been filled.
     */
    public void initData(JdbcBean jdbcBean, JsonObject jobJsonParam) throws Exception {
        initData(jdbcBean);
        this.jobJsonParam = jobJsonParam;
        if (this.jobJsonParam != null) {
            if (this.jobJsonParam.contains("clean")) {
                clean = this.jobJsonParam.getBoolean("clean");
            }

            if (this.jobJsonParam.contains("include")) {
                String include = this.jobJsonParam.getString("include");
                // StringUtils.split drops empty tokens and does not trim. So "a,,b" gives a and b,
                // and "a, b" keeps the leading space in " b".
                String[] array = StringUtils.split(include, ",");
                for (String s : array) {
                    includeList.add(s);
                }
            }

            if (this.jobJsonParam.contains("exclude")) {
                String exclude = this.jobJsonParam.getString("exclude");
                String[] array = StringUtils.split(exclude, ",");
                for (String s : array) {
                    excludeList.add(s);
                }
            }
            // dir is the only key that must be present.
            if (this.jobJsonParam.contains("dir")) {
                localDir = this.jobJsonParam.getString("dir");
            } else {
                throw new Exception("参数不能为空!");
            }

        } else {
            throw new Exception("参数不能为空!");
        }
    }

    /**
     * getExecSubJobArr casts this result to DbObjEnum, so a subclass must return a DbObjEnum
     * constant for that method to work.
     */
    public abstract Enum<?> getDbObjEnum();

    /**
     * A blank selection returns the full list for the database type. Otherwise each
     * comma-separated name is kept, in the order given and with duplicates, only if it exactly
     * matches a DbSubObjEnum constant name that is in that list. For example, with OTHER on mysql,
     * "view,pack,foo" gives just view: pack is not in mysql's list, and foo is not a constant, so
     * both get the same info message.
     */
    protected DbObjEnum.DbSubObjEnum[] getExecSubJobArr(String selectedSubJobs, DBTypeEnum dbTypeEnum) {
        DbObjEnum.DbSubObjEnum[] subs = ((DbObjEnum) getDbObjEnum()).getDbSubObjJobs(dbTypeEnum);
        if (StringUtils.isNotBlank(selectedSubJobs)) {
            String[] types = selectedSubJobs.split(",");
            List<DbObjEnum.DbSubObjEnum> subObjEnumList = new ArrayList<DbObjEnum.DbSubObjEnum>();
            for (int i = 0; i < types.length; i++) {
                try {
                    // valueOf is case-sensitive and throws for unknown names, including names with
                    // spaces around them, which the catch below logs and skips.
                    DbObjEnum.DbSubObjEnum objEnum = DbObjEnum.DbSubObjEnum.valueOf(types[i]);
                    if (Arrays.asList(subs).contains(objEnum)) {
                        // 当前数据库类型
                        subObjEnumList.add(objEnum);
                    } else {
                        logBean.addInfo(types[i] + "-针对当前数据库" + dbTypeEnum + "不是有效的子任务类型");
                    }
                } catch (Exception e) {
                    logBean.addInfo(types[i] + "-针对当前数据库" + dbTypeEnum + "不是有效的子任务类型");
                    continue;
                }
            }
            // The result can be empty when none of the selected names is valid.
            subs = subObjEnumList.toArray(new DbObjEnum.DbSubObjEnum[subObjEnumList.size()]);
        }
        return subs;
    }

    // 获取数据库命名对象通用名称
    protected List<String> getObjNameList(List<String> tabDirNames) throws Exception {
        List<String> resultList = new ArrayList<String>();
        for (String s : tabDirNames) {
            // The output has one entry per input and keeps the input order. A failure in
            // DirNameUtil stops the whole conversion.
            resultList.add(DirNameUtil.toObjName(s));
        }
        return resultList;
    }

    // 转换为文件夹名称
    protected List<String> getDirNameList(List<String> tabObjNames) throws Exception {
        List<String> resultList = new ArrayList<String>();
        for (String s : tabObjNames) {
            resultList.add(DirNameUtil.toDirName(s));
        }
        return resultList;
    }

}
