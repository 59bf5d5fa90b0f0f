/*
 * Serves HTTP endpoints under /flow/task for workflow task lists, delegation ("relegate") records,
 * and moving tasks between users. Each handler first calls FlowOptAuthUtil.assertApplication. The
 * application id comes from a query parameter or the request body. The last flag is false for
 * reads and true for calls that create, change, delete or move. Query handlers build a filter map
 * from the request parameters and add the application's topUnit when the caller sent none, then
 * hand that map and the PageDesc to FlowTaskManager. Delegation writes fill a blank topUnit on the
 * RoleRelegate the same way before saving.
 */
package net.evnerix.platform.workflow.controller;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.workflow.dto.TaskMove;
import net.evnerix.platform.workflow.dto.UserTask;
import net.evnerix.platform.workflow.po.RoleRelegate;
import net.evnerix.platform.workflow.service.FlowTaskManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Tag(name = "流程任务接口",
        description = "用户待办查询、任务委托、任务转移")
@Controller
@RequestMapping(value = "/flow/task")
public class FlowTaskController extends BaseController {

    /**
     * Performs the task queries, delegation changes and task moves. This controller only checks
     * access and prepares the filter or DTO before calling it.
     */
    @Autowired
    private FlowTaskManager flowTaskManager;

    /**
     * Used only as the argument to FlowOptAuthUtil.assertApplication, which looks up the
     * application named by applicationId.
     */
    @Autowired
    private ApplicationManager applicationManager;

    // ---- 节点操作人查询 ----

    @Operation(summary = "查询节点待办用户")
    @GetMapping(value = "/nodeOperators/{nodeInstId}")
    @WrapUpResponseBody
    public List<UserTask> listNodeOperators(@PathVariable String nodeInstId,
                                             @RequestParam String applicationId,
                                             HttpServletRequest request) {
        // The access check is made on the application. The node instance id goes to the manager
        // unchanged, and the returned ApplicationInfo is not needed, so it is discarded.
        FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        return flowTaskManager.listNodeOperators(nodeInstId);
    }

    @Operation(summary = "获取流程所有活动节点的任务列表")
    @GetMapping(value = "/flowActiveNodeOperators/{flowInstId}")
    @WrapUpResponseBody
    public List<UserTask> listFlowActiveNodeOperators(@PathVariable String flowInstId,
                                                       @RequestParam String applicationId,
                                                       HttpServletRequest request) {
        // Same application check as listNodeOperators. The manager returns operators for every
        // active node of the flow instance, not for one node.
        FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        return flowTaskManager.listFlowActiveNodeOperators(flowInstId);
    }

    // ---- 用户待办查询 ----

    @Operation(summary = "查询用户全部待办")
    @GetMapping(value = "/userTasks")
    @WrapUpResponseBody
    public PageQueryResult<UserTask> listUserAllTask(@RequestParam String applicationId,
                                                      PageDesc pageDesc, HttpServletRequest request) {
        // The returned application supplies the topUnit that scopes both the query filter and the
        // dictionary translation of the rows.
        ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        // The filter map comes from the request's parameters through the inherited
        // collectRequestParameters. The manager decides which keys it reads.
        Map<String, Object> searchColumn = collectRequestParameters(request);
        // putIfAbsent lets a caller-supplied topUnit win. With ?topUnit=U2 on an application whose
        // unit is U1, the query filters on U2.
        searchColumn.putIfAbsent("topUnit", applicationInfo.getTopUnit());
        List<UserTask> userTasks = flowTaskManager.listUserAllTask(searchColumn, pageDesc);
        // Dictionary translation is keyed by the application's own topUnit, so in the U2 example
        // above it still uses U1.
        return PageQueryResult.createResultMapDict(applicationInfo.getTopUnit(), userTasks, pageDesc);
    }

    /**
     * Same steps as listUserAllTask. Only the manager query differs.
     */
    @Operation(summary = "查询用户静态待办")
    @GetMapping(value = "/staticTasks")
    @WrapUpResponseBody
    public PageQueryResult<UserTask> listUserStaticTask(@RequestParam String applicationId,
                                                         PageDesc pageDesc, HttpServletRequest request) {
        ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        Map<String, Object> searchColumn = collectRequestParameters(request);
        searchColumn.putIfAbsent("topUnit", applicationInfo.getTopUnit());
        List<UserTask> userTasks = flowTaskManager.listUserStaticTask(searchColumn, pageDesc);
        return PageQueryResult.createResultMapDict(applicationInfo.getTopUnit(), userTasks, pageDesc);
    }

