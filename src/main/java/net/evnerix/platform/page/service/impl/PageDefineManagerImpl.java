/*
 * Keeps page drafts and published page definitions in two tables keyed by the same pageId. Drafts
 * are saved and edited directly, and publishPageDraft copies a draft into its definition by
 * inserting it or updating it. It then writes the shared publish time back to the draft.
 * Recycle-bin moves, restores and purges call the draft DAO and then the definition DAO inside one
 * class-level transaction, so a failure in the second call undoes the first.
 */
package net.evnerix.platform.page.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.page.dao.PageDefineDao;
import net.evnerix.platform.page.dao.PageDraftDao;
import net.evnerix.platform.page.po.PageDefine;
import net.evnerix.platform.page.po.PageDraft;
import net.evnerix.platform.page.service.PageDefineManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class PageDefineManagerImpl implements PageDefineManager {

    @Autowired
    private PageDefineDao pageDefineDao;

    @Autowired
    private PageDraftDao pageDraftDao;

    @Override
    public PageDraft createPageDraft(PageDraft pageDraft) {
        // Only a blank id is replaced with a generated 22-character UUID string. A caller-supplied
        // id is kept and must not already exist.
        if (StringUtils.isBlank(pageDraft.getPageId())) {
            pageDraft.setPageId(UuidOpt.getUuidAsString22());
        }
        pageDraft.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        pageDraftDao.saveNewObject(pageDraft);
        return pageDraft;
    }

    @Override
    public PageDraft updatePageDraft(PageDraft pageDraft) {
        // No id is generated here, so the draft must carry the pageId of an existing row.
        pageDraft.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        pageDraftDao.updateObject(pageDraft);
        return pageDraft;
    }

    @Override
    public void moveToRecycleBin(String pageId) {
        // The same pageId is flagged in both tables, so a published page leaves service along with
        // its draft.
        pageDraftDao.moveToRecycleBin(pageId);
        pageDefineDao.moveToRecycleBin(pageId);
    }

    @Override
    public void recoverFromRecycleBin(String pageId) {
        pageDraftDao.recoverFromRecycleBin(pageId);
        pageDefineDao.recoverFromRecycleBin(pageId);
    }

    @Override
    public void deleteFromRecycleBin(String applicationId, List<String> pageIds) {
        // The filter limits deletion to pages of this application that are already flagged deleted
        // (deleted = "T"), with pageIds passed under the key pageId_in. The same map goes to both
        // DAOs, so the same set of rows is purged from drafts and definitions.
        Map<String, Object> idMap = CollectionsOpt.createHashMap(
            "applicationId", applicationId,
            "deleted", "T",
            "pageId_in", pageIds);
        pageDraftDao.deleteObjectsByProperties(idMap);
        pageDefineDao.deleteObjectsByProperties(idMap);
    }

    @Override
    public PageDefine publishPageDraft(String pageId, String optUser) {
        PageDraft pageDraft = pageDraftDao.getObjectById(pageId);
        if (pageDraft == null) {
            return null;
        }

        // A definition that already exists is reused and updated rather than inserted again, so
        // republishing keeps a single definition row per pageId.
        PageDefine existingDefine = pageDefineDao.getObjectById(pageId);
        PageDefine pageDefine;
        if (existingDefine != null) {
            pageDefine = existingDefine;
        } else {
            pageDefine = new PageDefine();
            pageDefine.setPageId(pageId);
        }

        pageDefine.copyForm(pageDraft);
        pageDefine.setLastUpdator(optUser);
        // Publishing clears the deleted flag, so republishing a definition that sits in the
        // recycle bin brings it back.
        pageDefine.setDeleted(false);
        pageDefine.setPublishTime(DatetimeOpt.currentUtilDate());

        // The branch reuses the earlier lookup, so an existing row is updated and a new one is
        // saved without checking the table again.
        if (existingDefine != null) {
            pageDefineDao.updateObject(pageDefine);
        } else {
            pageDefineDao.saveNewObject(pageDefine);
        }

        // 草稿只回写发布时间
        pageDraft.setPublishTime(pageDefine.getPublishTime());
        // Only the publishTime column is written, so the draft's other fields, including
        // lastUpdateTime, stay as they were. The draft and the definition then hold the same
        // publish timestamp.
        pageDraftDao.updateObject(new String[]{"publishTime"}, pageDraft);

        return pageDefine;
    }

    @Override
    public PageDraft getPageDraft(String pageId) {
        return pageDraftDao.getObjectById(pageId);
    }

    @Override
    public List<PageDraft> listPageDraftsByModule(String moduleId) {
        return pageDraftDao.listPagesByModuleId(moduleId);
    }

    @Override
    public List<PageDraft> listPageDrafts(Map<String, Object> filterMap, PageDesc pageDesc) {
        return pageDraftDao.listObjectsByProperties(filterMap, pageDesc);
    }

    @Override
    public PageDefine getPageDefine(String pageId) {
        return pageDefineDao.getObjectById(pageId);
    }

    @Override
    public JSONObject getPcPageDefJson(String pageId) {
        return pageDefineDao.getPcPageDefJson(pageId);
    }

    @Override
    public JSONObject getAppPageDefJson(String pageId) {
        return pageDefineDao.getAppPageDefJson(pageId);
    }

    /**
     * Draft JSON is read from the draft table, so it can show edits that have not yet been
     * published.
     */
    @Override
    public JSONObject getPcPageDraftDefJson(String pageId) {
        return pageDraftDao.getPcPageDefJson(pageId);
    }

    @Override
    public JSONObject getAppPageDraftDefJson(String pageId) {
        return pageDraftDao.getAppPageDefJson(pageId);
    }
}
