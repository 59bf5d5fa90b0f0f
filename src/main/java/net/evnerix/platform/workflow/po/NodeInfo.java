/*
 * Plain bean, not an entity, for one node parsed from a flow chart; FlowEngine.viewNextNode
 * returns a Set of these, so the Lombok equals and hashCode over all fields decide which entries
 * count as duplicates.
 */
package net.evnerix.platform.workflow.po;

import lombok.Data;

/**
 * 流程图（flowJsonDesc 的 nodeList）中的一个节点，字段见 template/workflowSpecification.json
 */
@Data
public class NodeInfo {
    private String nodeId;
    private String nodeCode;
    private String nodeName;
    private String nodeType;
    private String routerType;
    private String optType;
    private String optCode;
    private String roleType;
    private String roleCode;
    private String unitExp;
    private String subFlowCode;
    private String stageCode;
}