    /**
     * Same steps as listUserAllTask, calling the grantor-task query instead.
     */
    @Operation(summary = "查询用户被授权待办")
    @GetMapping(value = "/grantorTasks")
    @WrapUpResponseBody
    public PageQueryResult<UserTask> listUserGrantorTask(@RequestParam String applicationId,
                                                          PageDesc pageDesc, HttpServletRequest request) {
        ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        Map<String, Object> searchColumn = collectRequestParameters(request);
        searchColumn.putIfAbsent("topUnit", applicationInfo.getTopUnit());
        List<UserTask> userTasks = flowTaskManager.listUserGrantorTask(searchColumn, pageDesc);
        return PageQueryResult.createResultMapDict(applicationInfo.getTopUnit(), userTasks, pageDesc);
    }

    /**
     * Same steps as listUserAllTask, calling the dynamic-task query instead.
     */
    @Operation(summary = "查询用户动态待办")
    @GetMapping(value = "/dynamicTasks")
    @WrapUpResponseBody
    public PageQueryResult<UserTask> listUserDynamicTask(@RequestParam String applicationId,
                                                          PageDesc pageDesc, HttpServletRequest request) {
        ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        Map<String, Object> searchColumn = collectRequestParameters(request);
        searchColumn.putIfAbsent("topUnit", applicationInfo.getTopUnit());
        List<UserTask> userTasks = flowTaskManager.listUserDynamicTask(searchColumn, pageDesc);
        return PageQueryResult.createResultMapDict(applicationInfo.getTopUnit(), userTasks, pageDesc);
    }

    /**
     * Same steps as listUserAllTask. One manager call covers both static and grantor tasks.
     */
    @Operation(summary = "查询用户静态待办和授权待办")
    @GetMapping(value = "/staticAndGrantorTasks")
    @WrapUpResponseBody
    public PageQueryResult<UserTask> listUserStaticAndGrantorTask(@RequestParam String applicationId,
                                                                   PageDesc pageDesc, HttpServletRequest request) {
        ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        Map<String, Object> searchColumn = collectRequestParameters(request);
        searchColumn.putIfAbsent("topUnit", applicationInfo.getTopUnit());
        List<UserTask> userTasks = flowTaskManager.listUserStaticAndGrantorTask(searchColumn, pageDesc);
        return PageQueryResult.createResultMapDict(applicationInfo.getTopUnit(), userTasks, pageDesc);
    }

    /**
     * Same steps as listUserAllTask, calling listUserCompleteTasks on the manager.
     */
    @Operation(summary = "查询用户已办")
    @GetMapping(value = "/completeTasks")
    @WrapUpResponseBody
    public PageQueryResult<UserTask> listCompleteTasks(@RequestParam String applicationId,
                                                        PageDesc pageDesc, HttpServletRequest request) {
        ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        Map<String, Object> searchColumn = collectRequestParameters(request);
        searchColumn.putIfAbsent("topUnit", applicationInfo.getTopUnit());
        List<UserTask> userTasks = flowTaskManager.listUserCompleteTasks(searchColumn, pageDesc);
        return PageQueryResult.createResultMapDict(applicationInfo.getTopUnit(), userTasks, pageDesc);
    }

    // ---- 任务委托 ----

    @Operation(summary = "新增委托")
    @PostMapping(value = "/relegate")
    @WrapUpResponseBody
    public ResponseData saveRelegate(@RequestBody RoleRelegate roleRelegate,
                                      HttpServletRequest request) {
        // The application id is read from the request body, not a parameter. The true flag marks
        // this as a writing call, like every delegation change and task move here.
        ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(applicationManager, roleRelegate.getApplicationId(),
                request, true);
        // StringUtils.isBlank treats null, empty and whitespace alike. Any of these is replaced by
        // the application's unit, while a non-blank topUnit is kept as sent.
        if (StringUtils.isBlank(roleRelegate.getTopUnit())) {
            roleRelegate.setTopUnit(applicationInfo.getTopUnit());
        }
        flowTaskManager.saveRelegate(roleRelegate);
        return ResponseData.makeSuccessResponse();
    }

