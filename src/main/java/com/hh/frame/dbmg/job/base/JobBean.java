/*
 * Describes one job: its JobEnum kind, an optional DbObjEnum category, an optional name, and a
 * JSON parameter object that starts empty and can be replaced. getJobName falls back to the
 * category's display label when the name is blank.
 */
package com.hh.frame.dbmg.job.base;

import com.hh.frame.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class JobBean{

    private String jobName;

    private DbObjEnum dbObjEnum;

    private JobEnum jobEnum;

    private JsonObject jsonParam=new JsonObject();

    public JobBean(JobEnum jobEnum) {
        this.jobEnum = jobEnum;
    }

    public JobBean(String jobName,JobEnum jobEnum, DbObjEnum dbObjEnum) {
        this.jobName=jobName;
        this.jobEnum = jobEnum;
        this.dbObjEnum = dbObjEnum;
    }

    public JobBean(JobEnum jobEnum, DbObjEnum dbObjEnum) {
        this.jobEnum = jobEnum;
        this.dbObjEnum = dbObjEnum;
    }

    public JobBean(String jobName, JobEnum jobEnum) {
        this.jobName=jobName;
        this.jobEnum = jobEnum;
    }

    public JobEnum getJobEnum() {
        return jobEnum;
    }

    public DbObjEnum getDbObjEnum() {
        return dbObjEnum;
    }

    public String getJobName() {
        // For example, new JobBean(exp, TAB) returns TAB's label. When the category is also null,
        // the stored name is returned as it is, which may be null or blank.
        if(StringUtils.isBlank(jobName) && dbObjEnum != null){
            return dbObjEnum.displayName;
        }else {
            return jobName;
        }
    }

    public JsonObject getJsonParam() {
        return jsonParam;
    }

    public void setJsonParam(JsonObject jsonParam) {
        this.jsonParam = jsonParam;
    }
}
