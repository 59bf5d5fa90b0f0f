/*
 * Runs a flow script against one flow instance and one node instance, and stores the script's
 * result map in the business model under the operation node's id. runOpt checks the ids and the
 * user, loads both instances through FlowEngine, and resolves unit and tenant by falling back from
 * parameters to node and flow data. It then builds FlowOptParamOptions, lets
 * CreateFlowOperation.fillSubmitOptOptions and the optParams map override them, builds a variable
 * translator, and hands everything to FlowScriptRunTime. The success payload is the size of the
 * returned map, or 0.
 */
package net.evnerix.platform.dde.engine.bizopt.workflow;

import java.util.Map;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.workflow.commons.FlowOptParamOptions;
import net.evnerix.platform.workflow.dao.FlowInstanceDao;
import net.evnerix.platform.workflow.dao.FlowVariableDao;
import net.evnerix.platform.workflow.po.FlowInstance;
import net.evnerix.platform.workflow.po.NodeInstance;
import net.evnerix.platform.workflow.service.FlowEngine;
import net.evnerix.platform.workflow.service.FlowInstManager;
import net.evnerix.platform.workflow.service.FlowScriptRunTime;
import net.evnerix.platform.workflow.service.utils.FlowOptUtils;
import net.evnerix.platform.workflow.service.utils.FlowVariableTranslate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * 流程脚本执行操作（Script）
 */
@Service("flowScriptOperation")
public class FlowScriptOperation implements BizOperation {

    @Autowired
    private FlowEngine flowEngine;

    @Autowired
    private FlowScriptRunTime flowScriptRunTime;

    /**
     * This DAO, flowVariableDao and flowInstManager are never called directly here. They are only
     * passed into FlowOptUtils.createVariableTranslate.
     */
    @Autowired
    private FlowInstanceDao flowInstanceDao;

    @Autowired
    private FlowVariableDao flowVariableDao;

    @Autowired
    private FlowInstManager flowInstManager;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);

        String script = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "script", null);
        // A blank script is not an error: success with count 0 is returned before any id is
        // checked, so a node without a script passes even when flowInstId is missing.
        if (StringUtils.isBlank(script)) {
            return BizOptUtil.createResponseSuccessData(0);
        }

        String flowInstId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "flowInstId", null);
        String nodeInstId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "nodeInstId", null);
        // When the userCode parameter is absent, the current user's code from the context is used,
        // so only a missing user in both places fails the check below.
        String userCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "userCode", dataOptContext.getCurrentUserCode());
        if (StringUtils.isBlank(flowInstId) || StringUtils.isBlank(nodeInstId) || StringUtils.isBlank(userCode)) {
            return ResponseData.makeErrorMessage(701, messageSource.getMessage(
                            "error.701.field_is_blank", new Object[]{"flowInstId | nodeInstId | userCode"}, dataOptContext.getLocale()));
        }

        FlowInstance flowInst = flowEngine.getFlowInstById(flowInstId);
        if (flowInst == null) {
            return ResponseData.makeErrorMessage(701, messageSource.getMessage(
                            "error.604.data_not_found", null, dataOptContext.getLocale()));
        }

        NodeInstance node = flowEngine.getNodeInstById(nodeInstId);
        if (node == null) {
            return ResponseData.makeErrorMessage(701, messageSource.getMessage(
                            "error.604.data_not_found", null, dataOptContext.getLocale()));
        }

        String unitCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "unitCode", null);
        // Unit fallback order is parameter, then node instance, then flow instance. For example, a
        // blank parameter with node unit U1 gives U1 whatever the flow's unit is.
        if (StringUtils.isBlank(unitCode)) {
            unitCode = node.getUnitCode();
        }
        if (StringUtils.isBlank(unitCode)) {
            unitCode = flowInst.getUnitCode();
        }

        FlowOptParamOptions options = FlowOptParamOptions.create();
        options.user(userCode)
                .unit(unitCode);

        // The tenant comes from the context's top unit and falls back to the flow instance's top
        // unit.
        String topUnit = dataOptContext.fetchTopUnit();
        if (StringUtils.isBlank(topUnit)) {
            topUnit = flowInst.getTopUnit();
        }
        options.tenant(topUnit);

        // Id, tag and name are copied from the flow instance first, so the two override steps
        // below can replace them.
        options.optId(flowInst.getFlowOptId());
        options.optTag(flowInst.getFlowOptTag());
        options.optName(flowInst.getFlowOptName());

        // 额外可覆盖 options
        CreateFlowOperation.fillSubmitOptOptions(options, bizOptNode, varTrans, dataOptContext);

        Map<String, Object> optParams = OptNodeParamUtil.getMapParam(bizOptNode, varTrans, "optParams");
        // A null or empty map is skipped. Otherwise it is applied after everything set above.
        if (optParams != null && !optParams.isEmpty()) {
            options.loadFromMap(optParams);
        }

        FlowVariableTranslate flowVarTrans = FlowOptUtils.createVariableTranslate(node, flowInstanceDao, flowInst, flowVariableDao, flowInstManager, options);

        Map<String, Object> result = flowScriptRunTime.runFlowScript(script, flowInst, node, flowVarTrans, options);
        // A null result stores no data set and reports 0.
        if (result != null) {
            bizModel.putDataSet(bizOptNode.getId(), result);
            return BizOptUtil.createResponseSuccessData(result.size());
        }
        return BizOptUtil.createResponseSuccessData(0);
    }
}
