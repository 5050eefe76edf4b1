/*
 * Three constants plus a lookup by exact name.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum EnumTest {
    TEST1, TEST2, TEST3;


    /**
     * Anything but an exact constant name, null included, throws a checked Exception.
     */
    public static EnumTest getType(String type) throws Exception {
        for (EnumTest enumTest : EnumTest.values()) {
            if (enumTest.toString().equals(type)) {
                return enumTest;
            }
        }
        throw new Exception("枚举类型未找到");
    }

}
