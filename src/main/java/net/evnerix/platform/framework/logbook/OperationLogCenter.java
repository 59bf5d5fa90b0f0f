/*
 * Buffers operation logs in an in-memory queue and hands them to a registered writer on one
 * background daemon thread. Callers register a writer and may add whitelist or blacklist module
 * IDs; log() filters each entry and enqueues it, and the scheduled task drains the queue in
 * batches of up to 100. The task starts 17 seconds after class load and reruns 3 seconds after
 * each run ends. Until a writer is registered, entries build up in the queue, which is held near
 * 10000 by dropping the oldest.
 */
package net.evnerix.platform.framework.logbook;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统日志写入工作线程.定时将内存中的日志写入数据库
 */
public final class OperationLogCenter {

    private OperationLogCenter() {
        throw new IllegalAccessError("Utility class");
    }

    private static final Logger logger = LoggerFactory.getLogger(OperationLogCenter.class);

    /**
     * 日志写入实现（需要调用OperationLogCenter.registerOperationLogWriter注册）
     */
    private static volatile OperationLogWriter logWriter = null;

    /**
     * 等待写入的日志队列
     */
    private static final ConcurrentLinkedQueue<OperationLog> waitingForWriteLogs = new ConcurrentLinkedQueue<>();

    /**
     * 单线程异步写日志,初始延时17秒,之后3秒写一次
     */
    private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
        // As a daemon thread it does not keep the JVM alive, so logs still queued at shutdown may
        // not be written.
        Thread t = new Thread(r, "SystemLog-Writer");
        t.setDaemon(true);
        return t;
    });

    /**
     * 包含白名单.只记录需要记日志的ID
     */
    private static final Set<String> includeOpts = ConcurrentHashMap.newKeySet();

    /**
     * 排除黑名单.不需要记录日志的ID
     */
    private static final Set<String> excludeOpts = ConcurrentHashMap.newKeySet();

    /**
     * 批量写入数量
     */
    private static final int BATCH_SIZE = 100;

    /**
     * 队列最大长度（防止内存溢出）
     */
    private static final int MAX_QUEUE_SIZE = 10000;

    static {
        // 设置拒绝策略：丢弃被拒绝的任务
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());

        executor.scheduleWithFixedDelay(() -> {
            try {
                // Returning here leaves entries queued until a writer is registered.
                if(logWriter == null) return;
                int nCount;
                // A full batch triggers another pass, so a backlog of 250 is written as 100, 100
                // and 50 in one run.
                do {
                    //每次批量写日志
                    nCount = 0;
                    ArrayList<OperationLog> optLogs = new ArrayList<>(BATCH_SIZE);
                    OperationLog optLog;
                    while (nCount < BATCH_SIZE && (optLog = waitingForWriteLogs.poll()) != null) {
                        optLogs.add(optLog);
                        nCount++;
                    }
                    if(nCount > 0) logWriter.save(optLogs);
                } while (nCount >= BATCH_SIZE);
            } catch (Throwable t) {
                // 捕获所有异常,包括Error,防止定时任务永久停止
                logger.error("日志写入定时器发生严重错误：{}", t.getMessage(), t);
            }
        }, 17, 3, TimeUnit.SECONDS);
    }

    /**
     * 添加日志白名单模块ID
     */
    public static void addOptLogWhiteList(String moduleId){
        includeOpts.add(moduleId);
    }

    public static void addOptLogBlackList(String moduleId){
        excludeOpts.add(moduleId);
    }

    /**
     * 注册系统日志写入器
     */
    public static void registerOperationLogWriter(OperationLogWriter optLogWriter) {
        // The volatile field lets the scheduler thread see the new writer on its next run.
        logWriter = optLogWriter;
    }

    /**
     * 记录操作日志(加入队列,由后台线程异步写入)
     */
    public static void log(OperationLog optLog) {
        if (optLog == null) return;
        // 需同时满足：在白名单中（未设置白名单时不限制）且不在黑名单中
        boolean isIncluded = includeOpts.isEmpty() || includeOpts.contains(optLog.getModuleId());
        // True when the blacklist is empty or lacks the module; with an empty whitelist and
        // blacklist {B}, module B is rejected and all others pass.
        boolean isExcluded = excludeOpts.isEmpty() || !excludeOpts.contains(optLog.getModuleId());
        if (isIncluded && isExcluded) {
            try {
                // 检查队列大小，防止内存溢出
                if (waitingForWriteLogs.size() < MAX_QUEUE_SIZE) {
                    waitingForWriteLogs.add(optLog);
                } else {
                    // 队列满，丢弃最旧的日志
                    waitingForWriteLogs.poll();
                    waitingForWriteLogs.add(optLog);
                    logger.warn("日志队列已满，丢弃最旧的日志");
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
}
