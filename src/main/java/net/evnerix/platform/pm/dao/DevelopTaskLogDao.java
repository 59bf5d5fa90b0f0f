package net.evnerix.platform.pm.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.List;


import net.evnerix.platform.pm.po.DevelopTaskLog;

import org.springframework.stereotype.Repository;

/**
 * Registered as bean "developTaskLogDao"; the comments of the develop tasks.
 */
@Repository("developTaskLogDao")
public class DevelopTaskLogDao extends BaseDaoImpl<DevelopTaskLog, String> {

    public void saveIssueComment(DevelopTaskLog comment) {
        saveNewObject(comment);
    }

    /**
     * The comments (logs of type "M") of an issue, oldest first.
     */
    public List<DevelopTaskLog> listIssueComments(String taskId, PageDesc pageDesc) {
        return listObjectsByProperties(CollectionsOpt.createHashMap("taskId", taskId, "logType", "M",
            "ORDER_BY", "logTime"), pageDesc);
    }
}
