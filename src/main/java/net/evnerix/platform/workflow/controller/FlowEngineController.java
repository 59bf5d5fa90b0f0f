/*
 * Exposes the workflow engine over HTTP under /flow/engine: creating and submitting flow
 * instances, rolling back, reclaiming and adding node instances, and editing an instance's
 * variables, role members and organizations. Each handler reads its ids from the path or JSON
 * body, runs a FlowOptAuthUtil check against the target flow definition, flow instance or node
 * instance, then hands off to one of three injected services. Endpoints that change state use the
 * assertAndLog variants with true plus an action name and message, and read-only endpoints use the
 * plain assert variants with false. Handlers that pass an options object to the engine first copy
 * locale, session user and login info from the request onto it.
 */
package net.evnerix.platform.workflow.controller;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.ObjectException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.workflow.commons.CreateFlowOptions;
import net.evnerix.platform.workflow.commons.SubmitOptOptions;
import net.evnerix.platform.workflow.po.FlowInfo;
import net.evnerix.platform.workflow.po.FlowInstance;
import net.evnerix.platform.workflow.po.FlowOrganize;
import net.evnerix.platform.workflow.po.FlowStage;
import net.evnerix.platform.workflow.po.FlowVariable;
import net.evnerix.platform.workflow.po.FlowWorkTeam;
import net.evnerix.platform.workflow.po.NodeInfo;
import net.evnerix.platform.workflow.po.NodeInstance;
import net.evnerix.platform.workflow.service.FlowDefine;
import net.evnerix.platform.workflow.service.FlowEngine;
import net.evnerix.platform.workflow.service.FlowInstManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 流程引擎接口，创建流程、提交流程、修改流程变量、流程角色、流程组织
 */
@Tag(name = "流程引擎接口", description = "创建流程、提交流程、修改流程变量、流程角色、流程组织")
@Controller
@RequestMapping("/flow/engine")
public class FlowEngineController extends BaseController {

    /**
     * Runs the node and instance operations, and is also the lookup source handed to every
     * FlowOptAuthUtil instance or node check in this class.
     */
    @Autowired
    private FlowEngine flowEngine;

    /**
     * Serves only the variable, work-team and organization endpoints; the engine section never
     * calls it.
     */
    @Autowired
    private FlowInstManager flowInstManager;

    /**
     * Used only by createFlowInstance, where no instance exists yet, so the check runs against the
     * flow definition found by flow code instead.
     */
    @Autowired
    private FlowDefine flowDefine;

    // ==========================================
    // 流程引擎
    // ==========================================

    /**
     * 创建流程实例
     * @param options 创建流程的选项
     * @param request request
     * @return 流程实例信息
     */
    @Operation(summary = "创建流程实例")
    @PostMapping(value = "/createInstance")
    @WrapUpResponseBody
    public FlowInstance createFlowInstance(@RequestBody CreateFlowOptions options, HttpServletRequest request) {
        // The check runs on the flow code before anything else, and its returned definition
        // supplies the fallback top unit below. The message argument is the text used when no
        // definition exists for the code, and the log message records the requested flow code.
        FlowInfo flowInfo = FlowOptAuthUtil.assertAndLogFlow(flowDefine, options.getFlowCode(), request, true,
            "流程定义不存在", "workflow", "create", "创建流程实例：" + options.getFlowCode());
        // The engine call receives only the options object, so the caller's locale, user and login
        // info must be attached here, after the check and before createInstance.
        options.setClientLocale(WebOptUtils.getCurrentLocale(request));
        options.setSessionUser(SessionDataUtils.getSessionUser(request));
        options.setLoginInfo(SessionDataUtils.getSessionLoginInfo(request));
        // A top unit sent by the client is kept; only a blank or missing one falls back to the
        // definition's. For example, a body with no topUnit for a definition whose top unit is U1
        // reaches the engine with topUnit U1.
        if (StringUtils.isBlank(options.getTopUnit())) {
            options.setTopUnit(flowInfo.getTopUnit());
        }
        // The created instance is returned as is; @WrapUpResponseBody handles the response
        // wrapping.
        return flowEngine.createInstance(options);
    }

