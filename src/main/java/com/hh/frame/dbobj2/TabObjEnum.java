/*
 * Lists the table sub-object kinds and maps each one to the constraint type code used by a
 * database's data dictionary. getDBTypeName picks a code set for the database family, and code
 * selects the entry for the kind. A null result means there is no code: INDEX on every database,
 * CK on mysql and mariadb, and every kind on any database not listed.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;

/**
 * 表的子对象类型
 */
public enum TabObjEnum {
    CK("约束"), FK("外键"), UK("唯一键"), PK("主键"), INDEX("索引");

    private final String desc;

    TabObjEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 子对象类型在各数据库数据字典中的编码
     */
    public static String getDBTypeName(TabObjEnum tabObj, DBTypeEnum dbType) {
        switch (dbType) {
            case oracle:
            case dm:
            case informix:
            case cirrodata:
                // For example, FK on dm returns "R", while PK on pgsql returns the lower-case "p".
                return code(tabObj, "C", "R", "U", "P");
            case pgsql:
            case hhdb:
            case kingbase:
            case oscar:
                return code(tabObj, "c", "f", "u", "p");
            case mysql:
            case mariadb:
                return code(tabObj, null, "FOREIGN KEY", "UNIQUE", "PRIMARY KEY");
            case sqlserver:
                return code(tabObj, "C", "F", "UQ", "PK");
            case db2:
                return code(tabObj, "K", "F", "U", "P");
            default:
                return null;
        }
    }

    private static String code(TabObjEnum tabObj, String ck, String fk, String uk, String pk) {
        switch (tabObj) {
            case CK:
                return ck;
            case FK:
                return fk;
            case UK:
                return uk;
            case PK:
                return pk;
            default:
                return null;
        }
    }
}
