/*
 * Applies one of four administrative actions to an existing node instance, chosen by the node's
 * optType parameter: rollbackNode, reclaimNode, resetNode or addPreNode. runOpt resolves
 * parameters against the BizModel and returns error 701 when optType or nodeInstId is blank or no
 * current user is present. It then dispatches through a switch to one handler per action, each
 * passing the current user or its user code to FlowEngine as the acting manager. Only addPreNode
 * writes back into the BizModel, storing the created node instance under the node's id.
 */
package net.evnerix.platform.dde.engine.bizopt.workflow;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.workflow.po.NodeInstance;
import net.evnerix.platform.workflow.service.FlowEngine;
import net.evnerix.platform.workflow.service.FlowInstManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service("flowDispatchOperation")
public class FlowDispatchOperation implements BizOperation {

    @Autowired
    private FlowInstManager flowInstManager;

    @Autowired
    private FlowEngine flowEngine;
    @Autowired
    private MessageSource messageSource;

    //optType : rollbackNode ,reclaimNode, resetNode, addPreNode
    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        String optType = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "optType", null);
        if(StringUtils.isBlank(optType)){
            return ResponseData.makeErrorMessage(
                701,
                messageSource.getMessage("error.701.field_is_blank",
                    new Object[]{"optType"},
                    dataOptContext.getLocale()));
        }

        //指定的节点实例
        String nodeInstId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "nodeInstId", null);
        // Every action targets this node instance, so it is checked once here rather than in each
        // handler.
        if(StringUtils.isBlank(nodeInstId)){
            return ResponseData.makeErrorMessage(
                701,
                messageSource.getMessage("error.701.field_is_blank",
                    new Object[]{"nodeInstId"},
                    dataOptContext.getLocale()));
        }

        // Checked here so each handler can dereference managerUser; reclaim and addPreNode read
        // its user code.
        UserInfo managerUser = dataOptContext.getCurrentUser();
        if(managerUser == null ){
            return ResponseData.makeErrorMessage(
                701,
                messageSource.getMessage("error.701.field_is_blank",
                    new Object[]{"currentUser"},
                    dataOptContext.getLocale()));
        }

        // Matching is case-sensitive on the exact strings; optType cannot be null here because the
        // blank check above already returned.
        ResponseData data = switch (optType) {
            case "rollbackNode" -> handleRollbackNode(nodeInstId, managerUser);
            case "reclaimNode" -> handleReclaimNode(nodeInstId, managerUser);
            case "resetNode" -> handleResetNode(bizOptNode, varTrans, nodeInstId, managerUser);
            case "addPreNode" -> handleAddPreNode(bizModel, bizOptNode, varTrans, nodeInstId, managerUser, dataOptContext);

            // An unrecognised action still uses code 701, but with the parameter_not_correct
            // message naming optType.
            default -> ResponseData.makeErrorMessage(
                    701,
                    messageSource.getMessage("dde.614.parameter_not_correct",
                        new Object[]{"optType"},
                        dataOptContext.getLocale()));
        };
        return data;
    }

    private ResponseData handleRollbackNode(String nodeInstId, UserInfo managerUser) {
        flowEngine.rollBackNode(nodeInstId, managerUser);
        return BizOptUtil.createResponseSuccessData(1);
    }

    /**
     * Unlike rollback, reclaim passes only the manager's user code, not the whole UserInfo.
     */
    private ResponseData handleReclaimNode(String nodeInstId, UserInfo managerUser) {
        flowEngine.reclaimNode(nodeInstId, managerUser.getUserCode());
        return BizOptUtil.createResponseSuccessData(1);
    }

    private ResponseData handleResetNode(
        OptNode bizOptNode, BizModelJSONTransform varTrans,
            String nodeInstId, UserInfo managerUser) {
        // closeNodeType falls back to "A" when the node supplies none and is passed unchanged to
        // resetFlowToThisNode.
        String closeNodeType = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "closeNodeType", "A");
        flowEngine.resetFlowToThisNode(nodeInstId, closeNodeType, managerUser);
        // Reassignment is optional and runs only after the reset, with a fixed reason text; a
        // blank userCode skips it.
        String userCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "userCode", null);
        if(StringUtils.isNotBlank(userCode)){
            flowInstManager.assignNodeTask(nodeInstId, userCode, managerUser, "重置节点时指定");
        }
        return BizOptUtil.createResponseSuccessData(1);
    }

    private ResponseData handleAddPreNode(
        BizModel bizModel,
        OptNode bizOptNode,
        BizModelJSONTransform varTrans,
        String nodeInstId, UserInfo managerUser,
        DataOptContext dataOptContext
    ) {
        // These three come only from this node's parameters; nodeInstId arrives from runOpt and is
        // checked again below along with them.
        String flowInstId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "flowInstId", null);
        String nodeCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "nodeCode", null);
        String userCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "userCode", null);

        if(StringUtils.isBlank(flowInstId)
            || StringUtils.isBlank(nodeInstId)
            || StringUtils.isBlank(nodeCode)
            || StringUtils.isBlank(userCode)){

            // All four names go in as one message argument, so the error does not say which field
            // was blank.
            return ResponseData.makeErrorMessage(
                701,
                messageSource.getMessage("error.701.field_is_blank",
                    new Object[]{"flowInstId | nodeInstId | nodeCode | userCode"},
                    dataOptContext.getLocale()));
        }

        // unitCode is optional and is passed even when null; the manager's code precedes the
        // target userCode in the call.
        String unitCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "unitCode", null);
        NodeInstance nodeInst = flowEngine.createPrepNodeInst(flowInstId, nodeInstId, nodeCode,
            managerUser.getUserCode(), userCode, unitCode);
        // A created instance is stored under this node's id with success count 1.
        if(nodeInst!=null){
            bizModel.putDataSet(bizOptNode.getId(), nodeInst);
            return BizOptUtil.createResponseSuccessData(1);
        }
        // A null result is not an error: success is returned with count 0, so callers tell the two
        // outcomes apart by the count.
        return BizOptUtil.createResponseSuccessData(0);
    }

}