    /**
     * 提交节点（执行流程）
     * @param options 提交选项
     * @param request request
     * @return 下一步流程节点
     */
    @Operation(summary = "提交节点")
    @PostMapping(value = "/submitOpt")
    @WrapUpResponseBody
    public List<String> submitOpt(@RequestBody SubmitOptOptions options, HttpServletRequest request){
        // A blank node instance id is rejected with code 611 before any lookup, so the check below
        // never sees an empty id.
        if (StringUtils.isBlank(options.getNodeInstId())) {
            throw new ObjectException(611,
                I18nSupport.getMessage("workflow.611.node_inst_id_required"));
        }
        // The instance that owns the node is returned by the check, and only its top unit is used
        // afterwards.
        FlowInstance flowInst = FlowOptAuthUtil.assertAndLogFlowInstanceByNode(flowEngine, options.getNodeInstId(), request, true,
            "workflow", "submit", "提交节点：" + options.getNodeInstId());
        // Same session and locale filling as instance creation; submitOpt receives nothing but
        // these options.
        options.setClientLocale(WebOptUtils.getCurrentLocale(request));
        options.setSessionUser(SessionDataUtils.getSessionUser(request));
        options.setLoginInfo(SessionDataUtils.getSessionLoginInfo(request));
        // Falls back to the owning instance's top unit, not the definition's, since only the node
        // instance id is known here.
        if (StringUtils.isBlank(options.getTopUnit())) {
            options.setTopUnit(flowInst.getTopUnit());
        }
        // The returned list is the engine's answer for the next step after submission.
        return flowEngine.submitOpt(options);
    }

    /**
     * 预判下一步节点
     * @param options 提交选项
     * @param request request
     * @return 下一步流程节点
     */
    @Operation(summary = "预判下一步节点")
    @PostMapping(value = "/viewNextNode")
    @WrapUpResponseBody
    public Set<NodeInfo> viewNextNode(@RequestBody SubmitOptOptions options, HttpServletRequest request) {
        // Same 611 rejection as submit, since the preview also starts from a node instance.
        if (StringUtils.isBlank(options.getNodeInstId())) {
            throw new ObjectException(611,
                I18nSupport.getMessage("workflow.611.node_inst_id_required"));
        }
        // Previewing changes nothing, so the check passes false and writes no log entry.
        FlowOptAuthUtil.assertFlowInstanceByNode(flowEngine, options.getNodeInstId(), request, false);
        // The options are filled like submit's but topUnit is left as sent, so the engine sees
        // whatever the client provided.
        options.setClientLocale(WebOptUtils.getCurrentLocale(request));
        options.setSessionUser(SessionDataUtils.getSessionUser(request));
        options.setLoginInfo(SessionDataUtils.getSessionLoginInfo(request));
        return flowEngine.viewNextNode(options);
    }

    /**
     * 查看下一节点可操作人员
     * @param jsonObject 下一步节点选项
     * @param request request
     * @return 下一节点可操作的用户
     */
    @Operation(summary = "查看下一节点可操作人员")
    @PostMapping(value = "/viewNextNodeOperator")
    @WrapUpResponseBody
    public Set<String> viewNextNodeOperator(@RequestBody JSONObject jsonObject, HttpServletRequest request){
        // nextNodeId is taken as is and handed straight to the engine; only the options part is
        // validated.
        String nextNodeId = jsonObject.getString("nextNodeId");
        // The options arrive as a nested JSON string field rather than a typed body, so they are
        // parsed by hand into SubmitOptOptions.
        SubmitOptOptions options = JSON.parseObject(jsonObject.getString("options"),SubmitOptOptions.class);
        // The null test covers a body whose options field is missing or parses to nothing; either
        // case, or a blank node instance id, ends in the 611 error.
        if (options == null || StringUtils.isBlank(options.getNodeInstId()))
            throw new ObjectException(611,
                I18nSupport.getMessage("workflow.611.node_inst_id_required"));
        // Read-only query, so the check runs with false and no log entry.
        FlowOptAuthUtil.assertFlowInstanceByNode(flowEngine, options.getNodeInstId(), request, false);
        options.setClientLocale(WebOptUtils.getCurrentLocale(request));
        options.setSessionUser(SessionDataUtils.getSessionUser(request));
        options.setLoginInfo(SessionDataUtils.getSessionLoginInfo(request));
        // The engine gets the target node id and the filled options together to work out who may
        // operate that node.
        return flowEngine.viewNextNodeOperator(nextNodeId, options);
    }

    /**
     * 回退节点
     * @param jsonObject 回退选项
     * @param request request
     * @return 回退结果
     */
    @Operation(summary = "回退节点")
    @PostMapping(value = "/rollBackNode")
    @WrapUpResponseBody
    public String rollBackNode(@RequestBody JSONObject jsonObject, HttpServletRequest request){
        // The node instance id is read straight from the body and goes to the check as read.
        String nodeInstId = jsonObject.getString("nodeInstId");
        // Rollback changes the instance, so the check passes true and logs the node instance id
        // with action rollBack.
        FlowOptAuthUtil.assertAndLogFlowInstanceByNode(flowEngine, nodeInstId, request, true, "workflow", "rollBack",
            "回退节点：" + nodeInstId);
        // Rollback gets the whole session user object, whereas reclaim below gets only the user
        // code.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The engine's string result is returned directly as the response payload.
        return flowEngine.rollBackNode(nodeInstId, currentUser);
    }

