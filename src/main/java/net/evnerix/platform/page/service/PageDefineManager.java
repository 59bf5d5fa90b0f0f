/*
 * Declares the page design service, where editable drafts become page definitions with the same
 * pageId on publishing, and the recycle-bin calls act on draft and definition together. The JSON
 * getters come in pairs for PC and app layouts, for both published and draft forms.
 */
package net.evnerix.platform.page.service;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.page.po.PageDefine;
import net.evnerix.platform.page.po.PageDraft;

public interface PageDefineManager {

    PageDraft createPageDraft(PageDraft pageDraft);

    PageDraft updatePageDraft(PageDraft pageDraft);

    void moveToRecycleBin(String pageId);

    void recoverFromRecycleBin(String pageId);

    void deleteFromRecycleBin(String applicationId, List<String> pageIds);

    /**
     * In the shown implementation this returns null when no draft exists for pageId.
     */
    PageDefine publishPageDraft(String pageId, String optUser);

    PageDraft getPageDraft(String pageId);

    List<PageDraft> listPageDraftsByModule(String moduleId);

    List<PageDraft> listPageDrafts(Map<String, Object> filterMap, PageDesc pageDesc);

    PageDefine getPageDefine(String pageId);

    JSONObject getPcPageDefJson(String pageId);

    JSONObject getAppPageDefJson(String pageId);

    JSONObject getPcPageDraftDefJson(String pageId);

    JSONObject getAppPageDraftDefJson(String pageId);
}
