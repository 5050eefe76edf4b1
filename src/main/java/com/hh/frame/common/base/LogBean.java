/*
 * Collects a job's log lines, the last error message and one runtime-status string, all guarded by
 * the instance's own monitor so threads can share it. Once a positive cap is set, the oldest lines
 * are dropped. toString joins the kept lines and appends the runtime string after them.
 */
package com.hh.frame.common.base;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 日志信息,多线程共用
 */
public class LogBean {
    private final LinkedList<String> logList = new LinkedList<>();
    private String runtimeInfo = "";
    private String lastErrMsg;
    private int maxLineNum = -1;// 保留的最大行数,小于等于0不限制

    public synchronized void addInfo(String info) {
        logList.add(info);
        // This is a while rather than an if, so lowering the cap trims several lines at the next
        // add. For example, 5 uncapped lines, then a cap of 3, then one more add gives 6 lines,
        // and the 3 oldest are dropped.
        while (maxLineNum > 0 && logList.size() > maxLineNum) {
            logList.removeFirst();
        }
    }

    public void addErr(String err) {
        synchronized (this) {
            // Only the stored message falls back to the fixed text. The log line uses err as
            // given, so a null err is logged as "[错误] null".
            lastErrMsg = StringUtils.isBlank(err) ? "未知错误" : err;
        }
        addInfo("[错误] " + err);
    }

    public void addErr(Exception e) {
        String msg = e.getMessage();
        if (StringUtils.isBlank(msg)) {
            // A blank message falls back to toString, which starts with the exception's class
            // name.
            msg = e.toString();
        }
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        synchronized (this) {
            lastErrMsg = msg;
        }
        // The log gets the whole stack trace, while lastErrMsg keeps only the short message.
        addInfo("[错误] " + sw.toString().trim());
    }

    public synchronized String getLastErrMsg() {
        return lastErrMsg;
    }

    public synchronized List<String> getLogList() {
        // Returns a copy, so callers can iterate without holding the lock while other threads keep
        // adding lines.
        return new ArrayList<>(logList);
    }

    public synchronized String getRuntimeInfo() {
        return runtimeInfo;
    }

    public synchronized void setRunTimeInfo(String runtimeInfo) {
        this.runtimeInfo = runtimeInfo == null ? "" : runtimeInfo;
    }

    public synchronized void setMaxLineNum(int maxLineNum) {
        this.maxLineNum = maxLineNum;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder(StringUtils.join(logList, "\n"));
        if (StringUtils.isNotEmpty(runtimeInfo)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(runtimeInfo);
        }
        return sb.toString();
    }
}
