/*
 * Filters one string list against another, either keeping or dropping the members found in the
 * filter. Each method builds a new list in the original order and leaves both inputs unchanged.
 */
package com.hh.frame.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表工具,不修改传入的列表
 */
public class ListUtil {

    /**
     * 保留list中在filter里出现的元素
     */
    public static List<String> retainAll(List<String> list, List<String> filter, boolean ignoreCase) {
        List<String> result = new ArrayList<>();
        // Duplicates in list are copied as often as they occur. Each element triggers a linear
        // scan of filter, so the cost grows with the product of both sizes.
        for (String str : list) {
            if (contains(filter, str, ignoreCase)) {
                result.add(str);
            }
        }
        return result;
    }

    /**
     * 去掉list中在filter里出现的元素
     */
    public static List<String> removeAll(List<String> list, List<String> filter, boolean ignoreCase) {
        List<String> result = new ArrayList<>();
        for (String str : list) {
            if (!contains(filter, str, ignoreCase)) {
                result.add(str);
            }
        }
        return result;
    }

    private static boolean contains(List<String> filter, String str, boolean ignoreCase) {
        for (String f : filter) {
            // The filter entry is the receiver, so a null entry in filter throws
            // NullPointerException. A null str matches nothing in either mode.
            if (ignoreCase ? f.equalsIgnoreCase(str) : f.equals(str)) {
                return true;
            }
        }
        return false;
    }
}
