/*
 * Submits one node instance of a running flow for a given user and stores the ids that the
 * submission returns under the operation node's id. runOpt collects node, user, unit, tag, grantor
 * and description parameters into SubmitOptOptions and adds the current user and login details
 * from the context. CreateFlowOperation.fillSubmitOptOptions and the optParams map are then
 * applied, and FlowEngine.submitOpt is called once.
 */
package net.evnerix.platform.dde.engine.bizopt.workflow;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.workflow.commons.SubmitOptOptions;
import net.evnerix.platform.workflow.service.FlowEngine;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 *
 * 流程提交
 */

@Service("submitFlowOperation")
public class SubmitFlowOperation implements BizOperation {

    @Autowired
    private FlowEngine flowEngine;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);//变量转换器

        String nodeInstId = OptNodeParamUtil.getStringParam(bizOptNode,varTrans, "nodeInstId", null);
        String userCode = OptNodeParamUtil.getStringParam(bizOptNode,varTrans, "userCode", null);
        // Both ids are required. Unlike the script operation, userCode does not fall back to the
        // current user's code from the context.
        if (StringUtils.isBlank(nodeInstId) || StringUtils.isBlank(userCode)) {
            return ResponseData.makeErrorMessage(701,
                        messageSource.getMessage("error.701.field_is_blank",
                        new String[]{"nodeInstId ｜ userCode "}, dataOptContext.getLocale()));
        }

        // These optional parameters may be null and go into the options unchanged.
        String unitCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "unitCode",null);
        String flowOptName = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "flowOptName",null);
        String flowOptTag = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "flowOptTag",null);
        String grantorUser = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "grantorUser",null);
        String nodeOptTag = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "nodeOptTag",null);
        String nodeOptDesc = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "nodeOptDesc",null);
        SubmitOptOptions submitOptOption = SubmitOptOptions.create();
        submitOptOption.nodeInst(nodeInstId)
                .nodeDesc(nodeOptDesc)
                .nodeTag(nodeOptTag)
                .grantor(grantorUser)
                .optTag(flowOptTag)
                .unit(unitCode)
                .user(userCode)
                .optName(flowOptName)
                .currentUser(dataOptContext.getCurrentUser())
                .loginDetail(dataOptContext.getCurrentLoginInfo());

        // Applied after the builder calls, and optParams after that, so these two steps can
        // replace values set above.
        CreateFlowOperation.fillSubmitOptOptions(submitOptOption, bizOptNode, varTrans, dataOptContext);
        Map<String, Object> optParams = OptNodeParamUtil.getMapParam(bizOptNode, varTrans,"optParams");
        submitOptOption.loadFromMap(optParams);

        List<String> nextNodeInstIds = flowEngine.submitOpt(submitOptOption);
        // When submitOpt returns null, no data set is stored under the node id.
        if(nextNodeInstIds != null) {
            bizModel.putDataSet(bizOptNode.getId(), nextNodeInstIds);
        }
        // The payload is always 1, however many ids submitOpt returned.
        return BizOptUtil.createResponseSuccessData(1);
    }
}
