/*
 * Counts consecutive login failures per login name in a static in-memory map, so the counts exist
 * only within this process. plusCheckFail adds a failure and removeCheckFail clears the count.
 * isLocked compares the count with maxTryTimes and unlocks once lockMinutes have passed since the
 * last failure.
 */
package net.evnerix.platform.framework.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 登录失败次数记录：连续失败 maxTryTimes 次后锁定 lockMinutes 分钟；maxTryTimes 不大于 0 时不锁定
 */
public abstract class CheckFailLogs {

    private static int lockMinutes;
    private static int maxTryTimes;

    private record FailLog(int times, long lastFailTime) {
    }

    private static final Map<String, FailLog> FAIL_LOGS = new ConcurrentHashMap<>();

    public static void setLockMinutes(int minutes) {
        lockMinutes = minutes;
    }

    public static void setMaxTryTimes(int times) {
        maxTryTimes = times;
    }

    public static void plusCheckFail(String loginName) {
        // The first failure stores count 1; each later one adds 1 and takes the newest timestamp,
        // atomically per key.
        FAIL_LOGS.merge(loginName, new FailLog(1, System.currentTimeMillis()),
            (old, one) -> new FailLog(old.times() + 1, one.lastFailTime()));
    }

    public static void removeCheckFail(String loginName) {
        FAIL_LOGS.remove(loginName);
    }

    /** 还可以尝试的次数（maxTryTimes 减去已连续失败的次数）；不锁定时不大于 0 */
    public static int getHasTriedTimes(String loginName) {
        FailLog failLog = FAIL_LOGS.get(loginName);
        return maxTryTimes - (failLog == null ? 0 : failLog.times());
    }

    public static boolean isLocked(String loginName) {
        FailLog failLog = FAIL_LOGS.get(loginName);
        if (maxTryTimes <= 0 || failLog == null || failLog.times() < maxTryTimes) {
            return false;
        }
        // The lock runs from the last failure, so lockMinutes 10 keeps the name locked for 600000
        // ms.
        if (System.currentTimeMillis() - failLog.lastFailTime() > lockMinutes * 60000L) {
            // 锁定时间已过，重新计数
            FAIL_LOGS.remove(loginName, failLog);
            return false;
        }
        return true;
    }
}
