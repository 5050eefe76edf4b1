package com.hh.frame.json;

/**
 * JSON解析入口,递归下降解析JSON文本,格式错误时抛出IllegalArgumentException
 */
public class Json {

    private final String text;
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    /**
     * Parses exactly one value, and only whitespace may follow it. For example, "1 2" fails with
     * 多余的字符. A null text fails with NullPointerException.
     */
    public static JsonValue parse(String text) {
        Json parser = new Json(text);
        JsonValue value = parser.readValue();
        parser.skipSpace();
        if (parser.pos < text.length()) {
            throw parser.error("多余的字符");
        }
        return value;
    }

    /**
     * Leaves pos just after the value. Leading whitespace is skipped here, so callers need not
     * skip it first.
     */
    private JsonValue readValue() {
        skipSpace();
        if (pos >= text.length()) {
            throw error("意外的结尾");
        }
        char c = text.charAt(pos);
        switch (c) {
            case '{': return readObject();
            case '[': return readArray();
            case '"': return JsonValue.valueOf(readString());
            case 't': return readWord("true", JsonValue.TRUE);
            case 'f': return readWord("false", JsonValue.FALSE);
            case 'n': return readWord("null", JsonValue.NULL);
            default:
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return readNumber();
                }
                throw error("无法识别的字符");
        }
    }

    private JsonObject readObject() {
        JsonObject obj = new JsonObject();
        // Callers leave pos on the opening '{'. This consumes it.
        pos++;
        if (skipSpace() == '}') {
            pos++;
            return obj;
        }
        while (true) {
            // At the end of the text skipSpace returns 0, which matches neither '"' nor '}'. A
            // truncated object therefore gets a parse error instead of an index exception.
            if (skipSpace() != '"') {
                throw error("应为成员名");
            }
            String name = readString();
            expect(':');
            obj.setValue(name, readValue());
            if (skipSpace() == '}') {
                pos++;
                return obj;
            }
            // A trailing comma is rejected. In "{"a":1,}" the next loop finds '}' where a member
            // name must be.
            expect(',');
        }
    }

    private JsonArray readArray() {
        JsonArray arr = new JsonArray();
        pos++;
        if (skipSpace() == ']') {
            pos++;
            return arr;
        }
        while (true) {
            arr.addValue(readValue());
            if (skipSpace() == ']') {
                pos++;
                return arr;
            }
            // After the comma readValue must find a value, so "[1,]" fails with 无法识别的字符.
            expect(',');
        }
    }

    private String readString() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= text.length()) {
                throw error("字符串未结束");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            } else if (c < 0x20) {
                throw error("字符串中有控制字符");
            } else if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= text.length()) {
                throw error("字符串未结束");
            }
            char esc = text.charAt(pos++);
            switch (esc) {
                case '"':
                case '\\':
                case '/': sb.append(esc); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (pos + 4 > text.length()) {
                        throw error("\\u转义不完整");
                    }
                    try {
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("\\u转义不是十六进制");
                    }
                    pos += 4;
                    break;
                default:
                    throw error("非法的转义字符");
            }
        }
    }

    private JsonValue readNumber() {
        int start = pos;
        if (text.charAt(pos) == '-') {
            pos++;
        }
        // A leading 0 stands alone. In "012" only "0" is read and the leftover "12" then fails the
        // caller.
        if (peek() == '0') {
            pos++;
        } else if (!readDigits()) {
            throw error("应为数字");
        }
        if (peek() == '.') {
            pos++;
            if (!readDigits()) {
                throw error("小数点后应为数字");
            }
        }
        if (peek() == 'e' || peek() == 'E') {
            pos++;
            if (peek() == '+' || peek() == '-') {
                pos++;
            }
            if (!readDigits()) {
                throw error("指数应为数字");
            }
        }
        // The exact source text is passed on, for example "-1.5e+3".
        return JsonValue.number(text.substring(start, pos));
    }

    private boolean readDigits() {
        int start = pos;
        while (peek() >= '0' && peek() <= '9') {
            pos++;
        }
        return pos > start;
    }

    private JsonValue readWord(String word, JsonValue value) {
        // Only the prefix is checked. For "trueX" this returns TRUE and the caller rejects the
        // 'X'.
        if (!text.startsWith(word, pos)) {
            throw error("无法识别的字面量");
        }
        pos += word.length();
        return value;
    }

    private void expect(char c) {
        if (skipSpace() != c) {
            throw error("应为'" + c + "'");
        }
        pos++;
    }

    /**
     * 跳过空白,返回下一个字符(结尾时为0)
     */
    private char skipSpace() {
        // Only space, tab, CR and LF count as whitespace.
        while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        return peek();
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private IllegalArgumentException error(String msg) {
        // The position is the character offset where parsing stopped.
        return new IllegalArgumentException("JSON解析错误(位置" + pos + "): " + msg);
    }
}
