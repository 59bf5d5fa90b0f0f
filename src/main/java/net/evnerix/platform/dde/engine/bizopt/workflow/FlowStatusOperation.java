/*
 * Changes the status of a flow instance or a node instance, or deletes a flow instance, as chosen
 * by the optType parameter of a business-operation node. runOpt checks optType and dispatches to
 * one handler per accepted value. Each handler reads its own ids, requires a current user from the
 * context, and makes one FlowInstManager call. Every handler returns an error response instead of
 * throwing when a required value is blank. The success payload is 1 for status changes, and 1 or 0
 * for deletion depending on its outcome.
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
import net.evnerix.platform.workflow.service.FlowInstManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * 流程状态操作
 * 用于暂停、激活、终止、删除流程/节点实例
 *
 *  optType 操作类型（必选参数）
 *  stopFlow 终止流程
 *  suspendFlow 暂停流程
 *  activateFlow 激活流程
 *  deleteFlow 删除流程
 *  suspendNode 暂停节点
 *  activateNode 激活节点
 *  updateNodeState 更新节点状态
 *
 *  flowInstId - 流程实例ID
 *  nodeInstId - 节点实例ID
 *  newState - 节点新状态
 *  adminDesc - 管理描述
 */

@Service("flowStatusOperation")
public class FlowStatusOperation implements BizOperation {

    /**
     * Target of every status, state and delete call in this class.
     */
    @Autowired
    private FlowInstManager flowInstManager;

