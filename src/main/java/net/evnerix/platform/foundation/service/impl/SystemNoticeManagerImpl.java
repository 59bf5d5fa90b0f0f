/*
 * Stores, reads, updates and deletes per-user notice records through one injected DAO, with each
 * record keyed by the pair of notice id and user code. Saving fills in a generated id, the current
 * time and status "U" when they are missing, and changing the status to "S" also stamps a notice
 * time. The count and list methods turn their non-blank arguments into a property filter map for
 * the DAO, and a status of "A" means no status filter. When a required argument is blank, a method
 * logs a warning and returns nothing, zero, an empty list or null. The class-level @Transactional
 * runs each public call in a transaction.
 */
package net.evnerix.platform.foundation.service.impl;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.foundation.dao.SystemNoticeDao;
import net.evnerix.platform.foundation.po.SystemNotice;
import net.evnerix.platform.foundation.service.SystemNoticeManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The bean is registered as systemNotifyManager, not under the class name, so any lookup by name
 * must use that string.
 */
@Service("systemNotifyManager")
@Transactional
public class SystemNoticeManagerImpl implements SystemNoticeManager {
    private static final Logger logger = LoggerFactory.getLogger(SystemNoticeManagerImpl.class);
    @Autowired
    private SystemNoticeDao systemNoticeDao;
    @Override
    public void saveSystemNotice(SystemNotice systemNotice){
        // A null notice is silently ignored. Only missing fields are filled, so caller-supplied
        // id, time and status are kept.
        if(systemNotice ==  null)
            return;
        if(StringUtils.isBlank(systemNotice.getNoticeId()))
            systemNotice.setNoticeId(UuidOpt.getUuidAsString22());
        if(systemNotice.getCreateTime() == null)
            systemNotice.setCreateTime(DatetimeOpt.currentUtilDate());
        if(StringUtils.isBlank(systemNotice.getNoticeStatus()))
            systemNotice.setNoticeStatus("U");
        this.systemNoticeDao.saveNewObject(systemNotice);
    }

    @Override
    public void updateNoticeStatus(String noticeId, String userCode, String noticeStatus) {
        if(StringUtils.isBlank(noticeId) || StringUtils.isBlank(userCode)){
            logger.warn("更新通知状态失败: noticeId或userCode为空");
            return;
        }
        // The lookup needs both key parts, so the same noticeId with a different userCode finds
        // nothing.
        SystemNotice notice = this.systemNoticeDao.getObjectById(
            Map.of("noticeId", noticeId, "userCode", userCode)
        );
        if(notice != null) {
            notice.setNoticeStatus(noticeStatus);
            // Only status "S" sets noticeTime. Any other status leaves an earlier noticeTime
            // unchanged.
            if ("S".equals(noticeStatus)) {
                notice.setNoticeTime(DatetimeOpt.currentUtilDate());
            }
            this.systemNoticeDao.updateObject(notice);
        }else{
            logger.warn("未找到通知记录: noticeId={}, userCode={}", noticeId, userCode);
        }
    }

    @Override
    public void deleteSystemNotice(String noticeId, String userCode) {
        if(StringUtils.isBlank(noticeId) || StringUtils.isBlank(userCode)){
            logger.warn("删除通知失败: noticeId或userCode为空");
            return;
        }
        // The delete runs without first checking that the record exists.
        this.systemNoticeDao.deleteObjectById(Map.of("noticeId", noticeId, "userCode", userCode));
    }

    @Override
    public int countUserUnreadNotice(String topUnit, String application, String userCode) {
        if(StringUtils.isBlank(topUnit) || StringUtils.isBlank(userCode)){
            logger.warn("统计未读消息失败: topUnit或userCode为空");
            return 0;
        }
        Map<String, Object> filterMap = new HashMap<>();
        filterMap.put("topUnit", topUnit);
        filterMap.put("userCode", userCode);
        // Only "inner" notices with status "U" are counted. With application blank, the count
        // covers every application in the top unit.
        filterMap.put("sendType", "inner");
        filterMap.put("noticeStatus", "U");
        if(StringUtils.isNotBlank(application)){
            filterMap.put("applicationId", application);
        }
        return this.systemNoticeDao.countObjectByProperties(filterMap);
    }

    @Override
    public List<SystemNotice> listUserNotice(String topUnit, String application, String userCode,
                                             String noticeStatus, PageDesc pageDesc) {
        if(StringUtils.isBlank(topUnit) || StringUtils.isBlank(userCode)){
            logger.warn("查询用户消息失败: topUnit或userCode为空");
            return List.of();
        }
        Map<String, Object> filterMap = new HashMap<>();
        filterMap.put("topUnit", topUnit);
        filterMap.put("userCode", userCode);
        filterMap.put("sendType", "inner");
        if(StringUtils.isNotBlank(application)){
            filterMap.put("applicationId", application);
        }
        // A blank status or "A" lists all statuses. For example, "S" keeps only rows whose
        // noticeStatus is "S".
        if(StringUtils.isNotBlank(noticeStatus) && !"A".equals(noticeStatus)){
            filterMap.put("noticeStatus", noticeStatus);
        }
        return this.systemNoticeDao.listObjectsByProperties(filterMap, pageDesc);
    }

    @Override
    public SystemNotice getSystemNoticeById(String noticeId, String userCode) {
        if(StringUtils.isBlank(noticeId) || StringUtils.isBlank(userCode)){
            logger.warn("查询通知详情失败: noticeId或userCode为空");
            // Callers must handle a null result, which comes back both for blank arguments and
            // when no record is found.
            return null;
        }
        return this.systemNoticeDao.getObjectById(Map.of("noticeId", noticeId, "userCode", userCode));
    }

    @Override
    public List<SystemNotice> listApplicationNotice(String topUnit, String applicationId,
                                                    String sendType, String noticeStatus, PageDesc pageDesc) {
        if(StringUtils.isBlank(topUnit) || StringUtils.isBlank(applicationId)){
            logger.warn("查询应用消息失败: topUnit或applicationId为空");
            return List.of();
        }
        Map<String, Object> filterMap = new HashMap<>();
        filterMap.put("topUnit", topUnit);
        filterMap.put("applicationId", applicationId);
        // A blank sendType lists every send type, whereas listUserNotice always restricts results
        // to "inner".
        if(StringUtils.isNotBlank(sendType)){
            filterMap.put("sendType", sendType);
        }
        if(StringUtils.isNotBlank(noticeStatus) && !"A".equals(noticeStatus)){
            filterMap.put("noticeStatus", noticeStatus);
        }
        return this.systemNoticeDao.listObjectsByProperties(filterMap, pageDesc);
    }


}
