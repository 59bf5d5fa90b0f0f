/*
 * Writes an API document and its fake data to both the published API record and its draft, then
 * evicts the cached entry; reads use the published record only. Both public methods reject a blank
 * id with code 701 before touching storage. The class-level transaction covers both writes, so an
 * exception from the draft update also rolls back the info update.
 */
package net.evnerix.platform.dde.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.ObjectException;

import net.evnerix.platform.dde.dao.OptApiDraftDao;
import net.evnerix.platform.dde.dao.OptApiInfoDao;
import net.evnerix.platform.dde.service.ApiDocumentManager;
import net.evnerix.platform.framework.common.I18nSupport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ApiDocumentManagerImpl implements ApiDocumentManager {

    private static final Logger log = LoggerFactory.getLogger(ApiDocumentManagerImpl.class);

    @Autowired
    private OptApiInfoDao optApiInfoDao;

    @Autowired
    private OptApiDraftDao optApiDraftDao;

    @Autowired
    private OptApiInfoCache optApiInfoCache;

    @Override
    public void updateApiDocument(String optApiId, JSONObject apiDocument, Object fakeData) {
        if (StringUtils.isBlank(optApiId)) {
            throw new ObjectException(701, I18nSupport.getMessage("error.611.opt_api_id_required"));
        }
        // Converted once so both writes below store the identical string.
        String fakeDataStr = normalizeFakeData(fakeData);
        optApiInfoDao.updateApiDocument(optApiId, apiDocument, fakeDataStr);
        optApiDraftDao.updateApiDocument(optApiId, apiDocument, fakeDataStr);
        // The cache only re-checks publish time, which a document write leaves unchanged.
        optApiInfoCache.evict(optApiId);
    }

    @Override
    public JSONObject getApiDocument(String optApiId) {
        if (StringUtils.isBlank(optApiId)) {
            throw new ObjectException(701, I18nSupport.getMessage("error.611.opt_api_id_required"));
        }
        // Reads from the info table only; the draft copy that updateApiDocument also writes is not
        // consulted.
        return optApiInfoDao.getApiDocument(optApiId);
    }

    private String normalizeFakeData(Object fakeData) {
        if (fakeData == null) {
            return null;
        }
        // A String is stored as given, not re-encoded, which would otherwise wrap it in JSON
        // quotes.
        if (fakeData instanceof String fakeDataStr) {
            return fakeDataStr;
        }
        // Any other object is serialised with fastjson2, e.g. a List of 1 and 2 becomes [1,2].
        return JSON.toJSONString(fakeData);
    }
}