    /**
     * Same preparation as saveRelegate, then the manager updates the record instead of saving a
     * new one.
     */
    @Operation(summary = "修改委托")
    @PutMapping(value = "/relegate")
    @WrapUpResponseBody
    public ResponseData updateRelegate(@RequestBody RoleRelegate roleRelegate,
                                        HttpServletRequest request) {
        ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(applicationManager, roleRelegate.getApplicationId(),
                request, true);
        if (StringUtils.isBlank(roleRelegate.getTopUnit())) {
            roleRelegate.setTopUnit(applicationInfo.getTopUnit());
        }
        flowTaskManager.updateRelegate(roleRelegate);
        return ResponseData.makeSuccessResponse();
    }

    /**
     * Same preparation again. The manager reads whichever fields of the body it needs to change
     * the validity.
     */
    @Operation(summary = "修改委托状态")
    @PutMapping(value = "/relegate/valid")
    @WrapUpResponseBody
    public ResponseData changeRelegateValid(@RequestBody RoleRelegate roleRelegate,
                                             HttpServletRequest request) {
        ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(applicationManager, roleRelegate.getApplicationId(),
                request, true);
        if (StringUtils.isBlank(roleRelegate.getTopUnit())) {
            roleRelegate.setTopUnit(applicationInfo.getTopUnit());
        }
        flowTaskManager.changeRelegateValid(roleRelegate);
        return ResponseData.makeSuccessResponse();
    }

    @Operation(summary = "按模块批量委托")
    @PostMapping(value = "/relegate/batchByModule")
    @WrapUpResponseBody
    public ResponseData batchRelegateByModule(@RequestBody JSONObject jsonObject,
                                               HttpServletRequest request) {
        // The body is read twice. First it is mapped onto RoleRelegate for the delegation fields,
        // then relateType and moduleIds are read as extra keys beside them.
        RoleRelegate roleRelegate = jsonObject.toJavaObject(RoleRelegate.class, new JSONReader.Feature[0]);
        ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(applicationManager, roleRelegate.getApplicationId(),
                request, true);
        if (StringUtils.isBlank(roleRelegate.getTopUnit())) {
            roleRelegate.setTopUnit(applicationInfo.getTopUnit());
        }
        // getString yields null when relateType is absent, and that null is passed on as is.
        String relateType = jsonObject.getString("relateType");
        JSONArray moduleIdArray = jsonObject.getJSONArray("moduleIds");
        // A missing moduleIds key gives the immutable empty List.of(), so the manager receives a
        // list rather than null. A present array is converted element by element to strings.
        List<String> moduleIds = (moduleIdArray == null) ? List.of()
                : moduleIdArray.toJavaList(String.class, new JSONReader.Feature[0]);
        flowTaskManager.batchRelegateByModule(roleRelegate, relateType, moduleIds);
        return ResponseData.makeSuccessResponse();
    }

    @Operation(summary = "获取委托人委托列表")
    @GetMapping(value = "/relegate/grantor/{grantor}")
    @WrapUpResponseBody
    public PageQueryResult<Object> listRelegateListByGrantor(@PathVariable String grantor,
                                                              @RequestParam String applicationId,
                                                              PageDesc pageDesc, HttpServletRequest request) {
        ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        Map<String, Object> filterMap = collectRequestParameters(request);
        // put, not putIfAbsent, so the path value overrides any grantor query parameter.
        // /relegate/grantor/A?grantor=B filters on A, while topUnit still defers to the caller.
        filterMap.put("grantor", grantor);
        filterMap.putIfAbsent("topUnit", applicationInfo.getTopUnit());
        // The grantor and grantee endpoints share listRelegateListByUser. Only the key added to
        // the map tells them apart, and the JSONArray result is paged through
        // createJSONArrayResult.
        JSONArray relegates = flowTaskManager.listRelegateListByUser(filterMap, pageDesc);
        return PageQueryResult.createJSONArrayResult(relegates, pageDesc);
    }

