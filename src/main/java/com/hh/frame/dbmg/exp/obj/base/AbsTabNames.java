/*
 * Adds table-name state to AbsExpObj: a list of names and a flag for subclasses. It also adds
 * getSqlFile, which places a named file in the export directory and so needs dirFile set.
 */
package com.hh.frame.dbmg.exp.obj.base;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbsTabNames extends AbsExpObj {


    protected List<String> tabNames = new ArrayList<>();


    protected boolean constainStoreInfo;



    public File getSqlFile(String fileName) {
        return new File(dirFile.getAbsoluteFile() + File.separator + fileName);
    }

    public AbsTabNames(File dirFile, String schema, List<String> includeList, List<String> excludeList) throws Exception {
        super(dirFile, schema);
        //过滤条件
        if (includeList != null) {
            // Keeps the caller's list object itself rather than a copy, so later changes the
            // caller makes show up in the filter.
            this.includeList = includeList;
        }
        if (excludeList != null) {
            this.excludeList = excludeList;
        }
    }

    public void setConstainStoreInfo(boolean constainStoreInfo) {
        this.constainStoreInfo = constainStoreInfo;
    }

    public AbsTabNames(File dirFile, String schema) throws Exception {
        this(dirFile, schema, null, null);
    }


}
