/*
 * Declares the issue service that controllers call: creating, reading and paging issues, editing
 * fields, switching state, assigning, labelling and commenting, plus per-application counts and
 * label suggestions. Every write method takes the acting user, whose user code is stamped onto the
 * issue. DevelopTaskManagerImpl implements it on top of the task and log DAOs.
 */
package net.evnerix.platform.pm.service;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.pm.po.DevelopTaskInfo;
import net.evnerix.platform.pm.po.DevelopTaskLog;
import net.evnerix.platform.system.po.UserInfo;

public interface DevelopTaskManager {
    DevelopTaskInfo createIssue(DevelopTaskInfo issue, UserInfo currentUser);

    DevelopTaskInfo getIssue(String taskId);

    List<DevelopTaskInfo> listIssues(Map<String, Object> filterMap, PageDesc pageDesc);

    DevelopTaskInfo updateIssue(String taskId, DevelopTaskInfo request, UserInfo currentUser);

    /**
     * The implementation accepts only "O" or "C" as taskState and rejects anything else, case
     * included.
     */
    DevelopTaskInfo changeIssueState(String taskId, String taskState, UserInfo currentUser);

    DevelopTaskInfo assignIssue(String taskId, String userCode, UserInfo currentUser);

    DevelopTaskInfo updateIssueLabels(String taskId, List<String> labels, UserInfo currentUser);

    List<DevelopTaskLog> listIssueComments(String taskId, PageDesc pageDesc);

    DevelopTaskLog addIssueComment(String taskId, String content, UserInfo currentUser);

    JSONObject countIssues(String topUnit, String applicationId);

    List<String> listLabelSuggestions(String topUnit, String applicationId);
}
