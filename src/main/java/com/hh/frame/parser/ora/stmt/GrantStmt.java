/*
 * Collects the parts of a GRANT statement: privileges, an optional ON object, grantees and WITH
 * options. toString joins them in a fixed order. Privileges are rendered through their own
 * toString, and the object and grantee names go through quoteName.
 */
package com.hh.frame.parser.ora.stmt;

import com.hh.frame.parser.AbsStmt;
import com.hh.frame.parser.ora.exp.OraFunExp;
import com.hh.frame.parser.ora.exp.OraVarExp;

import java.util.ArrayList;
import java.util.List;

/**
 * Oracle授权语句:
 * GRANT 权限[,权限] [ON "属主"."对象"] TO "被授予者"[,...] [WITH ADMIN OPTION] [WITH HIERARCHY OPTION] [WITH GRANT OPTION]
 * 权限原样输出,被授予者和对象名加双引号保持大小写
 */
public class GrantStmt extends AbsStmt {
    /**
     * Declared as Object so it can hold both OraVarExp and OraFunExp; only their toString is used.
     */
    private final List<Object> privExps = new ArrayList<>();
    private final List<String> grantees = new ArrayList<>();
    private boolean hasOn;
    /** 对象名,格式为 属主.对象名 */
    private String objName;
    private boolean admin;
    private boolean grantable;
    private boolean hierarchy;

    public void addGrantee(String grantee) {
        grantees.add(grantee);
    }

    /**
     * Returns the live list, so changes made by the caller show up in toString.
     */
    public List<String> getGrantees() {
        return grantees;
    }

    public void addPrivExp(OraVarExp exp) {
        privExps.add(exp);
    }

    public void addPrivExp(OraFunExp exp) {
        privExps.add(exp);
    }

    /**
     * 权限表达式的文本列表
     */
    public List<String> getPrivExps() {
        // A new list of strings is built on every call.
        List<String> list = new ArrayList<>();
        for (Object exp : privExps) {
            list.add(exp.toString());
        }
        return list;
    }

    public void setHasOn(boolean hasOn) {
        this.hasOn = hasOn;
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setGrantable(boolean grantable) {
        this.grantable = grantable;
    }

    public void setHierarchy(boolean hierarchy) {
        this.hierarchy = hierarchy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("GRANT ");
        sb.append(String.join(", ", getPrivExps()));
        // ON is printed only when hasOn is set and an object name is present.
        if (hasOn && objName != null) {
            // The name is split at its first dot, so SCOTT.EMP prints as "SCOTT"."EMP". With no
            // dot, dot is -1 and the whole name is quoted alone.
            int dot = objName.indexOf('.');
            sb.append(" ON ");
            if (dot > 0) {
                sb.append(quoteName(objName.substring(0, dot))).append('.');
            }
            sb.append(quoteName(objName.substring(dot + 1)));
        }
        sb.append(" TO ");
        // Grantees are separated by a comma and a space; an empty list leaves nothing after TO.
        for (int i = 0; i < grantees.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(quoteName(grantees.get(i)));
        }
        // The options are always printed in the order ADMIN, HIERARCHY, GRANT, whatever order they
        // were set in.
        if (admin) {
            sb.append(" WITH ADMIN OPTION");
        }
        if (hierarchy) {
            sb.append(" WITH HIERARCHY OPTION");
        }
        if (grantable) {
            sb.append(" WITH GRANT OPTION");
        }
        return sb.toString();
    }
}
