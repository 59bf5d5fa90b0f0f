/*
 * Stores one-time pages and reads them back only for their creator, as a Spring transactional
 * service over a single DAO. Creation fills in defaults on the caller's object and then saves it.
 * Reading and accepting both go through the creator check in assertCreator. Accepting reuses
 * getOneTimePage, so a missing page (404) or a non-owner (403) fails before any update is made.
 */
package net.evnerix.platform.page.service.impl;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.page.dao.OneTimePageDao;
import net.evnerix.platform.page.po.OneTimePage;
import net.evnerix.platform.page.service.OneTimePageManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("oneTimePageManager")
@Transactional
public class OneTimePageManagerImpl implements OneTimePageManager {

    @Autowired
    private OneTimePageDao oneTimePageDao;

    @Override
    public OneTimePage createOneTimePage(OneTimePage page, String currentUser) {
        // The owner is checked first, so a blank user is rejected with code 611 before the page
        // object is changed.
        if (StringUtils.isBlank(currentUser)) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.onetime_page_owner_required"));
        }
        if (StringUtils.isBlank(page.getPageId())) {
            page.setPageId(UuidOpt.getUuidAsString22());
        }
        // The creator is always overwritten with the caller, even if the page already names one,
        // so the later owner checks compare against this value.
        page.setCreator(currentUser);
        if (StringUtils.isBlank(page.getPageType())) {
            page.setPageType("P");
        }
        // For example, with pageType and relEntityId blank and currentUser "u1", the page gets
        // type P, relEntityId "u1" and creator "u1"; a non-P type keeps its relEntityId as given.
        if ("P".equals(page.getPageType()) && StringUtils.isBlank(page.getRelEntityId())) {
            page.setRelEntityId(currentUser);
        }
        if (page.getIsAccept() == null) {
            page.setIsAccept(false);
        }
        if (page.getCreateTime() == null) {
            page.setCreateTime(DatetimeOpt.currentUtilDate());
        }
        oneTimePageDao.saveNewObject(page);
        return page;
    }

    @Override
    @Transactional(readOnly = true)
    public OneTimePage getOneTimePage(String pageId, String currentUser) {
        OneTimePage page = oneTimePageDao.getObjectById(pageId);
        if (page == null) {
            throw new ObjectException(404, I18nSupport.getMessage("error.604.onetime_page_not_found", pageId));
        }
        assertCreator(page, currentUser);
        return page;
    }

    @Override
    @Transactional(readOnly = true)
    public List<OneTimePage> listMyOneTimePages(Map<String, Object> filterMap, PageDesc pageDesc) {
        return oneTimePageDao.listObjectsByProperties(filterMap, pageDesc);
    }

    @Override
    public OneTimePage acceptOneTimePage(String pageId, String currentUser) {
        // The load also enforces ownership, so markAccepted only runs for the creator. This is a
        // call within the same object, so Spring applies the write transaction of this method, not
        // the read-only setting of getOneTimePage.
        OneTimePage page = getOneTimePage(pageId, currentUser);
        oneTimePageDao.markAccepted(pageId);
        // The flag is also set on the loaded object, so the returned page matches what
        // markAccepted stored without reading it again.
        page.setIsAccept(true);
        return page;
    }

    private void assertCreator(OneTimePage page, String currentUser) {
        // A blank caller is refused even when the stored creator is blank. A null creator also
        // fails, because equals(null) is false.
        if (StringUtils.isBlank(currentUser) || !currentUser.equals(page.getCreator())) {
            throw new ObjectException(403, I18nSupport.getMessage("error.403.onetime_page_not_owner"));
        }
    }
}