    /**
     * 检查节点是否可以撤回
     * @param nodeInstId 节点实例ID
     * @param request request
     * @return 是否可以撤回
     */
    @Operation(summary = "检查节点能否撤回")
    @GetMapping(value = "/nodeCanBeReclaim/{nodeInstId}")
    @WrapUpResponseBody
    public boolean nodeCanBeReclaim(@PathVariable String nodeInstId, HttpServletRequest request){
        // Only reports whether reclaim is possible, so the check passes false; the same node
        // instance id can then be sent to reclaimNode.
        FlowOptAuthUtil.assertFlowInstanceByNode(flowEngine, nodeInstId, request, false);
        return flowEngine.nodeCanBeReclaim(nodeInstId);
    }

    /**
     * 撤回节点
     * @param nodeInstId 节点实例ID
     * @param request request
     * @return 撤回后新的节点实例
     */
    @Operation(summary = "撤回节点")
    @PostMapping(value = "/reclaimNode/{nodeInstId}")
    @WrapUpResponseBody
    public NodeInstance reclaimNode(@PathVariable String nodeInstId, HttpServletRequest request) {
        // Reclaim is logged under the reclaim action with the node instance id taken from the
        // path.
        FlowOptAuthUtil.assertAndLogFlowInstanceByNode(flowEngine, nodeInstId, request, true, "workflow", "reclaim",
            "撤回节点：" + nodeInstId);
        // The acting user comes from the session, not the request body, so a client cannot name
        // someone else as the reclaiming user.
        String userCode = SessionDataUtils.assertGetSessionUserCode(request);
        // The result is the new node instance the engine creates for the reclaim.
        return flowEngine.reclaimNode(nodeInstId, userCode);
    }

    /**
     * 获取流程中可以创建的节点
     * @param flowInstId 流程实例ID
     * @param request request
     * @return 可创建的节点列表
     */
    @Operation(summary = "获取流程中可以创建的节点")
    @GetMapping(value = "/nodeForCreate/{flowInstId}")
    @WrapUpResponseBody
    public Map<String,String> listFlowNodeForCreate(@PathVariable String flowInstId, HttpServletRequest request){
        // Checked at instance level because the path carries a flow instance id, with false since
        // the listing changes nothing.
        FlowOptAuthUtil.assertFlowInstance(flowEngine, flowInstId, request, false);
        return flowEngine.listFlowNodeForCreate(flowInstId);
    }

    /**
     * 创建游离节点
     * @param jsonObject 游离节点信息
     * @param request request
     * @return 节点实例
     */
    @Operation(summary = "创建游离节点")
    @PostMapping(value = "/isolatedNode")
    @WrapUpResponseBody
    public NodeInstance createIsolatedNodeInst(@RequestBody JSONObject jsonObject, HttpServletRequest request){
        // Five fields are read from the body; curNodeInstId, userCode and unitCode go to the
        // engine unchecked here, and only flowInstId goes through the instance check.
        String flowInstId = jsonObject.getString("flowInstId");
        String curNodeInstId = jsonObject.getString("curNodeInstId");
        String nodeCode = jsonObject.getString("nodeCode");
        String userCode = jsonObject.getString("userCode");
        String unitCode = jsonObject.getString("unitCode");
        // Logged under the create action, the same label used for the multi-instance copy and the
        // preceding node.
        FlowOptAuthUtil.assertAndLogFlowInstance(flowEngine, flowInstId, request, true, "workflow", "create",
            "创建游离节点，流程实例：" + flowInstId);
        // The creator is always the session user; userCode and unitCode from the body name the
        // assignee and unit of the new node, so the two may differ.
        String createUser = SessionDataUtils.assertGetSessionUserCode(request);
        return flowEngine.createIsolatedNodeInst(flowInstId,curNodeInstId,nodeCode,createUser,userCode,unitCode);
    }

    /**
     * 复制多实例节点
     * @param jsonObject 复制多实例节点信息
     * @param request request
     * @return 新创建的节点实例
     */
    @Operation(summary = "复制多实例节点")
    @PostMapping(value = "/duplicateMultiNode")
    @WrapUpResponseBody
    public NodeInstance duplicateMultiNodeInst(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
        // Unlike the isolated and preceding node endpoints, no current node instance id is read;
        // the copy is identified by flow instance and node code only.
        String flowInstId = jsonObject.getString("flowInstId");
        String nodeCode = jsonObject.getString("nodeCode");
        String userCode = jsonObject.getString("userCode");
        String unitCode = jsonObject.getString("unitCode");
        FlowOptAuthUtil.assertAndLogFlowInstance(flowEngine, flowInstId, request, true, "workflow", "create",
            "复制多实例节点，流程实例：" + flowInstId);
        // Creator from the session, assignee and unit from the body, as in createIsolatedNodeInst.
        String createUser = SessionDataUtils.assertGetSessionUserCode(request);
        // Argument order is instance, node code, creator, assignee, unit; creator and assignee are
        // both strings, so swapping them would still compile.
        return flowEngine.duplicateMultiNodeInst(flowInstId, nodeCode,createUser, userCode,unitCode);
    }