    @Operation(summary = "获取被委托人委托列表")
    @GetMapping(value = "/relegate/grantee/{grantee}")
    @WrapUpResponseBody
    public PageQueryResult<Object> listRelegateListByGrantee(@PathVariable String grantee,
                                                              @RequestParam String applicationId,
                                                              PageDesc pageDesc, HttpServletRequest request) {
        ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        Map<String, Object> filterMap = collectRequestParameters(request);
        // Mirror of listRelegateListByGrantor. The path grantee likewise overrides a grantee query
        // parameter.
        filterMap.put("grantee", grantee);
        filterMap.putIfAbsent("topUnit", applicationInfo.getTopUnit());
        JSONArray relegates = flowTaskManager.listRelegateListByUser(filterMap, pageDesc);
        return PageQueryResult.createJSONArrayResult(relegates, pageDesc);
    }

    @Operation(summary = "委托列表查询")
    @GetMapping(value = "/relegates")
    @WrapUpResponseBody
    public PageQueryResult<RoleRelegate> listRoleRelegates(@RequestParam String applicationId,
                                                            PageDesc pageDesc, HttpServletRequest request) {
        ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        Map<String, Object> filterMap = collectRequestParameters(request);
        filterMap.putIfAbsent("topUnit", applicationInfo.getTopUnit());
        // Unlike the grantor and grantee lists, this returns RoleRelegate objects, so
        // createResultMapDict can translate them with the application's topUnit.
        List<RoleRelegate> relegates = flowTaskManager.listRoleRelegates(filterMap, pageDesc);
        return PageQueryResult.createResultMapDict(applicationInfo.getTopUnit(), relegates, pageDesc);
    }

    @Operation(summary = "删除委托")
    @DeleteMapping(value = "/relegate/{relegateNo}")
    @WrapUpResponseBody
    public ResponseData deleteRelegate(@PathVariable String relegateNo,
                                        @RequestParam String applicationId,
                                        HttpServletRequest request) {
        // Only the application is checked with the writing flag. The delegation is then removed by
        // relegateNo alone, and topUnit plays no part.
        FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, true);
        flowTaskManager.deleteRoleRelegate(relegateNo);
        return ResponseData.makeSuccessResponse();
    }

    // ---- 任务转移 ----

    @Operation(summary = "任务转移")
    @PostMapping(value = "/moveUserTaskTo")
    @WrapUpResponseBody
    public ResponseData moveUserTaskTo(@RequestBody TaskMove taskMove, HttpServletRequest request) {
        FlowOptAuthUtil.assertApplication(applicationManager, taskMove.getApplicationId(), request, true);
        // The current session user is passed to the manager as the operator of the move, after the
        // application check has run.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        int count = flowTaskManager.moveUserTaskTo(taskMove, currentUser);
        // The response body carries the int count the manager returns.
        return ResponseData.makeResponseData(count);
    }

    @Operation(summary = "任务转移(应用内)")
    @PostMapping(value = "/moveUserTaskToByOs")
    @WrapUpResponseBody
    public ResponseData moveUserTaskToByOs(@RequestBody TaskMove taskMove, HttpServletRequest request) {
        FlowOptAuthUtil.assertApplication(applicationManager, taskMove.getApplicationId(), request, true);
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The DTO is unpacked here. Only the application id, source user (getFormUser as named),
        // target user and description are passed, so other TaskMove fields do not reach this
        // manager call.
        int count = flowTaskManager.moveUserTaskToByOs(taskMove.getApplicationId(),
                taskMove.getFormUser(), taskMove.getToUser(), currentUser, taskMove.getMoveDesc());
        return ResponseData.makeResponseData(count);
    }

    @Operation(summary = "任务转移(选定节点)")
    @PostMapping(value = "/moveSelectedUserTaskTo")
    @WrapUpResponseBody
    public ResponseData moveSelectedUserTaskTo(@RequestBody TaskMove taskMove, HttpServletRequest request) {
        FlowOptAuthUtil.assertApplication(applicationManager, taskMove.getApplicationId(), request, true);
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Same path as moveUserTaskTo: the whole TaskMove goes to the same manager method, and the
        // returned count is sent back.
        int count = flowTaskManager.moveUserTaskTo(taskMove, currentUser);
        return ResponseData.makeResponseData(count);
    }
}
