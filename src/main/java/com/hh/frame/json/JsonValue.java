/*
 * Base class of the JSON value tree. It holds the three shared literal instances, the string and
 * number subclasses, and the text helpers that JsonObject also uses. Type checks default to false
 * and as* conversions default to throwing; each subclass overrides only the ones for its own kind,
 * so a wrong conversion fails with the value's compact text in the message. Booleans are
 * recognised by identity with TRUE and FALSE, and valueOf(boolean) returns only those two
 * instances. toString writes with indent -1, which gives compact output.
 */
package com.hh.frame.json;

/**
 * JSON值的基类,对象/数组/字符串/数字/布尔/null均为其子类
 */
public abstract class JsonValue {

    /**
     * Literal is private and is built only here, so these are the only true/false/null values; the
     * identity checks below depend on that.
     */
    static final JsonValue NULL = new Literal("null");
    static final JsonValue TRUE = new Literal("true");
    static final JsonValue FALSE = new Literal("false");

    JsonValue() {
    }

    public boolean isArray() {
        return false;
    }

    public boolean isString() {
        return false;
    }

    public boolean isBoolean() {
        return this == TRUE || this == FALSE;
    }

    public JsonArray asArray() {
        throw new UnsupportedOperationException("不是JSON数组: " + this);
    }

    public int asInt() {
        throw new UnsupportedOperationException("不是JSON数字: " + this);
    }

    public String asString() {
        throw new UnsupportedOperationException("不是JSON字符串: " + this);
    }

    public boolean asBoolean() {
        if (!isBoolean()) {
            throw new UnsupportedOperationException("不是JSON布尔值: " + this);
        }
        // Identity with TRUE decides the result; FALSE is the only other instance that can get
        // this far.
        return this == TRUE;
    }

    /**
     * 紧凑格式的JSON文本
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, -1);
        return sb.toString();
    }

    /**
     * 输出JSON文本,indent小于0为紧凑格式,否则为当前缩进层级(每级2个空格)
     */
    abstract void write(StringBuilder sb, int indent);

    static JsonValue valueOf(String str) {
        return str == null ? NULL : new Str(str);
    }

    static JsonValue valueOf(int num) {
        // The int is stored as its decimal text and asInt parses it back, so the round trip is
        // exact.
        return new Num(Integer.toString(num));
    }

    static JsonValue valueOf(boolean bool) {
        return bool ? TRUE : FALSE;
    }

    /**
     * 数字,按原文保存
     */
    static JsonValue number(String literal) {
        // The text is kept exactly as given, so write prints it unchanged. asInt throws
        // NumberFormatException if it is not an integer in int range, for example "1.5".
        return new Num(literal);
    }

    /**
     * 换行并缩进到指定层级
     */
    static void newLine(StringBuilder sb, int indent) {
        sb.append('\n');
        // Each level adds two spaces, so indent 2 gives a newline followed by four spaces.
        for (int i = 0; i < indent; i++) {
            sb.append("  ");
        }
    }

    /**
     * 输出带引号并转义的JSON字符串
     */
    static void quote(StringBuilder sb, String str) {
        sb.append('"');
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                // Quotes, backslashes and the common control characters get their short
                // two-character escapes.
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /** true/false/null */
    private static final class Literal extends JsonValue {
        private final String text;

        Literal(String text) {
            this.text = text;
        }

        @Override
        void write(StringBuilder sb, int indent) {
            // Literals print the same in both formats, so the indent is ignored.
            sb.append(text);
        }
    }

    /** 字符串 */
    private static final class Str extends JsonValue {
        private final String str;

        Str(String str) {
            this.str = str;
        }

        @Override
        public boolean isString() {
            return true;
        }

        @Override
        public String asString() {
            return str;
        }

        @Override
        void write(StringBuilder sb, int indent) {
            quote(sb, str);
        }
    }

    /** 数字 */
    private static final class Num extends JsonValue {
        private final String literal;

        Num(String literal) {
            this.literal = literal;
        }

        @Override
        public int asInt() {
            return Integer.parseInt(literal);
        }

        @Override
        void write(StringBuilder sb, int indent) {
            sb.append(literal);
        }
    }
}
