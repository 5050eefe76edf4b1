/*
 * Sorts database object kinds into three categories. Each has a display label and a default list
 * of sub-object kinds, and DATA has none. getDbSubObjJobs narrows TAB and OTHER to the kinds that
 * apply to one database type. It falls back to the default list for a null type or a type with no
 * case. isContains checks whether a sub-object kind is in that narrowed list. The nested
 * DbSubObjEnum gives each sub-object kind a label.
 */
package com.hh.frame.dbmg.job.base;

import com.hh.frame.common.base.DBTypeEnum;

public enum DbObjEnum {
    // 表相关对象
    TAB("表相关对象", DbSubObjEnum.tab, DbSubObjEnum.index, DbSubObjEnum.pk, DbSubObjEnum.uk,
            DbSubObjEnum.ck, DbSubObjEnum.fk, DbSubObjEnum.cmt),

    // 表数据
    DATA("表数据"),

    // 函数过程等名称

    OTHER("非表数据对象", DbSubObjEnum.function, DbSubObjEnum.procedure, DbSubObjEnum.sequence, DbSubObjEnum.trigger,
            DbSubObjEnum.dblink, DbSubObjEnum.type, DbSubObjEnum.typebody, DbSubObjEnum.pack, DbSubObjEnum.packbody,
            DbSubObjEnum.synonym, DbSubObjEnum.view, DbSubObjEnum.job, DbSubObjEnum.rule, DbSubObjEnum.def,
            DbSubObjEnum.mviewlog, DbSubObjEnum.mview);

    String displayName;

    private DbSubObjEnum[] subJobs;

    /**
     * Varargs give DATA a zero-length array rather than null.
     */
    DbObjEnum(String displayName, DbSubObjEnum... subJobs) {
        this.displayName = displayName;
        this.subJobs = subJobs;
    }

