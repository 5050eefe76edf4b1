/*
 * Sleep helpers that swallow InterruptedException.
 */
package com.hh.frame.common.util;

/**
 * 线程休眠工具,忽略中断
 */
public class SleepUtil {

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Re-sets the interrupt flag so callers can still see the interruption; the sleep just
            // ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static void sleep10() {
        sleep(10);
    }

    public static void sleep100() {
        sleep(100);
    }

    public static void sleep1000() {
        sleep(1000);
    }
}
