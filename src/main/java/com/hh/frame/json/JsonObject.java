/*
 * Stores JSON object members in insertion order and writes them as compact or indented text. The
 * setters put values into a LinkedHashMap, so setting an existing name replaces its value but
 * keeps its original position. The typed getters look up the member and hand conversion to
 * JsonValue's as* methods, which throw when the stored kind does not match. write loops over the
 * members and calls each value's own write with the next indent level.
 */
package com.hh.frame.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON对象,成员按插入顺序保存,同名成员set时原位替换
 */
public class JsonObject extends JsonValue {

    private final Map<String, JsonValue> members = new LinkedHashMap<>();

    public JsonObject() {
    }

    public JsonObject set(String name, int value) {
        members.put(name, valueOf(value));
        return this;
    }

    public JsonObject set(String name, boolean value) {
        members.put(name, valueOf(value));
        return this;
    }

    public JsonObject set(String name, String value) {
        members.put(name, valueOf(value));
        return this;
    }

    public JsonObject set(String name, JsonArray value) {
        // A null array is stored as the shared NULL literal, so write can print it as null.
        members.put(name, value == null ? NULL : value);
        return this;
    }

    /** 解析时设置任意值 */
    JsonObject setValue(String name, JsonValue value) {
        members.put(name, value);
        return this;
    }

    public boolean contains(String name) {
        return members.containsKey(name);
    }

    public String getString(String name) {
        return member(name).asString();
    }

    public int getInt(String name) {
        return member(name).asInt();
    }

    public boolean getBoolean(String name) {
        return member(name).asBoolean();
    }

    private JsonValue member(String name) {
        JsonValue value = members.get(name);
        if (value == null) {
            // A missing member throws instead of returning a default, so getInt and getBoolean
            // never have to invent a value.
            throw new UnsupportedOperationException("JSON对象中不存在成员: " + name);
        }
        return value;
    }

    /**
     * 带缩进的多行JSON文本
     */
    public String toPrettyString() {
        StringBuilder sb = new StringBuilder();
        write(sb, 0);
        return sb.toString();
    }

    @Override
    void write(StringBuilder sb, int indent) {
        if (members.isEmpty()) {
            sb.append("{}");
            return;
        }
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, JsonValue> e : members.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            // A negative indent means compact output, with no newlines.
            if (indent >= 0) {
                newLine(sb, indent + 1);
            }
            quote(sb, e.getKey());
            sb.append(indent >= 0 ? ": " : ":");
            // A negative indent is passed down unchanged, so nested values stay compact too.
            // Otherwise the child is written one level deeper; for example {"a":1} prints as "{",
            // a newline, two spaces, "\"a\": 1", a newline and "}".
            e.getValue().write(sb, indent < 0 ? indent : indent + 1);
        }
        // The closing brace goes back to this object's own level.
        if (indent >= 0) {
            newLine(sb, indent);
        }
        sb.append('}');
    }
}