    /**
     * This is the stored array, not a copy, so writing into it changes it for every caller.
     */
    public DbSubObjEnum[] getSubJobs() {
        return subJobs;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The TAB and OTHER branches build a new array on each call, and the order in each array is
     * the order in which callers receive the kinds.
     */
    public DbSubObjEnum[] getDbSubObjJobs(DBTypeEnum dbTypeEnum) {
        if (dbTypeEnum == null) {
            return subJobs;
        }
        if (this == TAB) {
            switch (dbTypeEnum) {
                // For sqlserver, the only difference from the default is that ck comes second,
                // before index.
                case sqlserver:
                    return new DbSubObjEnum[]{DbSubObjEnum.tab, DbSubObjEnum.ck, DbSubObjEnum.index, DbSubObjEnum.pk,
                            DbSubObjEnum.uk, DbSubObjEnum.fk, DbSubObjEnum.cmt};
                default:
                    return new DbSubObjEnum[]{DbSubObjEnum.tab, DbSubObjEnum.index, DbSubObjEnum.pk, DbSubObjEnum.uk,
                            DbSubObjEnum.ck, DbSubObjEnum.fk, DbSubObjEnum.cmt};
            }
        } else if (this == OTHER) {
            // This switch has no default, so a type not listed here falls through to the
            // category's full default list below.
            switch (dbTypeEnum) {
                case sqlserver:
                    return new DbSubObjEnum[]{DbSubObjEnum.function, DbSubObjEnum.procedure, DbSubObjEnum.sequence,
                            DbSubObjEnum.trigger, DbSubObjEnum.synonym, DbSubObjEnum.view, DbSubObjEnum.rule,
                            DbSubObjEnum.def, DbSubObjEnum.type};
                case mysql:
                    return new DbSubObjEnum[]{DbSubObjEnum.function, DbSubObjEnum.procedure, DbSubObjEnum.trigger,
                            DbSubObjEnum.view, DbSubObjEnum.job};
                case oracle:
                // oracle and oscar share one list, and so do hhdb and pgsql below.
                case oscar:
                    return new DbSubObjEnum[]{DbSubObjEnum.function, DbSubObjEnum.procedure, DbSubObjEnum.trigger,
                            DbSubObjEnum.dblink, DbSubObjEnum.pack, DbSubObjEnum.packbody, DbSubObjEnum.sequence,
                            DbSubObjEnum.synonym, DbSubObjEnum.view, DbSubObjEnum.job, DbSubObjEnum.mviewlog,
                            DbSubObjEnum.mview, DbSubObjEnum.type, DbSubObjEnum.typebody};
                case hhdb:
                case pgsql:
                    return new DbSubObjEnum[]{DbSubObjEnum.function, DbSubObjEnum.procedure, DbSubObjEnum.trigger,
                            DbSubObjEnum.sequence, DbSubObjEnum.view, DbSubObjEnum.mview, DbSubObjEnum.type};
                case db2:
                    return new DbSubObjEnum[]{DbSubObjEnum.function, DbSubObjEnum.procedure, DbSubObjEnum.trigger,
                            DbSubObjEnum.sequence, DbSubObjEnum.synonym, DbSubObjEnum.view, DbSubObjEnum.type};
                case dm:
                    return new DbSubObjEnum[]{DbSubObjEnum.function, DbSubObjEnum.procedure, DbSubObjEnum.trigger,
                            DbSubObjEnum.pack, DbSubObjEnum.packbody, DbSubObjEnum.sequence, DbSubObjEnum.synonym,
                            DbSubObjEnum.view, DbSubObjEnum.mviewlog, DbSubObjEnum.mview, DbSubObjEnum.type,
                            DbSubObjEnum.typebody};

                case kingbase:
                    return new DbSubObjEnum[]{DbSubObjEnum.function, DbSubObjEnum.procedure, DbSubObjEnum.trigger,
                            DbSubObjEnum.pack, DbSubObjEnum.packbody, DbSubObjEnum.sequence, DbSubObjEnum.synonym,
                            DbSubObjEnum.view, DbSubObjEnum.mview, DbSubObjEnum.type};

                case informix:
                    return new DbSubObjEnum[]{DbSubObjEnum.function, DbSubObjEnum.procedure, DbSubObjEnum.trigger,
                            DbSubObjEnum.sequence, DbSubObjEnum.synonym, DbSubObjEnum.view, DbSubObjEnum.type};
            }
        }
        // Reached for DATA, for a null type, and for any type the switches above do not list.
        return subJobs;
    }

    /**
     * Matches by constant name, ignoring case, against the list for the given type. For example,
     * pack is in OTHER's list for oracle but not for mysql. DATA always returns false, because its
     * list is empty.
     */
    public boolean isContains(DBTypeEnum dbTypeEnum, DbSubObjEnum subObjEnum) {
        if (subJobs == null) {
            return false;
        }

        for (DbSubObjEnum dbSubObjEnum : this.getDbSubObjJobs(dbTypeEnum)) {
            if (subObjEnum.name().equalsIgnoreCase(dbSubObjEnum.name())) {
                return true;
            }
        }
        return false;
    }

    /**
     * AbrMgJob looks these constants up by exact name with valueOf, so renaming one changes which
     * selection strings are accepted.
     */
    public static enum DbSubObjEnum {

        tab("表结构"), cmt("注释"),

        // 索引
        index("索引"),

        // 约束
        ck("约束"), fk("外键"), uk("唯一键"), pk("主键"), function("函数"), procedure("存储过程"),

        trigger("触发器"), dblink("dblink"), type("类型"), typebody("类型体"), sequence("序列"), pack("包"),
        packbody("包体"), synonym("同义词"), job("定时任务"), mview("物化视图"), view("视图"), mviewlog("物化视图日志"),

        // sqlserver
        rule("规则"), def("默认约束");// sqlserver 的默认值约束

        String displayName;

        DbSubObjEnum(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
