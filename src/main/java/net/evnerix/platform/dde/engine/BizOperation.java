/*
 * Defines the action for one node type in a flow: runOpt receives the model that nodes share, the
 * node definition and the run context, and returns a ResponseData.
 */
package net.evnerix.platform.dde.engine;

import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.framework.common.ResponseData;

/**
 * 业务流程中一类节点的操作，按节点类型注册到 BizOptFlow
 */
public interface BizOperation {
    /**
     * Each implementation in this document writes its output into bizModel under the node's id and
     * reports a row or file count in the response.
     */
    ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception;
}
