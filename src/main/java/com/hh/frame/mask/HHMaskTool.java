package com.hh.frame.mask;

import com.hh.frame.common.util.db.lob.LobUtil;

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
 * 插件类需要public无参构造方法以及public的init(String)和mask(String)方法(如com.hh.frame.mask.plugin.Constant)。
 * 大字段列先调用setDataFile(源数据文件, 脱敏数据文件)(CLOB列调用setClobFile),此后mask的参数和返回值都是"位置_长度":
 * 由本类读出该段内容(BLOB按UTF-8解码,CLOB按writeUTF分段读)交给插件的mask,结果按同样格式追加写入脱敏数据文件末尾并返回其"位置_长度"。
 */
public class HHMaskTool {
    private final Object plugin;
    private final Method maskMethod;
    private File datFile;
    private File maskDatFile;
    private boolean clob;

    public HHMaskTool(String pluginDir, String pluginClassName, String param) throws Exception {
        // With no plugin dir, the plugin must be on this class's own classpath.
        ClassLoader loader = HHMaskTool.class.getClassLoader();
        if (StringUtils.isNotBlank(pluginDir)) {
            File dir = new File(pluginDir);
            List<URL> urls = new ArrayList<>();
            // The directory itself is added so that loose .class files under package folders are
            // found. Jars directly inside it are added as well, but not jars in subfolders.
            urls.add(dir.toURI().toURL());
            File[] jars = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".jar"));
            // listFiles returns null when the path is not a readable directory.
            if (jars != null) {
                for (File jar : jars) {
                    urls.add(jar.toURI().toURL());
                }
            }
            // Parent-first delegation, so a class present in both places is loaded from the
            // parent.
            loader = new URLClassLoader(urls.toArray(new URL[0]), loader);
        }
        try {
            Class<?> clazz = Class.forName(pluginClassName, true, loader);
            plugin = clazz.getDeclaredConstructor().newInstance();
            maskMethod = clazz.getMethod("mask", String.class);
            // mask is looked up before init runs, so a plugin without mask fails before init has
            // any effect.
            invoke(clazz.getMethod("init", String.class), param);
        } catch (Exception e) {
            // The loader is closed only on failure. On success it stays open because the plugin
            // may load more classes later.
            if (loader instanceof URLClassLoader) {
                ((URLClassLoader) loader).close();
            }
            throw e;
        }
    }

    /**
     * 设置大字段的源数据文件和脱敏数据文件
     */
    public void setDataFile(File datFile, File maskDatFile) {
        this.datFile = datFile;
        this.maskDatFile = maskDatFile;
        this.clob = false;
    }

    /**
     * 设置CLOB列的源数据文件和脱敏数据文件,内容是LobDbRead.reader2File写入的分段文本
     */
    public void setClobFile(File datFile, File maskDatFile) {
        setDataFile(datFile, maskDatFile);
        this.clob = true;
    }

    public String mask(String value) throws Exception {
        if (datFile != null) {
            // value must be "position_length", for example "1024_3". For CLOB the length is a
            // writeUTF segment count.
            String[] posAndLen = value.split("_");
            String text = clob ? LobUtil.getStringFromFile(datFile, Long.parseLong(posAndLen[0]), Integer.parseInt(posAndLen[1]))
                    : new String(LobMaskTool.readBytes(datFile, Long.parseLong(posAndLen[0]), Integer.parseInt(posAndLen[1])), StandardCharsets.UTF_8);
            Object result = invoke(maskMethod, text);
            // A null plugin result is written as empty content.
            String masked = result == null ? "" : result.toString();
            return clob ? LobMaskTool.appendText(maskDatFile, masked) : LobMaskTool.appendBytes(maskDatFile, masked.getBytes(StandardCharsets.UTF_8));
        }
        Object result = invoke(maskMethod, value);
        // Without a data file, a null result stays null.
        return result == null ? null : result.toString();
    }

    private Object invoke(Method method, Object... args) throws Exception {
        try {
            return method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            // Unwraps the plugin's own exception. A thrown Error stays wrapped in
            // InvocationTargetException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
