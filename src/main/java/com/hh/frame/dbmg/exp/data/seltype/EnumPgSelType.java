/*
 * Maps PostgreSQL type names to PgSelType categories through a static lookup over the constants
 * below. Several names share one category, and any name not listed falls to OTHER.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum EnumPgSelType {
    OID("oid", PgSelType.OID),
    REFCURSOR("refcursor", PgSelType.REFCURSOR),
    MONEY("money", PgSelType.MONEY),
    //NUMBER
    INT("int", PgSelType.NUMBER),
    INT2("int2", PgSelType.NUMBER),
    INT4("int4", PgSelType.NUMBER),
    INT8("int8", PgSelType.NUMBER),
    INTEGER("integer", PgSelType.NUMBER),
    SERIAL("serial", PgSelType.NUMBER),
    BIG_INT("bigint", PgSelType.NUMBER),
    BIG_SERIAL("bigserial", PgSelType.NUMBER),
    SMALL_INT("smallint", PgSelType.NUMBER),
    SMALL_SERIAL("smallserial", PgSelType.NUMBER),
    DECIMAL("decimal", PgSelType.NUMBER),
    PRECISION("precision", PgSelType.NUMBER),
    //DOUBLE
    FLOAT4("float4", PgSelType.DOUBLE),
    FLOAT8("float8", PgSelType.DOUBLE),
    DOUBLE_PRECISION("double precision", PgSelType.DOUBLE),
    REAL("real", PgSelType.DOUBLE),
    //NUMERIC
    NUMERIC("numeric", PgSelType.NUMERIC),
    //DATE
    DATE("date", PgSelType.DATE),
    //TIME
    TIME("time", PgSelType.TIME),
    //TIMESTAMP
    TIMESTAMP("timestamp", PgSelType.TIMESTAMP),
    /**
     * Only this exact spelling matches, so "timestamptz" is not listed and resolves to OTHER.
     */
    TIMESTAMP_TIMEZONE("timestamp with time zone", PgSelType.TIMESTAMP),
    //JSON
    JSON("json", PgSelType.JSON),
    JSONB("jsonb", PgSelType.JSON),
    XML("xml", PgSelType.XML),
    ENUM("testenum", PgSelType.ENUM),
    UUID("uuid", PgSelType.UUID),
    INET("inet", PgSelType.INET),
    //BIT
    BIT("bit", PgSelType.BIT),
    VAR_BIT("varbit", PgSelType.BIT);

    private PgSelType pgSelType;
    private String typeName;

    private EnumPgSelType(String typeName, PgSelType pgSelType) {
        this.pgSelType = pgSelType;
        this.typeName = typeName;
    }

    /**
     * Checks the array prefix first, then scans values() in declaration order with case-sensitive
     * equals. For example, "_int4" gives ARRAY, "int4" gives NUMBER, and "INT4" or "varchar" gives
     * OTHER.
     */
    public static PgSelType getTypeByTypeName(String typeName) {
        // 以下划线开头的类型名为数组类型
        if ("_".equals(typeName.substring(0, 1))) {
            return PgSelType.ARRAY;
        }

        for (EnumPgSelType enumPgSelType : EnumPgSelType.values()) {
            if (typeName.equals(enumPgSelType.typeName)) {
                return enumPgSelType.pgSelType;
            }
        }

        return PgSelType.OTHER;
    }

}
