/*
 * Exposes HTTP endpoints under /flow/define for managing workflow definitions: listing drafts and
 * versions, creating and updating drafts, publishing, enabling and disabling, moving flows into
 * and out of a recycle bin, copying, and returning lookup maps for the flow designer. Each
 * endpoint runs a FlowOptAuthUtil check on the module, application or flow it touches before the
 * FlowDefine call that produces its result or change. The module and application managers are used
 * only to resolve and check those owners. Drafts are held as version 0 of a flow code, which is
 * why draft queries and updates pin flowVersion to 0. Mutating endpoints record an operation log
 * in one of three ways: directly through OperationLogCenter, through the assertAndLog helpers, or
 * through the RecordOperationLog annotation.
 */
package net.evnerix.platform.workflow.controller;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.compiler.VariableFormula;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.application.service.ModuleManager;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.logbook.RecordOperationLog;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.workflow.po.FlowInfo;
import net.evnerix.platform.workflow.service.FlowDefine;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Tag(name = "流程定义接口", description = "流程定义接口，包括：流程业务定义，流程绘制定义，流程变量定义，流程角色定义，流程权限定义")
@Controller
@RequestMapping("/flow/define")
public class FlowDefineController extends BaseController {
    /**
     * Holds the flow definitions that the endpoints read or change after their permission checks.
     */
    @Autowired
    private FlowDefine flowDefine;
    @Autowired
    private ModuleManager moduleManager;
    /**
     * Passed with moduleManager into the module checks, and also used directly to look up a
     * module's application when a flow is created.
     */
    @Autowired
    private ApplicationManager applicationManager;

    @Operation(summary = "模块流程列表", description = "模块流程列表")
    @GetMapping("/draft/query")
    @WrapUpResponseBody
    public PageQueryResult<FlowInfo> listFlowDrafts(final PageDesc pageDesc, final HttpServletRequest request) {
        // Every request parameter becomes a filter entry, so callers can narrow the list by any
        // field listFlowInfos accepts. The two puts below overwrite any deleted or flowVersion the
        // caller sent.
        Map<String, Object> filterMap = BaseController.collectRequestParameters(request);
        String moduleId = StringBaseOpt.castObjectToString(filterMap.get("moduleId"));
        // A blank or absent moduleId is rejected with code 701 before any check or query runs,
        // because the module is what the permission check is scoped to.
        if(StringUtils.isBlank(moduleId))
            throw new ObjectException(701,
                I18nSupport.getMessage("error.611.module_id_required"));
        // Keeps only drafts that are not in the recycle bin: deleted is false, and version 0 is
        // the version getFlowDraft reads as the draft.
        filterMap.put("deleted", false);
        filterMap.put("flowVersion", 0);
        // The module check comes before the query and is passed false here, as in the other module
        // lookup; creating a flow passes true.
        FlowOptAuthUtil.assertModule(moduleManager, applicationManager, moduleId, request, false);
        List<FlowInfo> flowDrafts = flowDefine.listFlowInfos(filterMap, pageDesc);
        return PageQueryResult.createResult(flowDrafts, pageDesc);
    }

    @Operation(summary = "模块流程下拉列表(含通用模块)")
    @GetMapping("/module/{moduleId}/map")
    @WrapUpResponseBody
    public JSONArray listFlowForSelectedByModule(@PathVariable String moduleId, final HttpServletRequest request) {
        FlowOptAuthUtil.assertModule(moduleManager, applicationManager, moduleId, request, false);
        return flowDefine.listFlowForSelectedByModule(moduleId);
    }

    @Operation(summary = "流程版本列表")
    @GetMapping("/versions/{flowCode}")
    @WrapUpResponseBody
    public PageQueryResult<FlowInfo> listFlowVersions(@PathVariable String flowCode, final PageDesc pageDesc,
                                                      final HttpServletRequest request) {
        // Each flow-code read endpoint checks the flow with false and a null last argument before
        // reading. Only the flow code is checked, not the version requested.
        FlowOptAuthUtil.assertFlow(flowDefine, flowCode, request, false, null);
        return PageQueryResult.createResult(flowDefine.listFlowsByCode(flowCode, pageDesc), pageDesc);
    }

