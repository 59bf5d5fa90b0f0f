/*
 * Holds a static factory that builds a FlowVariableTranslate for a node from all stored variables
 * of the node's flow instance, the node's run token and the variables given in the operation
 * options.
 */
package net.evnerix.platform.workflow.service.utils;

import com.centit.support.algorithm.CollectionsOpt;

import net.evnerix.platform.workflow.commons.FlowOptParamOptions;
import net.evnerix.platform.workflow.dao.FlowInstanceDao;
import net.evnerix.platform.workflow.dao.FlowVariableDao;
import net.evnerix.platform.workflow.po.FlowInstance;
import net.evnerix.platform.workflow.po.NodeInstance;
import net.evnerix.platform.workflow.service.FlowInstManager;

public abstract class FlowOptUtils {

    /**
     * The private constructor, together with abstract, keeps the class from being instantiated.
     */
    private FlowOptUtils() {
    }

    /** 节点所在分支能看到的流程变量，加上操作参数中的变量 */
    public static FlowVariableTranslate createVariableTranslate(NodeInstance nodeInst, FlowInstanceDao flowInstanceDao,
                                                                FlowInstance flowInst, FlowVariableDao flowVariableDao,
                                                                FlowInstManager flowInstManager, FlowOptParamOptions options) {
        // Every variable of the instance is loaded here, and the translator picks the ones visible
        // to the node's run token. nodeInst, flowInst and options must not be null.
        return new FlowVariableTranslate(flowInst, nodeInst.getRunToken(),
            flowVariableDao.listObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", flowInst.getFlowInstId())),
            options.getVariables());
    }
}
