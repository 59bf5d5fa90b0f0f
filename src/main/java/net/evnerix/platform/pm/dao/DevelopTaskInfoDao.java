/*
 * Stores develop tasks as issues and reads them back, adding a comment count from the task log
 * table when a single issue is read. Each update method hands updateObject a fixed list of
 * property names, and every list includes userCode, lastUpdator and lastUpdateTime.
 */
package net.evnerix.platform.pm.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;


import net.evnerix.platform.pm.po.DevelopTaskInfo;

import org.springframework.stereotype.Repository;

/**
 * Registered as bean "developTaskInfoDao"; the issue queries and partial updates of the develop tasks.
 */
@Repository("developTaskInfoDao")
public class DevelopTaskInfoDao extends BaseDaoImpl<DevelopTaskInfo, String> {

    public void saveIssue(DevelopTaskInfo issue) {
        saveNewObject(issue);
    }

    /**
     * The issue with its number of comments (task logs of type "M").
     */
    public DevelopTaskInfo getIssue(String taskId) {
        DevelopTaskInfo issue = getObjectById(taskId);
        // The count query runs only when the task exists, so an unknown id returns null without
        // touching the log table.
        if (issue != null) {
            // The driver may return count(*) as different numeric types, so the value is cast to
            // Integer, with 0 used when it cannot be converted.
            issue.setCommentCount(NumberBaseOpt.castObjectToInteger(DatabaseOptUtils.getScalarObjectQuery(this,
                "select count(*) from f_develop_task_log where TASK_ID = ? and LOG_TYPE = 'M'", new Object[]{taskId}), 0));
        }
        return issue;
    }

    public List<DevelopTaskInfo> listIssues(Map<String, Object> filterMap, PageDesc pageDesc) {
        return listObjectsByProperties(filterMap, pageDesc);
    }

    public void updateIssue(DevelopTaskInfo issue) {
        updateObject(new String[]{"taskTitle", "taskContent", "taskClass", "taskPriority", "deadlineTime", "moduleId",
            "optMethod", "userCode", "lastUpdator", "lastUpdateTime"}, issue);
    }

    public void updateIssueState(DevelopTaskInfo issue) {
        // Writes the closing fields together with taskState, so the values held in closeTime and
        // closedBy are stored on every state change.
        updateObject(new String[]{"taskState", "closeTime", "closedBy", "userCode", "lastUpdator", "lastUpdateTime"}, issue);
    }

    public void updateIssueAssignee(DevelopTaskInfo issue) {
        updateObject(new String[]{"taskOfficer", "assignTime", "userCode", "lastUpdator", "lastUpdateTime"}, issue);
    }

    public void updateIssueLabels(DevelopTaskInfo issue) {
        updateObject(new String[]{"issueLabels", "userCode", "lastUpdator", "lastUpdateTime"}, issue);
    }

    public void updateIssueActivity(DevelopTaskInfo issue) {
        // Writes only the audit fields and leaves the title, content, state, assignee and labels
        // in the list-driven updates above untouched.
        updateObject(new String[]{"userCode", "lastUpdator", "lastUpdateTime"}, issue);
    }

    public long countIssues(String topUnit, String applicationId, String taskState) {
        // Builds the filter from three equality properties, so the count covers one unit, one
        // application and one state together.
        return countObjectByProperties(CollectionsOpt.createHashMap("topUnit", topUnit,
            "applicationId", applicationId, "taskState", taskState));
    }

    /**
     * The label text (comma-joined) of every labelled issue.
     */
    public List<String> listIssueLabelStrings(String topUnit, String applicationId) {
        // The query selects one column, so row[0] is ISSUE_LABELS. Each issue yields one unsplit
        // string, so "bug,ui" stays a single element.
        return CollectionsOpt.mapCollectionToList(DatabaseOptUtils.listObjectsBySql(this,
            "select ISSUE_LABELS from f_develop_task_info where TOP_UNIT = ? and APPLICATION_ID = ? and ISSUE_LABELS is not null",
            new Object[]{topUnit, applicationId}), row -> StringBaseOpt.castObjectToString(row[0]));
    }
}
