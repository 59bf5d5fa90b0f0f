package net.evnerix.platform.dde.engine;

import java.util.Map;

import net.evnerix.platform.dde.model.DataOptStep;

/**
 * 接口定义：接口草稿（开发环境）和已发布的接口共同的信息
 */
public interface IOptApiInfo {

    Boolean isDeleted();

    Boolean isAsyncRun();

    /**
     * 接口参数的默认值，来自扩展属性中的 params
     */
    Map<String, Object> getApiDefaultParams();

    /**
     * 接口的业务流程（步骤），没有流程定义时返回 null
     */
    DataOptStep attainDataOptStep();
}
