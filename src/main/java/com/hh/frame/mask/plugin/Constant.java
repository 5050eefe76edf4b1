package com.hh.frame.mask.plugin;

/**
 * 常量脱敏插件:任何值都脱敏为init传入的参数。
 * 也可作为HHMaskTool加载的插件(无参构造、init(String)、mask(String))。
 */
public class Constant {
    private String constant;

    public void init(String param) {
        this.constant = param;
    }

    /**
     * Ignores value and returns null until init has been called.
     */
    public String mask(String value) {
        return constant;
    }
}
