package net.evnerix.platform.system.service;

/**
 * 第三方认证 state 清理任务
 */
public interface ThirdAuthCleanupTask {

    /**
     * 清理过期的 state
     *
     * @return 本次清理的行数
     */
    int cleanExpiredStates();
}
