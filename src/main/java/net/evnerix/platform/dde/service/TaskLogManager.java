/*
 * Declares how an API call log is saved. For example, logLevel 5 keeps error and debug details.
 */
package net.evnerix.platform.dde.service;

import net.evnerix.platform.dde.po.CallApiLog;

public interface TaskLogManager {
    /**
     * 保存接口调用日志；明细按日志级别（位掩码：1 error、2 info、4 debug）保存
     */
    void saveTaskLog(CallApiLog callApiLog, int logLevel);
}
