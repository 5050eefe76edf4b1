/*
 * Masks field values according to BuzType. For constant and expression the param is returned
 * unchanged for every value, null included. For the other types, mask first marks which character
 * positions to replace, using the regex matches or the whole value. It then replaces each marked
 * character through maskChar, which picks a character of the same class from mix(seed, position,
 * char). The pattern is compiled once in the constructor and reused for every value.
 */
package com.hh.frame.mask;

import com.hh.frame.common.base.BuzType;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 普通字段脱敏工具,按脱敏类型对字符串做确定性的脱敏:
 * <ul>
 * <li>constant: 任何值都替换为param给出的常量。</li>
 * <li>expression: mask返回param给出的SQL表达式,导入时原样写入insert语句的values中;表达式中的"?"绑定原值。</li>
 * <li>others/clob/blob: param为正则表达式,为空时脱敏整个值;匹配到的部分(正则有分组时只取各分组)逐字符替换:
 * 数字换数字,小写字母换小写字母,大写字母换大写字母,汉字换汉字,其余字符不变,长度不变。
 * 替换结果只由种子、字符位置和原字符决定,同一种子下相同的值脱敏结果相同,可保持表间关联。
 * 例如param为"^.{3}(.*).{4}$"时保留前3位和后4位,为"\\d"时只脱敏数字。</li>
 * </ul>
 */
public class MaskTool {
    private final BuzType buzType;
    private final int seed;
    private final String param;
    /**
     * Stays null when param is empty, or for constant and expression; mask reads null as "mask the
     * whole value".
     */
    private Pattern pattern;

    public MaskTool(BuzType buzType, int seed, String param) {
        this.buzType = buzType;
        this.seed = seed;
        this.param = param;
        // An invalid regex fails here with PatternSyntaxException, when the tool is built rather
        // than during masking.
        if (buzType != BuzType.constant && buzType != BuzType.expression && StringUtils.isNotEmpty(param)) {
            pattern = Pattern.compile(param);
        }
    }

    public BuzType getBuzType() {
        return buzType;
    }

    public String mask(String value) {
        if (buzType == BuzType.constant || buzType == BuzType.expression) {
            return param;
        }
        if (value == null) {
            return null;
        }
        boolean[] marks = new boolean[value.length()];
        if (pattern == null) {
            Arrays.fill(marks, true);
        } else {
            Matcher m = pattern.matcher(value);
            while (m.find()) {
                // The whole match is marked only when the regex has no groups; otherwise only the
                // group spans are marked. For example "^.{3}(.*).{4}$" on an 11-character value
                // marks indexes 3 to 6.
                if (m.groupCount() == 0) {
                    Arrays.fill(marks, m.start(), m.end(), true);
                }
                for (int g = 1; g <= m.groupCount(); g++) {
                    // A group that took no part in the match reports start -1, so it is skipped.
                    if (m.start(g) >= 0) {
                        Arrays.fill(marks, m.start(g), m.end(g), true);
                    }
                }
            }
        }
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (marks[i]) {
                chars[i] = maskChar(seed, i, chars[i]);
            }
        }
        return new String(chars);
    }

    /**
     * 同类字符替换,非数字、英文字母、常用汉字的字符保持不变
     */
    static char maskChar(int seed, long pos, char c) {
        int r = mix(seed, pos, c);
        if (c >= '0' && c <= '9') {
            // r is never negative, so r % 10 stays in 0..9 and the result is always a digit.
            return (char) ('0' + r % 10);
        } else if (c >= 'a' && c <= 'z') {
            return (char) ('a' + r % 26);
        } else if (c >= 'A' && c <= 'Z') {
            return (char) ('A' + r % 26);
        } else if (c >= 0x4E00 && c <= 0x9FA5) {
            // The range holds 20902 characters (0x9FA5 - 0x4E00 + 1), so the result stays inside
            // the same block.
            return (char) (0x4E00 + r % (0x9FA5 - 0x4E00 + 1));
        }
        return c;
    }

    /**
     * 由种子、位置和原值算出的非负伪随机数(splitmix64混合)
     */
    static int mix(int seed, long pos, int c) {
        // Seed, position and character are combined into one 64-bit state before mixing, so
        // changing any one of them changes the result.
        long z = seed * 0x9E3779B97F4A7C15L + pos * 0xBF58476D1CE4E5B9L + c * 0x94D049BB133111EBL;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        // Shifting right by 33 leaves 31 bits, which keeps the int non-negative for the modulo
        // steps in maskChar.
        return (int) (z >>> 33);
    }
}
