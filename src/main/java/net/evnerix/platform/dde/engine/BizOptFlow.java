/*
 * Engine contract: operations are registered under node-type strings, and run executes an API's
 * flow against a context, producing a DataOptResult.
 */
package net.evnerix.platform.dde.engine;

import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.DataOptResult;

/**
 * 业务流程执行引擎：按节点类型注册操作，按接口的流程定义运行
 */
public interface BizOptFlow {

    /**
     * A node whose type string matches this key is handled by the given operation.
     */
    void registerOperation(String type, BizOperation operation);

    DataOptResult run(IOptApiInfo optApiInfo, DataOptContext dataOptContext) throws Exception;
}
