/*
 * JDBC-backed OperationLogWriter. save inserts each entry inside one transaction, and the list and
 * count queries share a filter built from the caller's map plus optId.
 */
package net.evnerix.platform.framework.logbook;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.support.database.utils.PageDesc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 操作日志写入 F_OPT_LOG 表，由 ServiceBeanPostProcessor 注册到 OperationLogCenter
 */
@Repository("optLogManager")
public class OptLogManagerImpl extends BaseDaoImpl<OperationLog, String> implements OperationLogWriter {

    @Override
    @Transactional
    public void save(List<OperationLog> optLogs) {
        optLogs.forEach(this::saveNewObject);
    }

    /**
     * Copies the filter so the caller's map is never modified; a null filterMap gives an empty
     * filter, and a blank optId adds no optId condition.
     */
    private static Map<String, Object> withOptId(String optId, Map<String, Object> filterMap) {
        Map<String, Object> filter = filterMap == null ? new HashMap<>() : new HashMap<>(filterMap);
        if (StringUtils.isNotBlank(optId)) {
            filter.put("optId", optId);
        }
        return filter;
    }

    @Override
    public List<OperationLog> listOptLog(String optId, Map<String, Object> filterMap, int startPos, int maxRows) {
        // PageDesc takes a 1-based page number, so the offset is turned into one: startPos 40 with
        // maxRows 20 gives page 3, startPos 45 also gives page 3, and maxRows 0 or less gives page
        // 1.
        PageDesc pageDesc = new PageDesc(maxRows > 0 ? startPos / maxRows + 1 : 1, maxRows);
        return listObjectsByProperties(withOptId(optId, filterMap), pageDesc);
    }

    @Override
    public int countOptLog(String optId, Map<String, Object> filterMap) {
        return countObjectByProperties(withOptId(optId, filterMap));
    }
}
