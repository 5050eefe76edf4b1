package com.hh.frame.common.base;

/**
 * 脱敏规则类型
 */
public enum BuzType {
    /**
     * Five masking rule kinds, declared in lowercase so name() gives lowercase text.
     */
    others, clob, blob, constant, expression
}
