/*
 * Three job states: PREPARE, RUNNING and DONE.
 */
package com.hh.frame.common.base;

/**
 * 任务状态
 */
public enum JobStatus {
    PREPARE, RUNNING, DONE
}
