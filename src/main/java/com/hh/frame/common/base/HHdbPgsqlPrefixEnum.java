package com.hh.frame.common.base;

/**
 * HHDB与PostgreSQL系统表前缀
 */
public enum HHdbPgsqlPrefixEnum {
    /**
     * Holds the two system-table prefixes, pg and hh, as constants.
     */
    pg, hh
}
