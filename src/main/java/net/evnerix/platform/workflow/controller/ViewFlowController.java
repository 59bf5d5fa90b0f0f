/*
 * Serves read-only endpoints under /flow/view: a flow instance's node data and graph, a blank
 * graph of a definition's latest version, and node-instance statistics. The instance endpoints
 * call FlowOptAuthUtil.assertFlowInstance before delegating to ViewFlowManager. The statistics
 * endpoint chooses which object to check from its parameters and takes that object's topUnit as
 * the default filter.
 */
package net.evnerix.platform.workflow.controller;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.workflow.po.FlowInfo;
import net.evnerix.platform.workflow.po.FlowInstance;
import net.evnerix.platform.workflow.service.FlowDefine;
import net.evnerix.platform.workflow.service.FlowEngine;
import net.evnerix.platform.workflow.service.ViewFlowManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Tag(name = "统计、查询流程实例信息")
@Controller
@RequestMapping("/flow/view")
public class ViewFlowController extends BaseController {
    @Autowired
    private ViewFlowManager viewFlowManager;

    @Autowired
    private FlowEngine flowEngine;

    @Autowired
    private FlowDefine flowDefine;

    /**
     * Used only in the application branch of statNodeInstance.
     */
    @Autowired
    private ApplicationManager applicationManager;

    @Operation(summary = "获取流程实例业务节点信息")
    @GetMapping("/nodes/{flowInstId}")
    @WrapUpResponseBody
    public JSONArray viewFlowNodes(@PathVariable String flowInstId, HttpServletRequest request) {
        // The instance check precedes the lookup. Its returned FlowInstance is not needed here.
        FlowOptAuthUtil.assertFlowInstance(flowEngine, flowInstId,request,false);
        return viewFlowManager.viewFlowNodes(flowInstId);
    }

    @Operation(summary = "查看流程实例节点图")
    @GetMapping("/flowGraph/{flowInstId}")
    @WrapUpResponseBody
    public JSONObject viewFlowNodeInstance(@PathVariable String flowInstId, HttpServletRequest request){
        // Same instance check as viewFlowNodes, then the manager builds the graph document.
        FlowOptAuthUtil.assertFlowInstance(flowEngine, flowInstId,request,false);
        return viewFlowManager.viewFlowNodeInstance(flowInstId);
    }

    @Operation(summary = "查看空流程图")
    @GetMapping("/blankFlowGraph/{flowCode}")
    @WrapUpResponseBody
    @CertificateFilter
    public JSONObject viewBlankFlowGraph(@PathVariable String flowCode) {
        // Unlike the other endpoints, this makes no FlowOptAuthUtil check and is marked
        // @CertificateFilter instead. It reads the latest version of the definition for flowCode.
        FlowInfo flowInfo = flowDefine.getLastVersionFlowInfo(flowCode);
        JSONObject viewDoc = new JSONObject();
        // An unknown flowCode yields an empty object {} rather than an error.
        if(flowInfo != null) {
            viewDoc.put("flow", flowInfo.getFlowJsonDesc());
        }
        return viewDoc;
    }

    @Operation(summary = "节点实例统计")
    @GetMapping("/nodeStats")
    @WrapUpResponseBody
    public ResponseData statNodeInstance(PageDesc pageDesc, HttpServletRequest request) {
        Map<String, Object> searchColumn = collectRequestParameters(request);
        // getOrDefault gives "" only when the key is missing. A key present with a null value
        // becomes the string "null" through String.valueOf, hence the "null" comparisons below.
        String flowInstId = String.valueOf(searchColumn.getOrDefault("flowInstId", ""));
        String flowCode = String.valueOf(searchColumn.getOrDefault("flowCode", ""));
        String appId = String.valueOf(searchColumn.getOrDefault("applicationId", ""));

        // Parameters are tried in a fixed order: instance, then flow code, then application. Only
        // the first usable one is checked and supplies topUnit, so with both flowInstId and
        // applicationId set only the instance is checked.
        if (StringUtils.isNotBlank(flowInstId) && !"null".equalsIgnoreCase(flowInstId)) {
            FlowInstance flowInst = FlowOptAuthUtil.assertFlowInstance(flowEngine, flowInstId, request, false);
            searchColumn.putIfAbsent("topUnit", flowInst.getTopUnit());
            return viewFlowManager.statNodeInstance(searchColumn, pageDesc);
        }

        if (StringUtils.isNotBlank(flowCode) && !"null".equalsIgnoreCase(flowCode)) {
            // The last argument is the message used by assertFlow when the definition is not
            // found.
            FlowInfo flowInfo = FlowOptAuthUtil.assertFlow(flowDefine, flowCode, request, false,
                    "流程定义不存在");
            searchColumn.putIfAbsent("topUnit", flowInfo.getTopUnit());
            return viewFlowManager.statNodeInstance(searchColumn, pageDesc);
        }
        if (StringUtils.isNotBlank(appId) && !"null".equalsIgnoreCase(appId)) {
            ApplicationInfo applicationInfo = FlowOptAuthUtil.assertApplication(
                    applicationManager, appId, request, false);
            searchColumn.putIfAbsent("topUnit", applicationInfo.getTopUnit());
            return viewFlowManager.statNodeInstance(searchColumn, pageDesc);
        }

        // Reached when none of the three ids is usable, e.g. no parameters at all or each equal to
        // "null". 611 is the code carried by the exception.
        throw new ObjectException(611, I18nSupport.getMessage("workflow.611.flow_query_params_required"));
    }
}
