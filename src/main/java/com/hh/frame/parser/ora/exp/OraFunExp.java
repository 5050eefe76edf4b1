/*
 * Holds a function-style expression, such as a column-level privilege, as a name and a list of
 * arguments, and prints it as text.
 */
package com.hh.frame.parser.ora.exp;

import com.hh.frame.parser.base.cmmn.Argument;

import java.util.ArrayList;
import java.util.List;

/**
 * Oracle函数形式的表达式,toString()为 NAME(arg1,arg2),如列级权限 UPDATE(COL1,COL2)
 */
public class OraFunExp {
    private String name;
    private final List<Argument> arguments = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public void addArgument(Argument argument) {
        arguments.add(argument);
    }

    @Override
    public String toString() {
        // Arguments are joined by commas with no spaces, so a call with no arguments prints as
        // NAME().
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < arguments.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(arguments.get(i));
        }
        return sb.append(')').toString();
    }
}
