/*
 * Finds the directory that holds a class's compiled file, or the jar's directory when the class is
 * loaded from a jar.
 */
package com.hh.frame.common.util;

import java.io.File;
import java.net.URL;

/**
 * 类加载相关工具
 */
public class ClassLoadUtil {

    /**
     * 类文件所在目录的绝对路径(不带结尾分隔符);类在jar包中时返回jar包所在目录
     */
    public static String getClassDir(Class<?> clazz) throws Exception {
        URL url = clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class");
        // A class inside a jar gets a jar: URL, which File cannot take, so the code source
        // location (the jar file) is used instead.
        if ("jar".equals(url.getProtocol())) {
            url = clazz.getProtectionDomain().getCodeSource().getLocation();
        }
        return new File(url.toURI()).getParentFile().getAbsolutePath();
    }
}
