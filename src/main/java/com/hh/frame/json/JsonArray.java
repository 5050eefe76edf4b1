/*
 * Ordered list of JSON values built through chained add calls and written out as text. write
 * produces compact output for a negative indent. Otherwise it places each element on its own line
 * one level deeper, calling each element's write recursively.
 */
package com.hh.frame.json;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON数组
 */
public class JsonArray extends JsonValue {

    private final List<JsonValue> values = new ArrayList<>();

    public JsonArray() {
    }

    public JsonArray add(String value) {
        values.add(valueOf(value));
        return this;
    }

    public JsonArray add(JsonArray value) {
        // A null array is stored as NULL rather than as a Java null element.
        values.add(value == null ? NULL : value);
        return this;
    }

    /** 解析时追加任意值 */
    JsonArray addValue(JsonValue value) {
        values.add(value);
        return this;
    }

    public JsonValue get(int index) {
        return values.get(index);
    }

    public int size() {
        return values.size();
    }

    @Override
    public boolean isArray() {
        return true;
    }

    @Override
    public JsonArray asArray() {
        return this;
    }

    @Override
    void write(StringBuilder sb, int indent) {
        // An empty array is written as [] with no line break, even when indenting.
        if (values.isEmpty()) {
            sb.append("[]");
            return;
        }
        sb.append('[');
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            if (indent >= 0) {
                newLine(sb, indent + 1);
            }
            // A negative indent is passed on unchanged so nested values also stay compact. With
            // indent 0, elements are written at level 1 and the closing bracket returns to level
            // 0.
            values.get(i).write(sb, indent < 0 ? indent : indent + 1);
        }
        if (indent >= 0) {
            newLine(sb, indent);
        }
        sb.append(']');
    }
}
