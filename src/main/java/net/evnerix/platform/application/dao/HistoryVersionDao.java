/*
 * Stores, edits, removes and fetches history version records by their id, and pages through the
 * versions that belong to one relation id.
 */
package net.evnerix.platform.application.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.HistoryVersion;

import org.springframework.stereotype.Repository;

@Repository
public class HistoryVersionDao extends BaseDaoImpl<HistoryVersion, String> {
    public void saveHistoryVersion(HistoryVersion historyVersion){
        super.saveNewObject(historyVersion);
    }

    public void updateHistoryVersion(HistoryVersion historyVersion){
        // Only versionTag and versionMemo are written, and all other columns keep their stored
        // values.
        super.updateObject(new String[]{"versionTag", "versionMemo"}, historyVersion);
    }

    public void deleteHistoryVersion(String versionId){
        super.deleteObjectById(versionId);
    }

    public HistoryVersion getHistoryVersion(String versionId){
        return super.getObjectById(versionId);
    }

    public List<HistoryVersion> listHistoryVersions(String relationId, PageDesc pageDesc){
        // A null relationId makes Map.of throw NullPointerException before the query runs.
        return super.listObjectsByProperties(Map.of("relationId", relationId), pageDesc);
    }

}
