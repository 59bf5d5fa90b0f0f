/*
 * Storage contract for operation logs: save persists a batch, and listOptLog and countOptLog page
 * and count logs of one optId.
 */
package net.evnerix.platform.framework.logbook;

import java.util.List;
import java.util.Map;

/**
 * 操作日志的持久化接口，由 OperationLogCenter.registerOperationLogWriter 注册
 */
public interface OperationLogWriter {

    void save(List<OperationLog> optLogs);

    List<OperationLog> listOptLog(String optId, Map<String, Object> filterMap, int startPos, int maxRows);

    int countOptLog(String optId, Map<String, Object> filterMap);
}
