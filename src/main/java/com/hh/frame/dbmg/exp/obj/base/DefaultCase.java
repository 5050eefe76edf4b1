/*
 * Letter case an exporter reports through getDefaultCase: upper, lower or none.
 */
package com.hh.frame.dbmg.exp.obj.base;

public enum DefaultCase{

    UPPER,
    LOWER,
    NONE
}
