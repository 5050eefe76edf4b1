/*
 * Base for constraint exporters that picks the output file from the constraint type, with one file
 * each for check, foreign key, unique and primary key constraints, and removes any earlier copy of
 * it.
 */
package com.hh.frame.dbmg.exp.obj.base;

import com.hh.frame.dbobj2.TabObjEnum;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public abstract class AbsExpCon extends AbsTabNames {

    protected TabObjEnum consType;

    public AbsExpCon(File dirFile, String schema, TabObjEnum consType,List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile, schema,includeList,excludeList);
        this.consType=consType;

        // The type check sits inside this branch, so with a null directory any consType is
        // accepted and no file is chosen.
        if (dirFile != null) {
            //建立导出 文件

            if (consType == TabObjEnum.CK) {
                sqlFile = getSqlFile("ck.sql");

            } else if (consType == TabObjEnum.FK) {
                sqlFile = getSqlFile("fk.sql");

            } else if (consType == TabObjEnum.UK) {
                sqlFile = getSqlFile("uk.sql");

            } else if (consType == TabObjEnum.PK) {
                sqlFile = getSqlFile("pk.sql");

            }else{
                throw new RuntimeException(consType+"不支持");
            }

            //先删除绑定文件
            FileUtils.deleteQuietly(sqlFile);
        }

    }

    public AbsExpCon(File dirFile, String schema, TabObjEnum consType) throws Exception {
        this(dirFile, schema, consType, null, null);
    }


}
