/*
 * Declares help-document operations: a per-application document tree, CRUD and reordering of
 * documents, and keyword full-text search, including a variant that returns stored document files
 * for a free-text question.
 */
package net.evnerix.platform.pm.service;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.pm.po.HelpDoc;

public interface HelpDocManager {
    JSONArray getDocTree(String applicationId);

    HelpDoc getHelpDoc(String docId);

    void createHelpDoc(HelpDoc doc);

    void updateHelpDoc(HelpDoc doc);

    void updateHelpDocContent(String docId, String content);

    void deleteHelpDoc(HelpDoc doc);

    void moveHelpDoc(HelpDoc doc, String parentDocId, Integer docOrder);

    List<Map<String, Object>> fullSearch(Map<String, Object> filterQuery, String keyWord, PageDesc pageDesc);

    List<String> fullSearchHelp4Ai(String questionDesc);
}
