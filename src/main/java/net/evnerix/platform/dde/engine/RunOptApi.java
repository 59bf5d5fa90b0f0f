package net.evnerix.platform.dde.engine;

import java.util.Map;

import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.DataOptResult;

public interface RunOptApi {
    /**
     * 调用发布的Opt指令
     *
     * @param optApiInfo      发布的指令数据
     * @param callerOptDataOC 调用者的指令数据
     */
    public DataOptResult callOptApi(IOptApiInfo optApiInfo, DataOptContext callerOptDataOC);

    /**
     * 直接调用Opt指令
     *
     * @param apiId      发布的指令的ID
     * @param localParam 参数 (不含opt指令或函数的数据)
     */
    public DataOptResult directCallApi(String apiId, Map<String, Object> localParam);

    /**
     * Unlike the other two calls this returns nothing, so any result stays with the
     * implementation.
     */
    public void callApiFromAgent(String optApiId);
}
