package net.evnerix.platform.workflow.service;

import net.evnerix.platform.workflow.po.FlowInstance;
import net.evnerix.platform.workflow.po.NodeInstance;

/**
 * 流程引擎：流程实例和节点实例的运行
 */
public interface FlowEngine {

    FlowInstance getFlowInstById(String flowInstId);

    NodeInstance getNodeInstById(String nodeInstId);
}