    @Operation(summary = "流程草稿")
    @GetMapping("/draft/{flowCode}")
    @WrapUpResponseBody
    public FlowInfo getFlowDraft(@PathVariable String flowCode, final HttpServletRequest request) {
        FlowOptAuthUtil.assertFlow(flowDefine, flowCode, request, false, null);
        // Version 0 is the editable draft of this flow code.
        return flowDefine.getFlowInfo(flowCode, 0);
    }

    @Operation(summary = "流程最新版本")
    @GetMapping("/last/{flowCode}")
    @WrapUpResponseBody
    public FlowInfo getLastFlow(@PathVariable String flowCode, final HttpServletRequest request) {
        FlowOptAuthUtil.assertFlow(flowDefine, flowCode, request, false, null);
        return flowDefine.getLastVersionFlowInfo(flowCode);
    }

    @Operation(summary = "流程指定版本信息")
    @GetMapping("/detail/{flowCode}/{version}")
    @WrapUpResponseBody
    public FlowInfo getFlowInfo(@PathVariable String flowCode, @PathVariable int version, final HttpServletRequest request) {
        FlowOptAuthUtil.assertFlow(flowDefine, flowCode, request, false, null);
        // Any version number is passed through, including 0, which returns the same draft that
        // getFlowDraft does.
        return flowDefine.getFlowInfo(flowCode, version);
    }

    @Operation(summary = "新增流程定义")
    @PostMapping("/draft")
    @WrapUpResponseBody
    public ResponseData createFlowDefine(@RequestBody FlowInfo flowInfo, final HttpServletRequest request) {
        String topUnit;
        // The owner is resolved in one of two ways: from a module in the body, or otherwise from
        // an applicationId in the body.
        if(StringUtils.isNotBlank(flowInfo.getModuleId())) {
            ModuleInfo moduleInfo = FlowOptAuthUtil.assertModule(moduleManager, applicationManager,
                flowInfo.getModuleId(), request, true);
            // The module's application replaces any applicationId in the body, so the flow is
            // filed under its module's application.
            flowInfo.setApplicationId(moduleInfo.getApplicationId());
            ApplicationInfo applicationInfo = applicationManager.getApplicationInfoById(moduleInfo.getApplicationId());
            // If the application lookup returns null, the body's own topUnit is kept and logged.
            // For example, module M1 of a missing application with body topUnit U9 saves and logs
            // U9.
            if(applicationInfo != null){
                flowInfo.setTopUnit(applicationInfo.getTopUnit());
            }
            topUnit = flowInfo.getTopUnit();
        } else {
            // Without a module, the body's applicationId must pass the check, and the checked
            // application's top unit replaces any topUnit in the body.
            ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(applicationManager,
                flowInfo.getApplicationId(), request, true);
            flowInfo.setTopUnit(applicationInfo.getTopUnit());
            topUnit = flowInfo.getTopUnit();
        }
        // Saved only after the owner fields are filled, so saveNewFlowDefine receives the resolved
        // applicationId and topUnit. The log is written after the save, so if the save throws, no
        // entry is written.
        flowDefine.saveNewFlowDefine(flowInfo);
        OperationLogCenter.log(OperationLog.create().module("workflow").method("create")
            .user(SessionDataUtils.getSessionUserCode(request)).topUnit(topUnit)
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("创建流程定义：" + flowInfo.getFlowName()));
        return ResponseData.makeSuccessResponse();
    }



