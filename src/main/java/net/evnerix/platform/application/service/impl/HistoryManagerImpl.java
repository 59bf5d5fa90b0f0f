/*
 * Spring service for history version records that hands every call to HistoryVersionDao, with each
 * method running in a transaction from the class-level annotation; its own logic is stamping the
 * create time on save and checking for a null id on update.
 */
package net.evnerix.platform.application.service.impl;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import java.util.List;

import net.evnerix.platform.application.dao.HistoryVersionDao;
import net.evnerix.platform.application.po.HistoryVersion;
import net.evnerix.platform.application.service.HistoryManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>ClassName: HistoryManagerImpl</p>
 * <p>Description: 历史版本服务实现</p>
 */
@Service
@Transactional
public class HistoryManagerImpl implements HistoryManager {

    @Autowired
    private HistoryVersionDao historyVersionDao;

    @Override
    public void saveHistoryVersion(HistoryVersion historyVersion) {
        // Overwrites any create time the caller set with the current server time, so the stored
        // value never comes from the client.
        historyVersion.setCreateTime(DatetimeOpt.currentUtilDate());
        historyVersionDao.saveHistoryVersion(historyVersion);
    }

    @Override
    public void updateHistoryVersion(HistoryVersion historyVersion) {
        // Rejects a missing id with error code 611 before the DAO is reached, so the update never
        // runs without a key.
        if (historyVersion.getVersionId() == null) {
            throw new ObjectException(611, "版本ID不能为空");
        }
        historyVersionDao.updateHistoryVersion(historyVersion);
    }

    @Override
    public void deleteHistoryVersion(String versionId) {
        historyVersionDao.deleteHistoryVersion(versionId);
    }

    @Override
    public HistoryVersion getHistoryVersion(String versionId) {
        return historyVersionDao.getHistoryVersion(versionId);
    }

    @Override
    public List<HistoryVersion> listHistoryVersions(String relationId, PageDesc pageDesc) {
        // The relation id and the paging descriptor go to the DAO unchanged.
        return historyVersionDao.listHistoryVersions(relationId, pageDesc);
    }
}
