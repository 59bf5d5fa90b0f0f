/*
 * Implements sequence number assignment by delegating to the DAO. The class-level @Transactional
 * runs the upsert and the read-back in one transaction, so the read-back sees this call's own
 * increment.
 */
package net.evnerix.platform.foundation.service.impl;

import net.evnerix.platform.foundation.dao.OptFlowNoInfoDao;
import net.evnerix.platform.foundation.service.OptFlowNoInfoManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("optFlowNoInfoManager")
@Transactional
public class OptFlowNoInfoManagerImpl implements OptFlowNoInfoManager {

    @Autowired
    private OptFlowNoInfoDao optFlowNoInfoDao;

    @Override
    public Long assignNextLsh(String ownerCode, String codeCode) {
        return optFlowNoInfoDao.nextFlowNo(ownerCode, codeCode);
    }
}
