/*
 * Contract for task lists and task hand-over. Queries return UserTask rows filtered by a map and
 * paged by PageDesc, delegations are stored as RoleRelegate rows, and a move reassigns pending
 * tasks from one user to another and reports how many moved.
 */
package net.evnerix.platform.workflow.service;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.workflow.dto.TaskMove;
import net.evnerix.platform.workflow.dto.UserTask;
import net.evnerix.platform.workflow.po.RoleRelegate;

/**
 * 待办和已办、委托、待办移交。待办的查询条件：userCode、topUnit、applicationId、flowCode、flowInstId、
 * nodeInstId、unitCode
 */
public interface FlowTaskManager {

    /** 节点实例的办理人，一人一条 */
    List<UserTask> listNodeOperators(String nodeInstId);

    List<UserTask> listFlowActiveNodeOperators(String flowInstId);

    /** 静态、委托和动态待办 */
    List<UserTask> listUserAllTask(Map<String, Object> filterMap, PageDesc pageDesc);

    /** 指定给用户的待办 */
    List<UserTask> listUserStaticTask(Map<String, Object> filterMap, PageDesc pageDesc);

    /** 委托给用户的待办 */
    List<UserTask> listUserGrantorTask(Map<String, Object> filterMap, PageDesc pageDesc);

    /** 没有指定办理人、用户的角色可以办理的待办 */
    List<UserTask> listUserDynamicTask(Map<String, Object> filterMap, PageDesc pageDesc);

    List<UserTask> listUserStaticAndGrantorTask(Map<String, Object> filterMap, PageDesc pageDesc);

    /** 用户办理过的节点 */
    List<UserTask> listUserCompleteTasks(Map<String, Object> filterMap, PageDesc pageDesc);

    /** 机构（unitCode）的待办 */
    List<UserTask> listUnitTask(Map<String, Object> filterMap, PageDesc pageDesc);

    void saveRelegate(RoleRelegate roleRelegate);

    /**
     * Writes the whole row, whereas changeRelegateValid touches only the state.
     */
    void updateRelegate(RoleRelegate roleRelegate);

    /** 只改委托的状态 */
    void changeRelegateValid(RoleRelegate roleRelegate);

    /** 每个模块一条委托，角色类型为 relateType */
    void batchRelegateByModule(RoleRelegate roleRelegate, String relateType, List<String> moduleIds);

    /**
     * Returns a JSONArray, while listRoleRelegates takes the same kind of filter and paging and
     * returns entities.
     */
    JSONArray listRelegateListByUser(Map<String, Object> filterMap, PageDesc pageDesc);

    List<RoleRelegate> listRoleRelegates(Map<String, Object> filterMap, PageDesc pageDesc);

    /**
     * Deletes by the String key that RoleRelegateDao uses.
     */
    void deleteRoleRelegate(String relegateId);

    /** 返回移交的待办数 */
    int moveUserTaskTo(TaskMove taskMove, UserInfo mgrUser);

    /**
     * Overloads: the TaskMove form carries optional nodeInstIds, this one takes a filter map over
     * nodes, and moveUserTaskToByOs narrows only by applicationId.
     */
    int moveUserTaskTo(Map<String, Object> nodeFilters, String fromUser, String toUser, UserInfo mgrUser, String moveDesc);

    int moveUserTaskToByOs(String applicationId, String formUser, String toUser, UserInfo mgrUser, String moveDesc);
}
