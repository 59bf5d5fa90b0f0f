/*
 * Reads, creates, updates, deletes and lists data-scope definitions keyed by scope code,
 * delegating each call to OptDataScopeDao. Create and update stamp lastUpdateTime with the current
 * time before saving.
 */
package net.evnerix.platform.dde.service.impl;

import com.centit.support.algorithm.DatetimeOpt;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.dao.OptDataScopeDao;
import net.evnerix.platform.dde.po.OptDataScope;
import net.evnerix.platform.dde.service.OptDataScopeManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 数据级权限范围定义 (OptDataScopeManager) 实现类
 * <p>
 * 实现 数据级权限范围定义 的持久化访问
 * </p>
 */
@Service("optDataScopeManager")
@Transactional
public class OptDataScopeManagerImpl implements OptDataScopeManager {

    private static final Logger log = LoggerFactory.getLogger(OptDataScopeManagerImpl.class);

    @Autowired
    private OptDataScopeDao optDataScopeDao;

    @Override
    public OptDataScope getOptDataScope(String optScopeCode) {
        return optDataScopeDao.getObjectById(optScopeCode);
    }

    /**
     * The caller sets the scope code. Only the update time is filled in here.
     */
    @Override
    public OptDataScope createOptDataScope(OptDataScope optDataScope) {
        optDataScope.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        optDataScopeDao.saveNewObject(optDataScope);
        return optDataScope;
    }

    @Override
    public OptDataScope updateOptDataScope(OptDataScope optDataScope) {
        optDataScope.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        optDataScopeDao.updateObject(optDataScope);
        return optDataScope;
    }

    @Override
    public void deleteOptDataScope(String optScopeCode) {
        // Removes the definition by its scope code alone, with no check on the module.
        optDataScopeDao.deleteObjectById(optScopeCode);
    }

    @Override
    public List<OptDataScope> listOptDataScopesByModule(String moduleId) {
        // Map.of rejects null values, so a null moduleId throws NullPointerException before any
        // query runs.
        return optDataScopeDao.listObjectsByProperties(Map.of("moduleId", moduleId));
    }
}
