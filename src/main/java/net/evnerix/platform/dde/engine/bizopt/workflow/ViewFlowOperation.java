/*
 * Loads view data for one flow instance, either its node list or its graph data, according to
 * "viewType", and stores it in the BizModel under the node's id. Both flowInstId and viewType must
 * be non-blank, or a 701 error is returned. An unknown viewType places a ResponseData error in the
 * same result variable, which is why the result's type is checked before anything is stored.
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
import net.evnerix.platform.workflow.service.FlowInstManager;
import net.evnerix.platform.workflow.service.ViewFlowManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * @ClassName : ViewFlowOperation
 * @Description : 流程查看通用引出操作
 * 根据"flowInstId"和"viewType"（nodeList/flowGraph）查询流程节点列表或流程图数据。
 */
@Service("viewFlowOperation")
public class ViewFlowOperation implements BizOperation {

    /**
     * Provides the node list for "nodeList".
     */
    @Autowired
    private FlowInstManager flowInstManager;

    /**
     * Provides the graph data for "flowGraph".
     */
    @Autowired
    private ViewFlowManager viewFlowManager;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);

        String flowInstId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "flowInstId", null);
        String viewType = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "viewType", null);

        if (!StringUtils.isBlank(flowInstId) && !StringUtils.isBlank(viewType)) {
            Object result;
            /* 根据viewType选择查询节点列表或流程图 */
            switch (viewType) {
                // The match is case-sensitive; any other value falls to default.
                case "nodeList":
                    result = flowInstManager.listFlowInstNodes(flowInstId);
                    break;
                case "flowGraph":
                    result = viewFlowManager.viewFlowNodeInstance(flowInstId);
                    break;
                default:
                    result = ResponseData.makeErrorMessage(701,
                            messageSource.getMessage("dde.614.parameter_not_correct", new Object[]{"viewType"},
                                    dataOptContext.getLocale()));
            }

            // Only the default branch produces a ResponseData, so an unknown viewType is returned
            // as the error here.
            if (result instanceof ResponseData) {
                return (ResponseData) result;
            } else {
                // A null lookup result stores nothing, yet the method still reports success with a
                // count of 1.
                if (result != null) {
                    bizModel.putDataSet(bizOptNode.getId(), result);
                }
                return BizOptUtil.createResponseSuccessData(1);
            }
        } else {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"flowInstId | viewType"}, dataOptContext.getLocale()));
        }
    }

}
