/*
 * Parameters for submitting a node instance. It adds the node instance id, the operation
 * description and tag, and a grantor on whose behalf the current user acts. Its own chain methods
 * return SubmitOptOptions, but inherited ones return the base type, so call these first.
 */
package net.evnerix.platform.workflow.commons;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 提交节点的参数；grantor 为委托人，办理人代委托人办理
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SubmitOptOptions extends FlowOptParamOptions {
    private String nodeInstId;
    private String nodeOptDesc;
    private String nodeOptTag;
    private String grantor;

    public static SubmitOptOptions create() {
        return new SubmitOptOptions();
    }

    public SubmitOptOptions nodeInst(String nodeInstId) {
        this.nodeInstId = nodeInstId;
        return this;
    }

    public SubmitOptOptions nodeDesc(String nodeOptDesc) {
        this.nodeOptDesc = nodeOptDesc;
        return this;
    }

    public SubmitOptOptions nodeTag(String nodeOptTag) {
        this.nodeOptTag = nodeOptTag;
        return this;
    }

    /**
     * When set, the submitting user acts on behalf of this grantor.
     */
    public SubmitOptOptions grantor(String grantor) {
        this.grantor = grantor;
        return this;
    }
}
