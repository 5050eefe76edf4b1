package com.hh.frame.mask;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 自定义脱敏插件工具:用URLClassLoader从插件目录(目录本身及其中的jar包)加载用户插件类,并委托其脱敏。
 * 插件类需要public无参构造方法以及public的init(String)和mask(String)方法(如com.hh.frame.mask.plugin.Constant),
 * 可选setDataFile(File,File)。
 * 大字段列先调用setDataFile(源数据文件, 脱敏数据文件),此后mask的参数和返回值都是"位置_长度":
 * 插件有setDataFile方法时由插件自己处理;否则由本类读出该段内容(按UTF-8解码)交给插件的mask,
 * 结果追加写入脱敏数据文件末尾并返回其"位置_长度"。
 */
public class HHMaskTool {
    private final Object plugin;
    private final Method maskMethod;
    private Method setDataFileMethod;
    private File datFile;
    private File maskDatFile;

    public HHMaskTool(String pluginDir, String pluginClassName, String param) throws Exception {
        ClassLoader loader = HHMaskTool.class.getClassLoader();
        if (StringUtils.isNotBlank(pluginDir)) {
            File dir = new File(pluginDir);
            List<URL> urls = new ArrayList<>();
            urls.add(dir.toURI().toURL());
            File[] jars = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".jar"));
            if (jars != null) {
                for (File jar : jars) {
                    urls.add(jar.toURI().toURL());
                }
            }
            loader = new URLClassLoader(urls.toArray(new URL[0]), loader);
        }
        Class<?> clazz = Class.forName(pluginClassName, true, loader);
        plugin = clazz.getDeclaredConstructor().newInstance();
        maskMethod = clazz.getMethod("mask", String.class);
        try {
            setDataFileMethod = clazz.getMethod("setDataFile", File.class, File.class);
        } catch (NoSuchMethodException e) {
            // 插件不处理大字段数据文件,由本类读写
        }
        invoke(clazz.getMethod("init", String.class), param);
    }

    /**
     * 设置大字段的源数据文件和脱敏数据文件
     */
    public void setDataFile(File datFile, File maskDatFile) throws Exception {
        this.datFile = datFile;
        this.maskDatFile = maskDatFile;
        if (setDataFileMethod != null) {
            invoke(setDataFileMethod, datFile, maskDatFile);
        }
    }

    public String mask(String value) throws Exception {
        if (datFile != null && setDataFileMethod == null) {
            String[] tmp = value.split("_");
            byte[] data = LobMaskTool.readBytes(datFile, Long.parseLong(tmp[0]), Integer.parseInt(tmp[1]));
            Object v = invoke(maskMethod, new String(data, StandardCharsets.UTF_8));
            byte[] masked = v == null ? new byte[0] : v.toString().getBytes(StandardCharsets.UTF_8);
            return LobMaskTool.appendBytes(maskDatFile, masked);
        }
        Object v = invoke(maskMethod, value);
        return v == null ? null : v.toString();
    }

    private Object invoke(Method method, Object... args) throws Exception {
        try {
            return method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
