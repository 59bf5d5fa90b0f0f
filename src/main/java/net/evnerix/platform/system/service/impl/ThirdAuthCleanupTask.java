/*
 * Removes expired third-party authentication state records through the DAO inside a Spring
 * transaction, logs the count only when rows were removed, and turns any failure into a logged
 * error and a zero result.
 */
package net.evnerix.platform.system.service.impl;

import net.evnerix.platform.system.dao.ThirdAuthStateDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 第三方认证状态清理任务
 */
@Component("thirdAuthStateCleanupTask")
@Transactional
public class ThirdAuthCleanupTask {
    
    private static final Logger logger = LoggerFactory.getLogger(ThirdAuthCleanupTask.class);
    
    @Autowired
    private ThirdAuthStateDao thirdAuthStateDao;
    
    /**
     * 清理过期的第三方认证状态记录
     * @return 影响行数，失败时为0
     */
    public int cleanExpiredStates() {
        // Exceptions are caught here, so callers get 0 on failure and cannot tell it apart from an
        // empty cleanup.
        try {
            int count = thirdAuthStateDao.cleanExpiredStates();
            if (count > 0) {
                logger.info("清理过期的第三方认证状态记录: {} 条", count);
            }
            return count;
        } catch (Exception e) {
            logger.error("清理过期认证状态失败", e);
            return 0;
        }
    }
}
