/*
 * Parameters for starting a flow instance. It adds the flow code and the parent flow and node
 * instance ids to the shared operation options. Inherited chain methods return
 * FlowOptParamOptions, so flow() must be called before them in a chain.
 */
package net.evnerix.platform.workflow.commons;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 创建流程实例的参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CreateFlowOptions extends FlowOptParamOptions {
    private String flowCode;
    private String parentFlowInstId;
    private String parentNodeInstId;

    public static CreateFlowOptions create() {
        return new CreateFlowOptions();
    }

    /**
     * Returns this so it can start a chain, e.g. create().flow("F1").user("u1").
     */
    public CreateFlowOptions flow(String flowCode) {
        this.flowCode = flowCode;
        return this;
    }
}