    /**
     * 创建前置节点
     * @param jsonObject 创建节点信息
     * @param request request
     * @return 节点实例
     */
    @Operation(summary = "创建前置节点")
    @PostMapping(value = "/prepNode")
    @WrapUpResponseBody
    public NodeInstance createPrepNodeInst(@RequestBody JSONObject jsonObject, HttpServletRequest request){
        // Same fields as the isolated node endpoint, in the same order, passed to a different
        // engine method.
        String flowInstId = jsonObject.getString("flowInstId");
        String curNodeInstId = jsonObject.getString("curNodeInstId");
        String nodeCode = jsonObject.getString("nodeCode");
        String userCode = jsonObject.getString("userCode");
        String unitCode = jsonObject.getString("unitCode");
        FlowOptAuthUtil.assertAndLogFlowInstance(flowEngine, flowInstId, request, true, "workflow", "create",
            "创建前置节点，流程实例：" + flowInstId);
        // Session user code recorded as creator, separate from the body's userCode.
        String createUser = SessionDataUtils.assertGetSessionUserCode(request);
        return flowEngine.createPrepNodeInst(flowInstId,curNodeInstId,nodeCode,createUser,userCode,unitCode);
    }

    /**
     * 更新节点参数
     * @param jsonObject 节点参数
     * @param request request
     * @return 成功响应
     */
    @Operation(summary = "更新节点参数")
    @PostMapping(value = "/updateNodeParam")
    @WrapUpResponseBody
    public ResponseData updateNodeInstanceParam(@RequestBody JSONObject jsonObject, HttpServletRequest request){
        // nodeParam is read as a string and passed on as one.
        String nodeInstId = jsonObject.getString("nodeInstId");
        String nodeParam = jsonObject.getString("nodeParam");
        // Parameter changes are logged under the update action keyed by node instance id.
        FlowOptAuthUtil.assertAndLogFlowInstanceByNode(flowEngine, nodeInstId, request, true,
            "workflow", "update", "更新节点参数：" + nodeInstId);
        flowEngine.updateNodeInstanceParam(nodeInstId,nodeParam);
        // Success carries no data; the caller learns nothing more than that no exception was
        // thrown.
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 锁定节点任务
     * @param jsonObject 锁定任务
     * @param request request
     * @return 成功响应
     */
    @Operation(summary = "锁定节点任务")
    @PostMapping(value = "/lockTask")
    @WrapUpResponseBody
    public ResponseData lockNodeTask(@RequestBody JSONObject jsonObject, HttpServletRequest request){
        // The user to lock the task for comes from the body, not the session, so one caller can
        // lock a task on another user's behalf.
        String nodeInstId = jsonObject.getString("nodeInstId");
        String userCode = jsonObject.getString("userCode");
        // Logged under update, like other node changes that create no new node.
        FlowOptAuthUtil.assertAndLogFlowInstanceByNode(flowEngine, nodeInstId, request, true,
            "workflow", "update", "锁定节点任务：" + nodeInstId);
        flowEngine.lockNodeTask(nodeInstId, userCode);
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 设置流程父节点
     * @param jsonObject 父节点信息
     * @param request request
     * @return 成功响应
     */
    @Operation(summary = "设置流程父节点")
    @PostMapping(value = "/updateParentNode")
    @WrapUpResponseBody
    public ResponseData updateFlowInstParentNode(@RequestBody JSONObject jsonObject, HttpServletRequest request){
        // The parent instance and parent node ids are read from the body; only flowInstId is
        // passed to the check.
        String flowInstId = jsonObject.getString("flowInstId");
        String parentFlowInstId = jsonObject.getString("parentFlowInstId");
        String parentNodeInstId = jsonObject.getString("parentNodeInstId");
        FlowOptAuthUtil.assertAndLogFlowInstance(flowEngine, flowInstId, request, true, "workflow", "update",
            "设置流程父节点，流程实例：" + flowInstId);
        // All three ids reach the engine unchanged, including null for a missing field.
        flowEngine.updateFlowInstParentNode(flowInstId, parentFlowInstId, parentNodeInstId);
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 关闭分支节点
     * @param jsonObject 分支节点实例ID
     * @param request request
     * @return 成功响应
     */
    @Operation(summary = "关闭其他分支节点")
    @PostMapping(value = "/disableOtherBranch")
    @WrapUpResponseBody
    public ResponseData disableOtherBranchNodes(@RequestBody JSONObject jsonObject, HttpServletRequest request){
        // The node instance id names the branch that stays open; the engine is told to close the
        // others.
        String nodeInstId = jsonObject.getString("nodeInstId");
        FlowOptAuthUtil.assertAndLogFlowInstanceByNode(flowEngine, nodeInstId, request, true,
            "workflow", "update", "关闭其他分支节点：" + nodeInstId);
        // The session user code is passed as the operator who closed the other branches.
        String optUserCode = SessionDataUtils.assertGetSessionUserCode(request);
        flowEngine.disableOtherBranchNodes(nodeInstId,optUserCode);
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 查询指定节点实例列表
     * @param flowInstId 流程实例ID
     * @param nodeCode 节点编码
     * @param request request
     * @return 节点实例列表
     */
    @Operation(summary = "查询指定节点实例列表")
    @GetMapping(value = "/nodeInstances/{flowInstId}/{nodeCode}")
    @WrapUpResponseBody
    public List<NodeInstance> listNodeInstanceByNodeCode(@PathVariable String flowInstId,
                                                      @PathVariable String nodeCode, HttpServletRequest request) {
        // Read-only listing, checked at instance level with false.
        FlowOptAuthUtil.assertFlowInstance(flowEngine, flowInstId, request, false);
        // The engine returns every instance of the given node code within the flow instance, as a
        // list.
        return flowEngine.listNodeInstanceByNodeCode(flowInstId, nodeCode);
    }

    /**
     * 获取节点阶段信息
     * @param nodeInstId 节点实例ID
     * @param request request
     * @return 节点阶段信息
     */
    @Operation(summary = "获取节点阶段信息")
    @GetMapping(value = "/nodeStage/{nodeInstId}")
    @WrapUpResponseBody
    public FlowStage getFlowStageByNodeInstId(@PathVariable String nodeInstId, HttpServletRequest request) {
        // Checked through the node instance's owning flow instance with false, since only a stage
        // lookup follows.
        FlowOptAuthUtil.assertFlowInstanceByNode(flowEngine, nodeInstId, request, false);
        return flowEngine.getFlowStageByNodeInstId(nodeInstId);
    }

    // ==========================================
    // 流程变量
    // ==========================================

    /**
     * 保存流程变量
     * @param flowVariable 流程变量对象
     * @param request request
     * @return 成功响应
     */
    @Operation(summary = "保存流程变量")
    @PostMapping(value = "/flowVariable")
    @WrapUpResponseBody
    public ResponseData saveFlowVariable(@RequestBody FlowVariable flowVariable, HttpServletRequest request) {
        // The check and log use the flowInstId carried inside the variable body itself.
        FlowOptAuthUtil.assertAndLogFlowInstance(flowEngine, flowVariable.getFlowInstId(), request, true,
            "workflow", "update", "保存流程变量，流程实例：" + flowVariable.getFlowInstId());
        // By default the value is kept as the raw string from the body.
        Object value = flowVariable.getVarValue();
        // Only collection-type variables with non-blank text are parsed as a JSON string array.
        // For example, varValue ["a","b"] becomes a two-element list; a blank value or any other
        // type is saved as the original string.
        if (FlowVariable.FLOW_VARIABLE_TYPE_COLLECTION.equals(flowVariable.getVarType()) &&
            StringUtils.isNotBlank(flowVariable.getVarValue())) {
            value = JSON.parseArray(flowVariable.getVarValue(), String.class);
        }

        // Saved by instance id and variable name; any runToken in the body is not passed on by
        // this endpoint.
        flowInstManager.saveFlowVariable(flowVariable.getFlowInstId(), flowVariable.getVarName(), value);
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 保存节点变量
     * @param jsonObject 节点变量
     * @param request request
     * @return 成功响应
     */
    @Operation(summary = "保存节点变量")
    @PostMapping(value = "/nodeVariable")
    @WrapUpResponseBody
    public ResponseData saveFlowNodeVariable(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
        // Node variables are addressed by node instance id rather than by flow instance.
        String nodeInstId = jsonObject.getString("nodeInstId");
        String varName = jsonObject.getString("varName");
        // get keeps whatever JSON type the client sent, such as number, boolean, array or object,
        // unlike flow variables, which arrive as strings.
        Object varValue=jsonObject.get("varValue");
        // Logged as an update keyed by node instance id.
        FlowOptAuthUtil.assertAndLogFlowInstanceByNode(flowEngine, nodeInstId, request, true,
            "workflow", "update", "保存节点变量：" + nodeInstId);
        // The value goes to the manager untyped, with no collection parsing.
        flowInstManager.saveFlowNodeVariable(nodeInstId, varName, varValue);
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 删除流程变量
     * @param flowVariable 流程变量
     * @param request request
     * @return 成功响应
     */
    @Operation(summary = "删除流程变量")
    @DeleteMapping(value = "/flowVariable")
    @WrapUpResponseBody
    public ResponseData deleteFlowVariable(@RequestBody FlowVariable flowVariable, HttpServletRequest request) {
        // Deletion is checked and logged against the flow instance id inside the body.
        FlowOptAuthUtil.assertAndLogFlowInstance(flowEngine, flowVariable.getFlowInstId(), request, true,
            "workflow", "delete", "删除流程变量，流程实例：" + flowVariable.getFlowInstId());
        // Unlike saving, deletion also passes runToken, so the body must carry it to pick out the
        // variable.
        flowInstManager.deleteFlowVariable(flowVariable.getFlowInstId(), flowVariable.getRunToken(),
            flowVariable.getVarName());
        // Returns success after the manager call without reporting whether anything was removed.
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 查询流程变量
     * @param flowInstId 流程实例ID
     * @param request request
     * @return 流程变量列表
     */
    @Operation(summary = "查询流程变量")
    @GetMapping(value = "/flowVariables/{flowInstId}")
    @WrapUpResponseBody
    public List<FlowVariable> listFlowVariables(@PathVariable String flowInstId, HttpServletRequest request) {
        // Read-only, so the instance check runs with false.
        FlowOptAuthUtil.assertFlowInstance(flowEngine, flowInstId, request, false);
        // Returns all variables of the instance as the manager lists them.
        return flowInstManager.listFlowVariables(flowInstId);
    }

    /**
     * 按变量名查询流程变量
     * @param flowInstId 流程实例ID
     * @param varName 变量名
     * @param request request
     * @return 流程变量列表
     */
    @Operation(summary = "按变量名查询流程变量")
    @GetMapping(value = "/flowVariables/{flowInstId}/{varName}")
    @WrapUpResponseBody
    public List<FlowVariable> viewFlowVariablesByVarname(@PathVariable String flowInstId,
                                                   @PathVariable String varName, HttpServletRequest request) {
        // Returns a list, since one name can match more than one variable in an instance.
        FlowOptAuthUtil.assertFlowInstance(flowEngine, flowInstId, request, false);
        return flowInstManager.viewFlowVariablesByVarName(flowInstId, varName);
    }

    /**
     * 查询节点变量
     * @param flowInstId 流程实例ID
     * @param runToken 流程执行令牌
     * @param varName 变量名
     * @param request request
     * @return 流程变量
     */
    @Operation(summary = "查询节点变量")
    @GetMapping(value = "/nodeVariable/{flowInstId}/{runToken}/{varName}")
    @WrapUpResponseBody
    public FlowVariable viewNodeVariable(@PathVariable String flowInstId, @PathVariable String runToken,
                                         @PathVariable String varName, HttpServletRequest request) {
        // The path carries the flow instance id and run token, and only the instance id is
        // checked.
        FlowOptAuthUtil.assertFlowInstance(flowEngine, flowInstId, request, false);
        // A single variable, or whatever the manager returns when none matches, is passed back
        // unchanged.
        return flowInstManager.viewNodeVariable(flowInstId, runToken, varName);
    }

    // ==========================================
    // 流程角色
    // ==========================================

    /**
     * 新增多个办件角色成员
     * @param jsonObject 角色用户组织
     * @param request request
     * @return 成功响应
     */
    @Operation(summary = "新增多个办件角色成员")
    @PostMapping(value = "/workTeam")
    @WrapUpResponseBody
    public ResponseData assignFlowWorkTeam(@RequestBody JSONObject jsonObject, HttpServletRequest request){
        // runToken is read here and passed on; the single-member endpoint takes it from its
        // FlowWorkTeam body.
        String flowInstId = jsonObject.getString("flowInstId");
        String roleCode = jsonObject.getString("roleCode");
        String runToken = jsonObject.getString("runToken");
        // userCodes must be a JSON array in the body.
        JSONArray userCodeArray = jsonObject.getJSONArray("userCodes");
        // A missing or empty array is rejected with 611 before the instance check, so no log entry
        // is written for such a request.
        if (userCodeArray==null || userCodeArray.isEmpty())
            throw new ObjectException(611,
                I18nSupport.getMessage("workflow.611.user_codes_required"));
        // Entries are converted to strings by fastjson2; duplicates are passed through unchanged.
        List<String> userCodes = userCodeArray.toJavaList(String.class);
        // Logged as an update because members are assigned to an existing instance.
        FlowOptAuthUtil.assertAndLogFlowInstance(flowEngine, flowInstId, request, true, "workflow", "update",
            "分配办件角色，流程实例：" + flowInstId);
        // The whole list goes to the manager in one call for the given role and run token.
        flowInstManager.assignFlowWorkTeam(flowInstId, roleCode,runToken, userCodes);
        return ResponseData.makeSuccessResponse();
    }


    /**
     * 新增单个办件角色成员
     * @param flowWorkTeam 办件角色成员
     * @param request request
     * @return 成功响应
     */
    @Operation(summary = "新增单个办件角色成员")
    @PostMapping(value = "/workTeam/single")
    @WrapUpResponseBody
    public ResponseData addFlowWorkTeam(@RequestBody FlowWorkTeam flowWorkTeam, HttpServletRequest request){
        // This single-member variant is logged under create, whereas the multi-member one uses
        // update.
        FlowOptAuthUtil.assertAndLogFlowInstance(flowEngine, flowWorkTeam.getFlowInstId(), request, true,
            "workflow", "create", "新增办件角色成员，流程实例：" + flowWorkTeam.getFlowInstId());
        // The one user code is wrapped in a one-element list so the same manager method handles
        // both endpoints; List.of throws NullPointerException if the body has no userCode.
        flowInstManager.assignFlowWorkTeam(flowWorkTeam.getFlowInstId(), flowWorkTeam.getRoleCode(),
            flowWorkTeam.getRunToken(),List.of(flowWorkTeam.getUserCode()));
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 删除办件角色成员
     * @param flowInstId 流程实例ID
     * @param roleCode 角色
     * @param request request
     * @return 成功响应
     */
    @Operation(summary = "删除办件角色成员")
    @DeleteMapping(value = "/workTeam/{flowInstId}/{roleCode}")
    @WrapUpResponseBody
    public ResponseData deleteFlowWorkTeam(@PathVariable String flowInstId,
                                                  @PathVariable String roleCode, HttpServletRequest request) {
        // Removal covers the whole role on this instance, so the log message names the instance,
        // not a user.
        FlowOptAuthUtil.assertAndLogFlowInstance(flowEngine, flowInstId, request, true,
            "workflow", "delete", "删除办件角色，流程实例：" + flowInstId);
        // The two-argument form drops every member of the role, while the three-argument form
        // below drops one user.
        flowInstManager.deleteFlowWorkTeam(flowInstId, roleCode);
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 删除办件角色成员(指定用户)
     * @param flowInstId 流程实例ID
     * @param roleCode 角色
     * @param userCode 用户
     * @param request request
     * @return 成功响应
     */
    @Operation(summary = "删除办件角色成员(指定用户)")
    @DeleteMapping(value = "/workTeam/{flowInstId}/{roleCode}/{userCode}")
    @WrapUpResponseBody
    public ResponseData deleteFlowWorkTeamUser(@PathVariable String flowInstId,
                                                 @PathVariable String roleCode, @PathVariable String userCode,
                                                 HttpServletRequest request) {
        FlowOptAuthUtil.assertAndLogFlowInstance(flowEngine, flowInstId, request, true,
            "workflow", "delete", "删除办件角色成员，流程实例：" + flowInstId);
        // Only the given user's membership in the role is removed.
        flowInstManager.deleteFlowWorkTeam(flowInstId, roleCode, userCode);
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 查看办件角色成员
     * @param flowInstId 流程实例ID
     * @param request request
     * @return 流程的办件角色成员
     */
    @Operation(summary = "查看办件角色成员")
    @GetMapping(value = "/workTeam/{flowInstId}")
    @WrapUpResponseBody
    public List<FlowWorkTeam> viewFlowWorkTeam(@PathVariable String flowInstId, HttpServletRequest request) {
        // Read-only listing of every role's members, checked with false.
        FlowOptAuthUtil.assertFlowInstance(flowEngine, flowInstId, request, false);
        return flowInstManager.viewFlowWorkTeam(flowInstId);
    }

    /**
     * 查看办件角色成员(按角色)
     * @param flowInstId 流程实例ID
     * @param roleCode 角色
     * @param request request
     * @return 流程角色下的成员
     */
    @Operation(summary = "查看办件角色成员(按角色)")
    @GetMapping(value = "/workTeam/{flowInstId}/{roleCode}/users")
    @WrapUpResponseBody
    public List<FlowWorkTeam> viewFlowWorkTeamByRole(@PathVariable String flowInstId,
                                                               @PathVariable String roleCode, HttpServletRequest request) {
        // Same read-only check; the roleCode overload of viewFlowWorkTeam restricts the result to
        // that role.
        FlowOptAuthUtil.assertFlowInstance(flowEngine, flowInstId, request, false);
        return flowInstManager.viewFlowWorkTeam(flowInstId, roleCode);
    }

    // ==========================================
    // 流程机构
    // ==========================================

    /**
     * 新增多个流程机构
     * @param jsonObject 角色用户组织
     * @param request request
     * @return 成功响应
     */
    @Operation(summary = "新增多个流程机构")
    @PostMapping(value = "/organize")
    @WrapUpResponseBody
    public ResponseData assignFlowOrganize(@RequestBody JSONObject jsonObject, HttpServletRequest request){
        // Unlike work teams, organizations take no runToken.
        String flowInstId = jsonObject.getString("flowInstId");
        String roleCode = jsonObject.getString("roleCode");
        // unitCodes must be a JSON array in the body.
        JSONArray unitCodeArray = jsonObject.getJSONArray("unitCodes");
        // A missing or empty array fails with 611 before the instance check runs.
        if(unitCodeArray==null || unitCodeArray.isEmpty())
            throw new ObjectException(611,
                I18nSupport.getMessage("workflow.611.unit_codes_required"));
        // Entries are converted to strings; order and duplicates are kept as sent.
        List<String> unitCodes = unitCodeArray.toJavaList(String.class);
        // Logged as an update on the existing instance.
        FlowOptAuthUtil.assertAndLogFlowInstance(flowEngine, flowInstId, request, true, "workflow", "update",
            "分配流程机构，流程实例：" + flowInstId);
        // The list overload assigns all units to the role in one call.
        flowInstManager.assignFlowOrganize(flowInstId, roleCode, unitCodes);
        return ResponseData.makeSuccessResponse();
    }


    /**
     * 新增单个流程机构
     * @param flowOrganize 流程机构
     * @param request request
     * @return 成功响应
     */
    @Operation(summary = "新增单个流程机构")
    @PostMapping(value = "/organize/single")
    @WrapUpResponseBody
    public ResponseData addFlowOrganize(@RequestBody FlowOrganize flowOrganize, HttpServletRequest request){
        // Logged under create, matching the single work-team variant.
        FlowOptAuthUtil.assertAndLogFlowInstance(flowEngine, flowOrganize.getFlowInstId(), request, true,
            "workflow", "create", "新增流程机构，流程实例：" + flowOrganize.getFlowInstId());
        // Unlike the single work-team endpoint, the unit code is passed alone to a single-unit
        // overload rather than wrapped in a list.
        flowInstManager.assignFlowOrganize(flowOrganize.getFlowInstId(), flowOrganize.getRoleCode(),
            flowOrganize.getUnitCode());
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 删除流程机构
     * @param flowInstId 流程实例ID
     * @param roleCode 角色
     * @param request request
     * @return 成功响应
     */
    @Operation(summary = "删除流程机构")
    @DeleteMapping(value = "/organize/{flowInstId}/{roleCode}")
    @WrapUpResponseBody
    public ResponseData deleteFlowOrganize(@PathVariable String flowInstId,
                                            @PathVariable String roleCode, HttpServletRequest request) {
        // Removal of all units for the role is logged under delete.
        FlowOptAuthUtil.assertAndLogFlowInstance(flowEngine, flowInstId, request, true,
            "workflow", "delete", "删除流程机构，流程实例：" + flowInstId);
        // The two-argument form clears the role's units; the three-argument form below removes one
        // unit.
        flowInstManager.deleteFlowOrganize(flowInstId, roleCode);
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 删除流程机构(指定机构)
     * @param flowInstId 流程实例ID
     * @param roleCode 角色
     * @param unitCode 机构
     * @param request request
     * @return 成功响应
     */
    @Operation(summary = "删除流程机构(指定机构)")
    @DeleteMapping(value = "/organize/{flowInstId}/{roleCode}/{unitCode}")
    @WrapUpResponseBody
    public ResponseData deleteFlowOrganizeUnit(@PathVariable String flowInstId,
                                               @PathVariable String roleCode, @PathVariable String unitCode,
                                                HttpServletRequest request) {
        FlowOptAuthUtil.assertAndLogFlowInstance(flowEngine, flowInstId, request, true,
            "workflow", "delete", "删除流程机构成员，流程实例：" + flowInstId);
        // Only the given unit is removed from the role.
        flowInstManager.deleteFlowOrganize(flowInstId, roleCode, unitCode);
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 查看流程机构
     * @param flowInstId 流程实例ID
     * @param request request
     * @return 流程的流程机构
     */
    @Operation(summary = "查看流程机构")
    @GetMapping(value = "/organize/{flowInstId}")
    @WrapUpResponseBody
    public Map<String, List<String>> viewFlowOrganize(@PathVariable String flowInstId, HttpServletRequest request) {
        // Read-only, checked with false.
        FlowOptAuthUtil.assertFlowInstance(flowEngine, flowInstId, request, false);
        // Returns a map from keys to lists of unit codes, exactly as the manager builds it.
        return flowInstManager.viewFlowOrganize(flowInstId);
    }

    /**
     * 查看流程机构(按角色)
     * @param flowInstId 流程实例ID
     * @param roleCode 角色
     * @param request request
     * @return 角色下的机构
     */
    @Operation(summary = "查看流程机构(按角色)")
    @GetMapping(value = "/organize/{flowInstId}/{roleCode}/units")
    @WrapUpResponseBody
    public List<FlowOrganize> viewFlowOrganizeByRole(@PathVariable String flowInstId,
                                                        @PathVariable String roleCode, HttpServletRequest request) {
        // Read-only, checked with false.
        FlowOptAuthUtil.assertFlowInstance(flowEngine, flowInstId, request, false);
        // Uses the list variant, which returns FlowOrganize records for one role instead of the
        // map above.
        return flowInstManager.viewFlowOrganizeList(flowInstId, roleCode);
    }

}
