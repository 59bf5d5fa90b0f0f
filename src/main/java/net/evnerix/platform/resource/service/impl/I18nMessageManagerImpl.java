/*
 * Service over I18nMessageDao for i18n messages identified by application id and message key, with
 * each public method in a Spring transaction. Only the listing adds logic of its own, scoping
 * every query to one application.
 */
package net.evnerix.platform.resource.service.impl;

import com.centit.support.database.utils.PageDesc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.resource.dao.I18nMessageDao;
import net.evnerix.platform.resource.po.I18nMessage;
import net.evnerix.platform.resource.service.I18nMessageManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("i18nMessageManager")
@Transactional
public class I18nMessageManagerImpl implements I18nMessageManager {

    @Autowired
    private I18nMessageDao i18nMessageDao;

    @Override
    public void saveNewI18nMessage(I18nMessage message) {
        this.i18nMessageDao.saveNewObject(message);
    }

    @Override
    public I18nMessage getI18nMessage(String applicationId, String msgKey) {
        return i18nMessageDao.getI18nMessage(applicationId,msgKey);
    }

    @Override
    public int updateI18nMessage(I18nMessage message) {
        return i18nMessageDao.updateObject(message);
    }

    @Override
    public int deleteI18nMessage(String applicationId, String msgKey) {
        return i18nMessageDao.deleteI18nMessage(applicationId,msgKey);
    }

    @Override
    public List<I18nMessage> listI18nMessages(String applicationId, Map<String, Object> filterMap, PageDesc pageDesc) {
        // The filter is copied into a new map rather than modified, so the caller's map is left
        // unchanged.
        Map<String,Object> queryMap  = new HashMap<>();

        if(filterMap!=null){
            queryMap.putAll(filterMap);
        }
        // This is put after the copy, so it overrides any applicationId in the filter. For
        // example, filter {applicationId: b, msgKey: k} with applicationId a queries
        // {applicationId: a, msgKey: k}, and a null filter gives just {applicationId: a}.
        queryMap.put("applicationId", applicationId);

        return i18nMessageDao.listObjectsByProperties(queryMap,pageDesc);
    }
}