    /**
     * Builds error texts in the locale carried by dataOptContext.
     */
    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        // Passed to each handler, so all parameters are read against the same business model.
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);

        // 获取操作类型（必选参数）
        String optType = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "optType", null);
        // optType has no default; a missing or whitespace-only value stops here with a
        // field-is-blank error.
        if (StringUtils.isBlank(optType)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"optType"},
                    dataOptContext.getLocale()));
        }

        // 根据操作类型执行相应的业务逻辑
        ResponseData result;
        // Matching is exact and case-sensitive, so "StopFlow" falls to the default branch and gets
        // the parameter-not-correct error.
        switch (optType) {
            // The three flow-level cases share one handler and differ only in the status word
            // passed to it.
            case "stopFlow":
                result = handleFlowInstStatus(bizOptNode, varTrans, dataOptContext, "stop");
                break;
            case "suspendFlow":
                result = handleFlowInstStatus(bizOptNode, varTrans, dataOptContext, "suspend");
                break;
            case "activateFlow":
                result = handleFlowInstStatus(bizOptNode, varTrans, dataOptContext, "activate");
                break;
            case "deleteFlow":
                result = handleDeleteFlow(bizOptNode, varTrans, dataOptContext);
                break;
            case "suspendNode":
                result = handleSuspendNode(bizOptNode, varTrans, dataOptContext);
                break;
            case "activateNode":
                result = handleActivateNode(bizOptNode, varTrans, dataOptContext);
                break;
            case "updateNodeState":
                result = handleUpdateNodeState(bizOptNode, varTrans, dataOptContext);
                break;
            // Returns directly, so result is only read after one of the known cases has set it.
            default:
                return ResponseData.makeErrorMessage(701,
                        messageSource.getMessage("dde.614.parameter_not_correct", new Object[]{"optType"},
                        dataOptContext.getLocale()));
        }

        return result;
    }

    /**
     * 处理流程实例状态操作
     */
    private ResponseData handleFlowInstStatus(OptNode bizOptNode, BizModelJSONTransform varTrans,
                                               DataOptContext dataOptContext, String statusType) {
        // 获取流程实例ID
        String flowInstId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "flowInstId", null);
        // Checked before the user, so when both are missing the error names flowInstId.
        if (StringUtils.isBlank(flowInstId)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"flowInstId"},
                    dataOptContext.getLocale()));
        }

        // 获取管理用户
        UserInfo managerUser = dataOptContext.getCurrentUser();
        // The manager calls take the acting user, so an operation without a logged-in user is
        // rejected rather than run.
        if (managerUser == null) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"currentUser"},
                    dataOptContext.getLocale()));
        }

        // 获取管理描述
        String adminDesc = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "adminDesc", null);
        // A blank description falls back to the id of the calling API. If there is no API info
        // either, the blank value is passed on unchanged.
        if (StringUtils.isBlank(adminDesc) && dataOptContext.getOptApiInfo() != null) {
            adminDesc = dataOptContext.getOptApiInfo().getOptApiId();
        }

        // 执行状态变更
        switch (statusType) {
            // Each branch makes one manager call and does not inspect any result.
            case "stop":
                flowInstManager.stopInstance(flowInstId, managerUser, adminDesc);
                break;
            case "suspend":
                flowInstManager.suspendInstance(flowInstId, managerUser, adminDesc);
                break;
            case "activate":
                flowInstManager.activateInstance(flowInstId, managerUser, adminDesc);
                break;
            // runOpt only passes stop, suspend or activate, so this branch is reached only if a
            // new caller passes another word.
            default:
                return ResponseData.makeErrorMessage(701,
                        messageSource.getMessage("dde.614.parameter_not_correct", new Object[]{"statusType"},
                        dataOptContext.getLocale()));
        }

        // Success is reported as 1 once the manager call returns. Failures surface only as
        // exceptions from that call.
        return BizOptUtil.createResponseSuccessData(1);
    }

    /**
     * 处理节点暂停操作
     */
    private ResponseData handleSuspendNode(OptNode bizOptNode, BizModelJSONTransform varTrans,
                                            DataOptContext dataOptContext) {
        // 获取节点实例ID
        String nodeInstId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "nodeInstId", null);
        // Checked before the user, so a blank id is reported first.
        if (StringUtils.isBlank(nodeInstId)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"nodeInstId"},
                    dataOptContext.getLocale()));
        }

        // 获取管理用户
        UserInfo managerUser = dataOptContext.getCurrentUser();
        // The acting user is required because suspendNodeInstance takes it.
        if (managerUser == null) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"currentUser"},
                    dataOptContext.getLocale()));
        }

        // 执行节点暂停
        flowInstManager.suspendNodeInstance(nodeInstId, managerUser);

        // Always 1 after the call; nothing from the call is read.
        return BizOptUtil.createResponseSuccessData(1);
    }

    /**
     * 处理节点激活操作
     */
    private ResponseData handleActivateNode(OptNode bizOptNode, BizModelJSONTransform varTrans,
                                             DataOptContext dataOptContext) {
        // 获取节点实例ID
        String nodeInstId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "nodeInstId", null);
        // Checked before the user, so a blank id is reported first.
        if (StringUtils.isBlank(nodeInstId)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"nodeInstId"},
                    dataOptContext.getLocale()));
        }

        // 获取管理用户
        UserInfo managerUser = dataOptContext.getCurrentUser();
        // The acting user is required because activizeNodeInstance takes it.
        if (managerUser == null) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"currentUser"},
                    dataOptContext.getLocale()));
        }

        // 执行节点激活
        flowInstManager.activizeNodeInstance(nodeInstId, managerUser);

        // Always 1 after the call; nothing from the call is read.
        return BizOptUtil.createResponseSuccessData(1);
    }

    /**
     * 处理更新节点状态操作
     */
    private ResponseData handleUpdateNodeState(OptNode bizOptNode, BizModelJSONTransform varTrans,
                                                DataOptContext dataOptContext) {
        // 获取节点实例ID
        String nodeInstId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "nodeInstId", null);
        // Checks run in the order nodeInstId, newState, user, and the first one that fails is
        // named in the error.
        if (StringUtils.isBlank(nodeInstId)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"nodeInstId"},
                    dataOptContext.getLocale()));
        }

        // 获取新状态
        String newState = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "newState", null);
        // Only blankness is checked here; the text is handed to updateNodeState as given.
        if (StringUtils.isBlank(newState)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"newState"},
                    dataOptContext.getLocale()));
        }

        // 获取管理用户
        UserInfo managerUser = dataOptContext.getCurrentUser();
        // Required because updateNodeState takes the acting user.
        if (managerUser == null) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"currentUser"},
                    dataOptContext.getLocale()));
        }

        // 执行状态更新
        flowInstManager.updateNodeState(nodeInstId, newState, managerUser);

        // Always 1 after the call; nothing from the call is read.
        return BizOptUtil.createResponseSuccessData(1);
    }

    /**
     * 处理删除流程操作
     */
    private ResponseData handleDeleteFlow(OptNode bizOptNode, BizModelJSONTransform varTrans,
                                          DataOptContext dataOptContext) {
        // 获取流程实例ID
        String flowInstId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "flowInstId", null);
        // Checked before the user, so a blank id is reported first.
        if (StringUtils.isBlank(flowInstId)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"flowInstId"},
                    dataOptContext.getLocale()));
        }

        // 获取管理用户
        UserInfo managerUser = dataOptContext.getCurrentUser();
        // Unlike the status calls, deletion is given only this user's code rather than the whole
        // user object.
        if (managerUser == null) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"currentUser"},
                    dataOptContext.getLocale()));
        }

        // 执行删除流程实例
        boolean deleted = flowInstManager.deleteFlowInstById(flowInstId, managerUser.getUserCode());

        // A false result from the manager is not turned into an error: it yields a success
        // response with 0.
        return BizOptUtil.createResponseSuccessData(deleted ? 1 : 0);
    }
}
