/*
 * Implements the issue service over two DAOs, one for issue rows and one for comment logs, inside
 * class-level Spring transactions. Public write methods first load the stored issue through
 * requireIssue, then validate and normalize the input. They stamp the acting user through touch
 * and persist through a DAO update specific to that change. Labels are stored as one comma-joined
 * string. normalizeLabels writes that form, and listLabelSuggestions splits it back. New issues
 * draw a per-application serial number from OptFlowNoInfoManager.
 */
package net.evnerix.platform.pm.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.evnerix.platform.foundation.service.OptFlowNoInfoManager;
import net.evnerix.platform.pm.dao.DevelopTaskInfoDao;
import net.evnerix.platform.pm.dao.DevelopTaskLogDao;
import net.evnerix.platform.pm.po.DevelopTaskInfo;
import net.evnerix.platform.pm.po.DevelopTaskLog;
import net.evnerix.platform.pm.service.DevelopTaskManager;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DevelopTaskManagerImpl implements DevelopTaskManager {
    /**
     * Passed with the application id to assignNextLsh, so issue numbers form a separate sequence
     * per application under this code.
     */
    private static final String ISSUE_SERIAL_CODE = "PM_ISSUE";
    private static final int MAX_LABEL_COUNT = 20;
    private static final int MAX_LABEL_LENGTH = 64;
    /**
     * Applies to the joined string, separators included: 20 labels of 24 characters join to
     * 20*24+19 = 499 and pass, while 25-character labels give 519 and fail.
     */
    private static final int MAX_LABELS_LENGTH = 500;

    @Autowired
    private DevelopTaskInfoDao developTaskInfoDao;

    @Autowired
    private DevelopTaskLogDao developTaskLogDao;

    @Autowired
    private OptFlowNoInfoManager optFlowNoInfoManager;

    @Override
    public DevelopTaskInfo createIssue(DevelopTaskInfo issue, UserInfo currentUser) {
        if (issue == null || StringUtils.isBlank(issue.getApplicationId())) {
            throw new ObjectException(611, "应用编号不能为空");
        }
        validateTitle(issue.getTaskTitle());
        Date now = DatetimeOpt.currentUtilDate();
        issue.setTaskId(UuidOpt.getUuidAsString22());
        issue.setTaskState("O");
        // A blank class or priority is defaulted here, while a value outside the allowed set
        // aborts creation before any number is drawn.
        issue.setTaskClass(normalizeTaskClass(issue.getTaskClass()));
        issue.setTaskPriority(normalizePriority(issue.getTaskPriority()));
        issue.setIssueLabels(normalizeLabelsFromText(issue.getIssueLabels()));
        issue.setTaskReporter(currentUser.getUserCode());
        issue.setUserCode(currentUser.getUserCode());
        issue.setLastUpdator(currentUser.getUserCode());
        issue.setCreateTime(now);
        issue.setLastUpdateTime(now);
        issue.setCloseTime(null);
        issue.setClosedBy(null);
        // A blank officer string is stored as null, and an assign time is recorded only when
        // someone is actually assigned.
        if (StringUtils.isNotBlank(issue.getTaskOfficer())) {
            issue.setAssignTime(now);
        } else {
            issue.setTaskOfficer(null);
            issue.setAssignTime(null);
        }
        // the serial number may collide under concurrency, so retry a few times
        int retryCount = 0;
        // retryCount takes the values 0, 1 and 2, so at most three numbers are drawn. The first
        // two DuplicateKeyExceptions trigger a fresh number, and the third is rethrown to the
        // caller.
        while (retryCount < 3) {
            issue.setIssueNo(optFlowNoInfoManager.assignNextLsh(issue.getApplicationId(), ISSUE_SERIAL_CODE));
            try {
                developTaskInfoDao.saveIssue(issue);
                return issue;
            } catch (DuplicateKeyException e) {
                if (retryCount == 2) {
                    throw e;
                }
                retryCount++;
            }
        }
        throw new ObjectException(611, "Issue 编号生成失败");
    }

    @Override
    public DevelopTaskInfo getIssue(String taskId) {
        return developTaskInfoDao.getIssue(taskId);
    }

    @Override
    public List<DevelopTaskInfo> listIssues(Map<String, Object> filterMap, PageDesc pageDesc) {
        return developTaskInfoDao.listIssues(filterMap, pageDesc);
    }

    @Override
    public DevelopTaskInfo updateIssue(String taskId, DevelopTaskInfo request, UserInfo currentUser) {
        DevelopTaskInfo issue = requireIssue(taskId);
        if (request == null) {
            throw new ObjectException(611, "Issue 内容不能为空");
        }
        validateTitle(request.getTaskTitle());
        issue.setTaskTitle(request.getTaskTitle());
        issue.setTaskContent(request.getTaskContent());
        issue.setTaskClass(normalizeTaskClass(request.getTaskClass()));
        issue.setTaskPriority(normalizePriority(request.getTaskPriority()));
        issue.setDeadlineTime(request.getDeadlineTime());
        issue.setModuleId(request.getModuleId());
        issue.setOptMethod(request.getOptMethod());
        touch(issue, currentUser, DatetimeOpt.currentUtilDate());
        developTaskInfoDao.updateIssue(issue);
        return issue;
    }

    @Override
    public DevelopTaskInfo changeIssueState(String taskId, String taskState, UserInfo currentUser) {
        DevelopTaskInfo issue = requireIssue(taskId);
        // The comparison is case-sensitive and null-safe: "o" or null is rejected. The existence
        // check comes first, so an unknown id reports a missing issue rather than a bad state.
        if (!Strings.CS.equalsAny(taskState, "O", "C")) {
            throw new ObjectException(611, "Issue 状态只能为 O 或 C");
        }
        Date now = DatetimeOpt.currentUtilDate();
        issue.setTaskState(taskState);
        // Closing an already closed issue overwrites the close time and closer. Reopening clears
        // both, so only the latest close is kept.
        if ("C".equals(taskState)) {
            issue.setCloseTime(now);
            issue.setClosedBy(currentUser.getUserCode());
        } else {
            issue.setCloseTime(null);
            issue.setClosedBy(null);
        }
        touch(issue, currentUser, now);
        developTaskInfoDao.updateIssueState(issue);
        return issue;
    }

    @Override
    public DevelopTaskInfo assignIssue(String taskId, String userCode, UserInfo currentUser) {
        DevelopTaskInfo issue = requireIssue(taskId);
        Date now = DatetimeOpt.currentUtilDate();
        issue.setTaskOfficer(StringUtils.trimToNull(userCode));
        issue.setAssignTime(issue.getTaskOfficer() == null ? null : now);
        touch(issue, currentUser, now);
        developTaskInfoDao.updateIssueAssignee(issue);
        return issue;
    }

    @Override
    public DevelopTaskInfo updateIssueLabels(String taskId, List<String> labels, UserInfo currentUser) {
        DevelopTaskInfo issue = requireIssue(taskId);
        issue.setIssueLabels(normalizeLabels(labels));
        touch(issue, currentUser, DatetimeOpt.currentUtilDate());
        developTaskInfoDao.updateIssueLabels(issue);
        return issue;
    }

    @Override
    public List<DevelopTaskLog> listIssueComments(String taskId, PageDesc pageDesc) {
        return developTaskLogDao.listIssueComments(taskId, pageDesc);
    }

    @Override
    public DevelopTaskLog addIssueComment(String taskId, String content, UserInfo currentUser) {
        DevelopTaskInfo issue = requireIssue(taskId);
        if (StringUtils.isBlank(content)) {
            throw new ObjectException(611, "评论内容不能为空");
        }
        DevelopTaskLog comment = new DevelopTaskLog();
        comment.setLogId(UuidOpt.getUuidAsString22());
        comment.setTaskId(issue.getTaskId());
        comment.setApplicationId(issue.getApplicationId());
        comment.setTopUnit(issue.getTopUnit());
        comment.setLogType("M");
        comment.setLogContent(content);
        Date now = DatetimeOpt.currentUtilDate();
        comment.setLogTime(now);
        comment.setUserCode(currentUser.getUserCode());
        developTaskLogDao.saveIssueComment(comment);
        touch(issue, currentUser, now);
        developTaskInfoDao.updateIssueActivity(issue);
        return comment;
    }

    @Override
    public JSONObject countIssues(String topUnit, String applicationId) {
        JSONObject counts = new JSONObject();
        long openCount = developTaskInfoDao.countIssues(topUnit, applicationId, "O");
        long closeCount = developTaskInfoDao.countIssues(topUnit, applicationId, "C");
        counts.put("openCount", openCount);
        counts.put("closedCount", closeCount);
        counts.put("totalCount", openCount + closeCount);
        return counts;
    }

    @Override
    public List<String> listLabelSuggestions(String topUnit, String applicationId) {
        // The case-insensitive TreeSet removes duplicates regardless of case, keeping the first
        // spelling seen, and sorts the result. For example, "Bug", "api" and "bug" yield ["api",
        // "Bug"].
        Set<String> labels = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String labelText : developTaskInfoDao.listIssueLabelStrings(topUnit, applicationId)) {
            // Splitting on commas mirrors how normalizeLabels joins labels, which is why a single
            // label may never contain a comma.
            for (String label : labelText.split(",")) {
                String trimmed = StringUtils.trimToNull(label);
                if (trimmed != null) {
                    labels.add(trimmed);
                }
            }
        }
        return new ArrayList<>(labels);
    }

    /**
     * Shared guard for every mutating method: a blank id or an id with no stored issue throws code
     * 611 before anything is written.
     */
    private DevelopTaskInfo requireIssue(String taskId) {
        if (StringUtils.isBlank(taskId)) {
            throw new ObjectException(611, "Issue 编号不能为空");
        }
        DevelopTaskInfo issue = developTaskInfoDao.getIssue(taskId);
        if (issue == null) {
            throw new ObjectException(611, "Issue 不存在或已被移除");
        }
        return issue;
    }

    /**
     * Sets both lastUpdator and userCode to the acting user, so userCode tracks the last person
     * who touched the issue, not the creator.
     */
    private void touch(DevelopTaskInfo issue, UserInfo currentUser, Date now) {
        issue.setLastUpdator(currentUser.getUserCode());
        issue.setLastUpdateTime(now);
        issue.setUserCode(currentUser.getUserCode());
    }

    private void validateTitle(String taskTitle) {
        if (StringUtils.isBlank(taskTitle)) {
            throw new ObjectException(611, "Issue 标题不能为空");
        }
    }

    /**
     * Matching is case-sensitive: "b" is rejected, and null or blank becomes "T".
     */
    private String normalizeTaskClass(String taskClass) {
        if (StringUtils.isBlank(taskClass)) {
            return "T";
        }
        if (!Strings.CS.equalsAny(taskClass,
            "B",
            "F",
            "T")) {
            throw new ObjectException(611, "Issue 类型只能为 B、F 或 T");
        }
        return taskClass;
    }

    /**
     * Accepts only the uppercase letters A to E; null or blank becomes the middle value "C".
     */
    private String normalizePriority(String priority) {
        if (StringUtils.isBlank(priority)) {
            return "C";
        }
        if (!Strings.CS.equalsAny(priority,
            "A",
            "B",
            "C",
            "D",
            "E")) {
            throw new ObjectException(611, "优先级只能为 A、B、C、D 或 E");
        }
        return priority;
    }

    /**
     * Commas in free text act as separators, so " a, ,b,a " becomes the list [" a", " ", "b", "a
     * "] and normalizes to "a,b".
     */
    private String normalizeLabelsFromText(String labelsText) {
        if (StringUtils.isBlank(labelsText)) {
            return null;
        }
        return normalizeLabels(Arrays.asList(labelsText.split(",")));
    }

    /**
     * Entries are trimmed, blanks are dropped, and exact duplicates are collapsed while first-seen
     * order is kept. The count limit is checked after deduplication, so 25 entries that hold only
     * 20 distinct labels pass.
     */
    private String normalizeLabels(List<String> labels) {
        if (labels == null || labels.isEmpty()) {
            return null;
        }
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String label : labels) {
            String trimmedLabel = StringUtils.trimToNull(label);
            if (trimmedLabel == null) {
                continue;
            }
            // Only list input can reach this check, since text input was already split on commas.
            // It keeps labels from being split apart when read back.
            if (trimmedLabel.indexOf(',') >= 0) {
                throw new ObjectException(611, "标签不能包含英文逗号");
            }
            if (trimmedLabel.length() > MAX_LABEL_LENGTH) {
                throw new ObjectException(611, "单个标签不能超过 64 个字符");
            }
            normalized.add(trimmedLabel);
        }
        if (normalized.size() > MAX_LABEL_COUNT) {
            throw new ObjectException(611, "一次最多设置 20 个标签");
        }
        String result = String.join(",", normalized);
        if (result.length() > MAX_LABELS_LENGTH) {
            throw new ObjectException(611, "标签总长度不能超过 500 个字符");
        }
        // If every entry was blank, the join is empty and null is stored instead of an empty
        // string.
        return StringUtils.defaultIfBlank(result, null);
    }
}
