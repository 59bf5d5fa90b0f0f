/*
 * Saves one API call log and then only those detail entries whose type passes the logLevel bit
 * mask, in one transaction.
 */
package net.evnerix.platform.dde.service.impl;

import net.evnerix.platform.dde.dao.CallApiLogDao;
import net.evnerix.platform.dde.dao.CallApiLogDetailDao;
import net.evnerix.platform.dde.po.CallApiLog;
import net.evnerix.platform.dde.po.CallApiLogDetail;
import net.evnerix.platform.dde.service.TaskLogManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskLogManagerImpl implements TaskLogManager {

    @Autowired
    private CallApiLogDao callApiLogDao;

    @Autowired
    private CallApiLogDetailDao callApiLogDetailDao;

    @Override
    @Transactional
    public void saveTaskLog(CallApiLog callApiLog, int logLevel) {
        callApiLogDao.saveNewObject(callApiLog);
        for (CallApiLogDetail detail : callApiLog.getDetailLogs()) {
            // Each detail type maps to a bit: debug is 4, info is 2, and any other value,
            // including null, is 1. For example, logLevel 3 keeps info and other entries but drops
            // debug ones.
            int detailLevel = "debug".equals(detail.getLogType()) ? 4 : "info".equals(detail.getLogType()) ? 2 : 1;
            if ((logLevel & detailLevel) != 0) {
                // Details are written after the log row and carry its logId.
                detail.setLogId(callApiLog.getLogId());
                callApiLogDetailDao.saveNewObject(detail);
            }
        }
    }
}
