/*
 * Wraps one OraVarExp as a function argument; toString delegates to it, so setExp must be called
 * before printing.
 */
package com.hh.frame.parser.base.cmmn;

import com.hh.frame.parser.ora.exp.OraVarExp;

/**
 * 函数参数,toString()为参数表达式的文本
 */
public class Argument {
    private OraVarExp exp;

    public void setExp(OraVarExp exp) {
        this.exp = exp;
    }

    @Override
    public String toString() {
        return exp.toString();
    }
}
