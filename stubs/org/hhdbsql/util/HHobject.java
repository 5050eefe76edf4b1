/*
 * Declares only a serialVersionUID; setType, setValue and all else come unchanged from PGobject.
 */
package org.hhdbsql.util;

import org.postgresql.util.PGobject;

/**
 * 替身(stand-in): 恒辉数据库(HHDB)驱动中的HHobject,该驱动不在Maven仓库中。
 * 只提供项目调用的setType/setValue,交给PostgreSQL驱动的PGobject完成。
 */
public class HHobject extends PGobject {
    private static final long serialVersionUID = 1L;
}
