/*
 * Declares persistence operations for HistoryVersion records: save, update, delete and fetch by
 * ID, and list one application's versions page by page through PageDesc.
 */
package net.evnerix.platform.application.service;

import com.centit.support.database.utils.PageDesc;

import java.util.List;

import net.evnerix.platform.application.po.HistoryVersion;

public interface HistoryManager {

    void saveHistoryVersion(HistoryVersion historyVersion);
    void updateHistoryVersion(HistoryVersion historyVersion);
    void deleteHistoryVersion(String ID);
    HistoryVersion getHistoryVersion(String ID);
    List<HistoryVersion> listHistoryVersions(String appId, PageDesc pageDesc);
}
