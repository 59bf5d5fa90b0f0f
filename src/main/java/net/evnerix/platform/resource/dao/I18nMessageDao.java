/*
 * Data access for i18n messages, each identified by an application id and a message key packed
 * into a JSONObject composite id, with lookup and delete by that pair.
 */
package net.evnerix.platform.resource.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.support.algorithm.CollectionsOpt;

import net.evnerix.platform.resource.po.I18nMessage;

import org.springframework.stereotype.Repository;

@Repository("i18nMessageDao")
public class I18nMessageDao extends BaseDaoImpl<I18nMessage, JSONObject> {

    public I18nMessage getI18nMessage(String applicationId, String msgKey) {
        return getObjectById(CollectionsOpt.createHashMap(
            "applicationId", applicationId, "msgKey", msgKey
        ));
    }

    /**
     * Returns the number reported by deleteObjectById for the matched key.
     */
    public int deleteI18nMessage(String applicationId, String msgKey) {
        return deleteObjectById(CollectionsOpt.createHashMap(
            "applicationId", applicationId, "msgKey", msgKey
        ));
    }
}