    /**
     * The CertificateFilter requires the developer group role and names the body's
     * flowInfo.topUnit and flowInfo.applicationId as its scope. The recorded log content names the
     * body's flowCode.
     */
    @Operation(summary = "更新流程定义(包括流程图)")
    @PutMapping("/draft")
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "developer", topUnit = "flowInfo.topUnit", projectId = "flowInfo.applicationId")
    @RecordOperationLog(content = "修改流程定义：{flowInfo.flowCode}",
        module = "workflow", method = "update", topUnit = "flowInfo.topUnit")
    public void updateFlowDefine(@RequestBody FlowInfo flowInfo, final HttpServletRequest request) {
        // Checks the stored flow under the body's flowCode with true, and keeps that record to
        // fill blank fields below.
        FlowInfo dbFlow = FlowOptAuthUtil.assertFlow(flowDefine, flowInfo.getFlowCode(), request, true, null);
        // Any flowVersion in the body is forced to 0, so this endpoint only writes the draft and
        // never a published version.
        flowInfo.setFlowVersion(0);
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The editor is taken from the session user, not from the body.
        flowInfo.setLastUpdator(currentUser.getUserCode());
        // Blank owner fields fall back to the stored flow's values, so a client may omit them. A
        // non-blank value in the body is passed on as sent.
        if(StringUtils.isBlank(flowInfo.getApplicationId())){
            flowInfo.setApplicationId(dbFlow.getApplicationId());
        }
        if(StringUtils.isBlank(flowInfo.getTopUnit())){
            flowInfo.setTopUnit(dbFlow.getTopUnit());
        }
        flowDefine.updateFlowDefine(flowInfo);
    }

    @Operation(summary = "获取流程图JSON")
    @GetMapping("/json/{flowCode}/{version}")
    @WrapUpResponseBody
    public JSONObject getFlowDefJson(@PathVariable String flowCode, @PathVariable int version, final HttpServletRequest request) {
        FlowOptAuthUtil.assertFlow(flowDefine, flowCode, request, false, null);
        // Version 0 returns the draft diagram, which is the one getFlowNodes also reads.
        return  flowDefine.getFlowDefJson(flowCode, version);
    }

    @Operation(summary = "发布流程")
    @PostMapping("/publish/{flowCode}")
    @WrapUpResponseBody
    public ResponseData publishFlow(@PathVariable String flowCode, final HttpServletRequest request) {
        // The checked flow is kept so the log can name its flowName and topUnit.
        FlowInfo flowInfo = FlowOptAuthUtil.assertFlow(flowDefine, flowCode, request, true, null);
        // The version number returned by publishFlowDef is both logged and returned as the
        // response data. For example, a result of 3 logs "name(code) v3" and responds with 3.
        int version = flowDefine.publishFlowDef(flowCode);
        OperationLogCenter.log(OperationLog.create().module("workflow").method("publish")
            .user(SessionDataUtils.getSessionUserCode(request)).topUnit(flowInfo.getTopUnit())
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("发布流程定义：" + flowInfo.getFlowName() + "(" + flowCode + ") v" + version));
        return ResponseData.makeResponseData(version);
    }

    @Operation(summary = "禁用流程")
    @PutMapping("/disable/{flowCode}")
    @WrapUpResponseBody
    public ResponseData disableFlow(@PathVariable String flowCode, final HttpServletRequest request) {
        // The check-and-log call comes before the state change, and its content names only the
        // flow code. Enable, recycle, recover and copy follow the same pattern.
        FlowOptAuthUtil.assertAndLogFlow(flowDefine, flowCode, request, true, null,
            "workflow", "changeState", "禁用流程：" + flowCode);
        flowDefine.disableFlow(flowCode);
        return ResponseData.makeSuccessResponse();
    }

    @Operation(summary = "启用流程")
    @PutMapping("/enable/{flowCode}")
    @WrapUpResponseBody
    public ResponseData enableFlow(@PathVariable String flowCode, final HttpServletRequest request) {
        FlowOptAuthUtil.assertAndLogFlow(flowDefine, flowCode, request, true, null,
            "workflow", "changeState", "启用流程：" + flowCode);
        flowDefine.enableFlow(flowCode);
        return ResponseData.makeSuccessResponse();
    }


    @Operation(summary = "查询回收站")
    @GetMapping("/recycle")
    @WrapUpResponseBody
    public PageQueryResult<FlowInfo> listRecycleBin(final PageDesc pageDesc, final HttpServletRequest request) {
        // Uses the same parameter-to-filter approach as the draft list, but is scoped by
        // applicationId and forced to deleted true and version 0, so it lists deleted drafts.
        Map<String, Object> filterMap = BaseController.collectRequestParameters(request);
        String applicationId = StringBaseOpt.castObjectToString(filterMap.get("applicationId"));
        if(StringUtils.isBlank(applicationId)) {
            throw new ObjectException(701,
                I18nSupport.getMessage("error.611.application_id_blank"));
        }
        filterMap.put("deleted", true);
        filterMap.put("flowVersion", 0);
        // Unlike the draft list, this application check passes true.
        FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, true);
        List<FlowInfo> flowDrafts = flowDefine.listFlowInfos(filterMap, pageDesc);
        return PageQueryResult.createResult(flowDrafts, pageDesc);
    }

    @Operation(summary = "移入回收站")
    @PutMapping("/recycle/{flowCode}")
    @WrapUpResponseBody
    public ResponseData moveToRecycleBin(@PathVariable String flowCode, final HttpServletRequest request) {
        FlowOptAuthUtil.assertAndLogFlow(flowDefine, flowCode, request, true, null,
            "workflow", "delete", "移动流程到回收站：" + flowCode);
        flowDefine.moveToRecycleBin(flowCode);
        return ResponseData.makeSuccessResponse();
    }

    @Operation(summary = "恢复流程")
    @PutMapping("/recover/{flowCode}")
    @WrapUpResponseBody
    public ResponseData recoverFromRecycleBin(@PathVariable String flowCode, final HttpServletRequest request) {
        FlowOptAuthUtil.assertAndLogFlow(flowDefine, flowCode, request, true, null,
            "workflow", "update", "从回收站恢复流程：" + flowCode);
        flowDefine.recoverFromRecycleBin(flowCode);
        return ResponseData.makeSuccessResponse();
    }

    @Operation(summary = "从回收站删除流程", description = "永久删除回收站中的流程")
    @PostMapping("/clearRecycle")
    @WrapUpResponseBody
    public void deleteFromRecycleBin(@RequestBody JSONArray flowCodes, final HttpServletRequest request) {
        // An empty array returns without any check, log or deletion.
        List<String> flowCodeList = flowCodes.toJavaList(String.class);
        if (flowCodeList.isEmpty()){
            return; // 没有选中任何流程，直接返回
        }
        // Only the first code's draft decides which application is checked, logged and handed to
        // deleteFromRecycleBin along with every code. If that draft is missing, nothing is
        // deleted. For example, [F1, F2] with F1 gone returns quietly even if F2 exists.
        FlowInfo dbFlow = flowDefine.getFlowInfo(flowCodeList.get(0), 0);
        if(dbFlow == null) {
            return;
        }
        FlowOptAuthUtil.assertAndLogApplication(applicationManager, dbFlow.getApplicationId(), request, true,
            "workflow", "delete", "永久删除页面：" + flowCodes.toJSONString());
        flowDefine.deleteFromRecycleBin(dbFlow.getApplicationId(), flowCodeList);
    }

    @Operation(summary = "复制流程")
    @PostMapping("/copy")
    @WrapUpResponseBody
    public ResponseData copyWorkFlow(@RequestBody JSONObject params, final HttpServletRequest request){
        // params must carry flowCode for the check. The whole object goes to copyWorkFlow, which
        // reads whatever other keys it uses.
        String flowCode = params.getString("flowCode");
        FlowOptAuthUtil.assertAndLogFlow(flowDefine, flowCode, request, true, null,
            "workflow", "create", "复制流程：" + flowCode);
        String newFlowCode = flowDefine.copyWorkFlow(params);
        // A blank new code is reported as error 604 in the response rather than thrown.
        if (StringUtils.isBlank(newFlowCode)){
            return ResponseData.makeErrorMessage(604,
                I18nSupport.getMessage("error.604.flow_not_found"));
        }
        JSONObject result = new JSONObject();
        result.put("flowCode", newFlowCode);
        return ResponseData.makeResponseData(result);
    }

    @Operation(summary = "节点操作类别")
    @GetMapping("/optTypes")
    @WrapUpResponseBody
    public Map<String, String> listAllOptType(String applicationId, final HttpServletRequest request) {
        // The lookup endpoints take applicationId as a plain request parameter and check it with
        // false. This type map is fetched without any argument, so it does not depend on the
        // application.
        FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        return flowDefine.listAllOptType();
    }

    @Operation(summary = "节点类别")
    @GetMapping("/nodeTypes")
    @WrapUpResponseBody
    public Map<String, String> listAllNodeType(String applicationId, final HttpServletRequest request) {
        FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        return flowDefine.listAllNoteType();
    }

    @Operation(summary = "角色类型")
    @GetMapping("/roleTypes")
    @WrapUpResponseBody
    public Map<String, String> listRoleType(String applicationId, final HttpServletRequest request) {
        FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        return flowDefine.listRoleType();
    }

    @Operation(summary = "角色列表")
    @GetMapping("/roles")
    @WrapUpResponseBody
    public Map<String, Map<String, String>> listAllRole(String applicationId, final HttpServletRequest request) {
        // Here the checked application's topUnit scopes the role list, so the returned
        // ApplicationInfo is used as well as checked.
        ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        return flowDefine.listAllRole(applicationInfo.getTopUnit());
    }

    @Operation(summary = "角色分类列表")
    @GetMapping("/roles/{roleType}")
    @WrapUpResponseBody
    public Map<String, String> listRoleByType(@PathVariable String roleType, String applicationId, final HttpServletRequest request) {
        ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        return flowDefine.listRoleByType(roleType, applicationInfo.getTopUnit());
    }

    @Operation(summary = "内置流程机构表达式")
    @GetMapping("/insideUnitExp")
    @WrapUpResponseBody
    public Map<String, String> listInsideUnitExp(String applicationId, final HttpServletRequest request) {
        FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        return flowDefine.listInsideUnitExp();
    }


    @Operation(summary = "获取流程业务节点")
    @GetMapping("/flowNodes/{flowCode}")
    @WrapUpResponseBody
    public JSONArray getFlowNodes(@PathVariable String flowCode, final HttpServletRequest request) {
        FlowOptAuthUtil.assertFlow(flowDefine, flowCode, request, false, null);
        // Always reads the draft diagram (version 0), whatever version is published.
        JSONObject flowJson = flowDefine.getFlowDefJson(flowCode, 0);
        // A missing diagram gives null, while a diagram without nodeList gives an empty array, so
        // callers can tell these cases apart.
        if(flowJson == null) {
            return null;
        }
        JSONArray nodeList = flowJson.getJSONArray("nodeList");
        JSONArray nodes = new JSONArray();
        if(nodeList == null) {
            return nodes;
        }
        // 获取业务节点
        for(Object nodeObj : nodeList) {
            // Entries that are not JSON objects are skipped. Kept nodes have type C and a
            // non-blank nodeCode: {nodeType:C, nodeCode:N1} is kept, while a C node with a blank
            // code and {nodeType:B, nodeCode:N2} are dropped.
            if(nodeObj instanceof JSONObject nodeJson) {
                String nodeType = nodeJson.getString("nodeType");
                String nodeCode = nodeJson.getString("nodeCode");
                if("C".equals(nodeType) && StringUtils.isNotBlank(nodeCode)) {
                    nodes.add(nodeJson);
                }
            }
        }
        return nodes;
    }

    @Operation(summary = "检查表达式")
    @GetMapping("/checkFormula")
    @WrapUpResponseBody
    public Integer checkFormula(String applicationId, String formula, final HttpServletRequest request) {
        FlowOptAuthUtil.assertApplication(applicationManager, applicationId, request, false);
        // Returns the integer from VariableFormula.checkFormula for the given formula text
        // unchanged. The application check only gates access.
        return VariableFormula.checkFormula(formula);
    }
}
